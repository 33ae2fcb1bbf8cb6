package com.sytenia.platform.iap.samsung

import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

/**
 * Helper class to return the results of starting a payment
 */
data class StartPaymentResults(val wasSent: Boolean, val errorVo: ErrorVo?, val purchaseVo: PurchaseVo?)
