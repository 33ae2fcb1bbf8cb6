/*
 * Turns three callback-based BillingClient calls into suspend functions. Each wrapper completes a
 * CompletableDeferred from the listener and awaits it. The SKU query wrapper replaces a null
 * detail list with an empty one, so callers only need to inspect billingResult. Helpers also
 * render billing response codes and purchase states as names for logging, and toDebugString builds
 * on responseCodeStr.
 */
package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import kotlinx.coroutines.CompletableDeferred

//
// BillingClientCoroutineWrappers
//
suspend fun BillingClient.querySkuDetailsAsyncCoroutine(
    params: SkuDetailsParams
): BillingClientQuerySkuDetailsResults {

    // The deferred hands the listener's result to the suspended caller, which stays suspended
    // until the listener calls complete or the coroutine is cancelled.
    val result = CompletableDeferred<BillingClientQuerySkuDetailsResults>()
    // The listener may pass a null list; it is mapped to emptyList(), so the results type can hold
    // a non-null List.
    querySkuDetailsAsync(params) { billingResult: BillingResult, skuDetails: List<SkuDetails>? ->
        result.complete(BillingClientQuerySkuDetailsResults(billingResult, skuDetails ?: emptyList()))
    }
    return result.await()
}

suspend fun BillingClient.consumeAsyncCoroutine(
    params: ConsumeParams
): BillingClientConsumeAsyncResults {

    val result = CompletableDeferred<BillingClientConsumeAsyncResults>()
    // The purchase token is passed through as received, including null.
    consumeAsync(params) { billingResult: BillingResult, token: String? ->
        result.complete(BillingClientConsumeAsyncResults(billingResult, token))
    }
    return result.await()
}

suspend fun BillingClient.acknowledgePurchaseCoroutine(
    params: AcknowledgePurchaseParams
): BillingResult {

    val result = CompletableDeferred<BillingResult>()
    // Acknowledgement reports only a BillingResult, so the deferred carries that alone.
    acknowledgePurchase(params) { billingResult: BillingResult ->
        result.complete(billingResult)
    }
    return result.await()
}

//
// BillingResult helpers
//
fun BillingResult.toDebugString(): String {
    // For example, an OK result with an empty debug message gives "Response Code: 'OK', Debug
    // Message: ''".
    return "Response Code: '$responseCodeStr', Debug Message: '$debugMessage'"
}

fun BillingResult.isSuccess(): Boolean {
    // Only OK counts as success, so USER_CANCELED or ITEM_ALREADY_OWNED both return false.
    return responseCode == BillingClient.BillingResponseCode.OK
}

val BillingResult.responseCodeStr: String
    get() = when (responseCode) {
        BillingClient.BillingResponseCode.OK  -> "OK"
        BillingClient.BillingResponseCode.ERROR  -> "ERROR"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE  -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR  -> "DEVELOPER_ERROR"
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED  -> "ITEM_ALREADY_OWNED"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED  -> "ITEM_NOT_OWNED"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE  -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED  -> "SERVICE_DISCONNECTED"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE  -> "SERVICE_UNAVAILABLE"
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT  -> "SERVICE_TIMEOUT"
        BillingClient.BillingResponseCode.USER_CANCELED  -> "USER_CANCELED"
        else -> "<Unknown>"
    }

//
// Purchase helpers
//
val Purchase.purchaseStateStr: String
    get() = when (purchaseState) {
        // Purchase states use the same mapping: the three listed states give their names, and any
        // other value gives "<Unknown>".
        Purchase.PurchaseState.UNSPECIFIED_STATE -> "UNSPECIFIED_STATE"
        Purchase.PurchaseState.PURCHASED         -> "PURCHASED"
        Purchase.PurchaseState.PENDING           -> "PENDING"
        else -> "<Unknown>"
    }
