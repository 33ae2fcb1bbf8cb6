/*
 * Groups a sent flag, an optional ErrorVo and an optional list of ConsumeVo into one value.
 */
package com.sytenia.platform.iap.samsung

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo

data class ConsumePurchasedItemsResult(
    val wasSent: Boolean,
    val errorVo: ErrorVo?,
    val consumedList: List<ConsumeVo>?
)
