/*
 * Wraps IapHelper's coroutine calls so each one returns the store's result unchanged and logs its
 * duration in seconds along with the ids or type it was called with.
 */
package com.sytenia.platform.iap.samsung

import com.samsung.android.sdk.iap.lib.helper.IapHelper

/**
 * Suspending calls to the samsung IAP service. Each call waits for the store's answer and logs
 * how long it took.
 */
class SamsungApi(private val iapHelper: IapHelper) {
    /** ids are sent comma-separated; an empty list asks for every product. */
    suspend fun getProductsDetails(ids: List<String>): GetProductsDetailsResults {
        // measureTimeMillisPair yields the result together with the milliseconds it took; dividing
        // by 1000.0 turns 1250 ms into 1.25 seconds.
        val (result, durationMs) = measureTimeMillisPair { iapHelper.getProductsDetailsCoroutine(ids) }
        IapLog.verbose { "[SamsungApi] getProductsDetails completed in ${durationMs / 1000.0} seconds for skus: $ids" }
        return result
    }

    suspend fun startPayment(itemId: String, passThroughParam: String): StartPaymentResults {
        val (result, durationMs) = measureTimeMillisPair { iapHelper.startPaymentCoroutine(itemId, passThroughParam) }
        IapLog.verbose { "[SamsungApi] startPayment completed in ${durationMs / 1000.0} seconds for sku: $itemId" }
        return result
    }

    suspend fun getOwnedList(productType: String): GetOwnedListResults {
        val (result, durationMs) = measureTimeMillisPair { iapHelper.getOwnedListCoroutine(productType) }
        IapLog.verbose { "[SamsungApi] getOwnedList completed in ${durationMs / 1000.0} seconds for product type: $productType" }
        return result
    }

    /**
     * The purchase ids are passed to the helper as given, and the whole list is logged.
     */
    suspend fun consumePurchasedItems(purchaseIds: List<String>): ConsumePurchasedItemsResult {
        val (result, durationMs) = measureTimeMillisPair { iapHelper.consumePurchasedItemsCoroutine(purchaseIds) }
        IapLog.verbose { "[SamsungApi] consumePurchasedItems completed in ${durationMs / 1000.0} seconds for purchase ids: $purchaseIds" }
        return result
    }
}
