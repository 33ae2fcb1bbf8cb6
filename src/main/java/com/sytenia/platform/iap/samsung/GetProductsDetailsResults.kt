/*
 * Pairs an optional ErrorVo with an optional ArrayList of ProductVo, with no sent flag like the
 * other result types.
 */
package com.sytenia.platform.iap.samsung

import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo

import java.util.ArrayList

data class GetProductsDetailsResults(
        val errorVo: ErrorVo?,
        val productList: ArrayList<ProductVo>?
)
