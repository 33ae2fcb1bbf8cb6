package com.sytenia.platform.iap.samsung

/**
 * Requests allowed by the In App Purchase Managed API.
 */
object IapRequestTypes {
    /**
     * Request to start the IAP connection.
     */
    const val START = "Start"

    /**
     * Request sent when the activity resumes.
     */
    const val ON_RESUME = "OnResume"

    /**
     * Request to retrieve SKU info.
     */
    const val GET_SKU_INFO = "GetSkuInfo"

    /**
     * Request to begin the purchase of a SKU.
     */
    const val PURCHASE_ITEM = "PurchaseItem"

    /**
     * Request to redeem a purchase.
     */
    const val REDEEM_PURCHASE = "RedeemPurchase"
}
