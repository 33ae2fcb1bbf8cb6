/*
 * Groups a sent flag, an optional ErrorVo and an optional list of OwnedProductVo into one value.
 */
package com.sytenia.platform.iap.samsung

import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo

data class GetOwnedListResults(
        val wasSent: Boolean,
        val errorVo: ErrorVo?,
        val ownedList: List<OwnedProductVo>?
)
