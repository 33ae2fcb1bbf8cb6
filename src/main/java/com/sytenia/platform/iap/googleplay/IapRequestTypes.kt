/*
 * Holds the four IAP request-name strings as compile-time constants.
 */
package com.sytenia.platform.iap.googleplay

/** IAP request types. */
object IapRequestTypes {
    const val GET_SKU_INFO = "GetSkuInfo"
    const val PURCHASE_ITEM = "PurchaseItem"
    const val ON_RESUME = "OnResume"
    const val REDEEM_PURCHASE = "RedeemPurchase"
}
