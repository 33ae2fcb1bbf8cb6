/*
 * Wraps the Samsung IapHelper's listener-based calls as suspend functions, and adds helpers for
 * reading ErrorVo and ConsumeVo results. Each wrapper creates a CompletableDeferred and passes the
 * helper a listener that completes it. It then awaits the deferred, so the caller resumes when the
 * listener answers. Three of the wrappers also read the helper's Boolean return, and when it is
 * false they complete at once with false and null fields instead of waiting. The error helpers
 * turn an error code into its constant's name for logging.
 */
package com.sytenia.platform.iap.samsung

import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import kotlinx.coroutines.CompletableDeferred

/**
 * Purchase ids are joined with commas, so listOf("a", "b") is sent as "a,b". The result's first
 * field is true when the listener answered and false when consumePurchasedItems returned false.
 */
suspend fun IapHelper.consumePurchasedItemsCoroutine(purchaseIds: List<String>): ConsumePurchasedItemsResult {
    val completableDeferred = CompletableDeferred<ConsumePurchasedItemsResult>()

    // Whichever path completes first sets this flag, so the listener and the false-return branch
    // never both produce a result, and a later listener call is ignored.
    var wasHandled = false

    val didCall = this.consumePurchasedItems(
        purchaseIds.joinToString(","),
        object : OnConsumePurchasedItemsListener {
            override fun onConsumePurchasedItems(vo: ErrorVo?, list: ArrayList<ConsumeVo>?) {
                if (!wasHandled) {
                    wasHandled = true
                    completableDeferred.complete(ConsumePurchasedItemsResult(true, vo, list))
                }
            }
        })

    // On a false return, completing here with (false, null, null) lets the await below return at
    // once instead of waiting for the listener.
    if (!didCall) {
        if (!wasHandled) {
            wasHandled = true
            completableDeferred.complete(ConsumePurchasedItemsResult(false, null, null))
        }
    }

    // Suspends until one of the two paths has completed the deferred; a CompletableDeferred keeps
    // its first value even if complete is called again.
    return completableDeferred.await()
}

/**
 * Follows the same pattern as the consume wrapper for a single item. itemId and passThroughParam
 * go to startPayment unchanged, and the result holds onPayment's ErrorVo and PurchaseVo, or false
 * with nulls when startPayment returns false.
 */
suspend fun IapHelper.startPaymentCoroutine(
    itemId: String,
    passThroughParam: String
): StartPaymentResults {
    val completableDeferred = CompletableDeferred<StartPaymentResults>()
    var wasHandled = false

    val didCall = this.startPayment(
        itemId,
        passThroughParam,
        object : OnPaymentListener {
            override fun onPayment(vo: ErrorVo?, purchaseVo: PurchaseVo?) {
                if (!wasHandled) {
                    wasHandled = true
                    completableDeferred.complete(
                        StartPaymentResults(
                            true,
                            vo,
                            purchaseVo
                        )
                    )
                }
            }
        })

    if (!didCall) {
        if (!wasHandled) {
            wasHandled = true
            completableDeferred.complete(
                StartPaymentResults(
                    false,
                    null,
                    null
                )
            )
        }
    }

    return completableDeferred.await()
}

/**
 * Unlike the other wrappers, this one does not read getProductsDetails's return value and has no
 * flag, so the result comes only from onGetProducts. Sku ids are comma-joined as in the consume
 * wrapper.
 */
suspend fun IapHelper.getProductsDetailsCoroutine(skuIds: List<String>): GetProductsDetailsResults {
    val completableDeferred = CompletableDeferred<GetProductsDetailsResults>()

    this.getProductsDetails(
        skuIds.joinToString(","),
        object : OnGetProductsDetailsListener {
            override fun onGetProducts(vo: ErrorVo?, list: ArrayList<ProductVo>?) {
                completableDeferred.complete(
                    GetProductsDetailsResults(
                        vo,
                        list
                    )
                )
            }
        })

    return completableDeferred.await()
}

/**
 * productType is passed to getOwnedList unchanged, and the first result field follows the same
 * true/false rule as the consume wrapper.
 */
suspend fun IapHelper.getOwnedListCoroutine(productType: String): GetOwnedListResults {
    val completableDeferred = CompletableDeferred<GetOwnedListResults>()

    var wasHandled = false
    val didCall = this.getOwnedList(
        productType,
        object : OnGetOwnedListListener {
            override fun onGetOwnedProducts(vo: ErrorVo?, list: ArrayList<OwnedProductVo>?) {
                if (!wasHandled) {
                    wasHandled = true
                    completableDeferred.complete(
                        GetOwnedListResults(
                            true,
                            vo,
                            list
                        )
                    )
                }
            }
        })

    if (!didCall) {
        if (!wasHandled) {
            wasHandled = true
            completableDeferred.complete(
                GetOwnedListResults(
                    false,
                    null,
                    null
                )
            )
        }
    }

    return completableDeferred.await()
}

/**
 * True only when the code equals IAP_ERROR_NONE; every other code, including ones errorCodeStr
 * does not list, counts as a failure.
 */
fun ErrorVo.isSuccess(): Boolean {
    return errorCode == IapHelper.IAP_ERROR_NONE
}

/**
 * Combines the constant's name from errorCodeStr with the SDK's message and detail strings, e.g.
 * "Error Code: 'IAP_ERROR_COMMON', Message: '…', Description: '…'".
 */
fun ErrorVo.toDebugString(): String {
    return "Error Code: '${errorCodeStr}', Message: '${errorString}', Description: '${errorDetailsString}'"
}

fun ConsumeVo.toDebugString(): String {
    return "Status Code: ${statusCode}, Status Description: ${statusString}"
}

/**
 * Maps each listed IapHelper constant to its own name. Any other code becomes "<Unknown>", so
 * debug strings for unlisted codes carry no numeric value.
 */
val ErrorVo.errorCodeStr: String
    get() {
        return when (this.errorCode) {
            IapHelper.IAP_ERROR_NONE -> {
                "IAP_ERROR_NONE"
            }

            IapHelper.IAP_PAYMENT_IS_CANCELED -> {
                "IAP_PAYMENT_IS_CANCELED"
            }

            IapHelper.IAP_ERROR_NEED_SA_LOGIN -> {
                "IAP_ERROR_NEED_SA_LOGIN"
            }

            IapHelper.IAP_ERROR_NOT_AVAILABLE_SHOP -> {
                "IAP_ERROR_NOT_AVAILABLE_SHOP"
            }

            IapHelper.IAP_ERROR_NOT_EXIST_LOCAL_PRICE -> {
                "IAP_ERROR_NOT_EXIST_LOCAL_PRICE"
            }

            IapHelper.IAP_ERROR_CONNECT_TIMEOUT -> {
                "IAP_ERROR_CONNECT_TIMEOUT"
            }

            IapHelper.IAP_ERROR_SOCKET_TIMEOUT -> {
                "IAP_ERROR_SOCKET_TIMEOUT"
            }

            IapHelper.IAP_ERROR_IOEXCEPTION_ERROR -> {
                "IAP_ERROR_IOEXCEPTION_ERROR"
            }

            IapHelper.IAP_ERROR_NETWORK_NOT_AVAILABLE -> {
                "IAP_ERROR_NETWORK_NOT_AVAILABLE"
            }

            IapHelper.IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST -> {
                "IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST"
            }

            IapHelper.IAP_ERROR_CONFIRM_INBOX -> {
                "IAP_ERROR_CONFIRM_INBOX"
            }

            IapHelper.IAP_ERROR_PRODUCT_DOES_NOT_EXIST -> {
                "IAP_ERROR_PRODUCT_DOES_NOT_EXIST"
            }

            IapHelper.IAP_ERROR_WHILE_RUNNING -> {
                "IAP_ERROR_WHILE_RUNNING"
            }

            IapHelper.IAP_ERROR_ALREADY_PURCHASED -> {
                "IAP_ERROR_ALREADY_PURCHASED"
            }

            IapHelper.IAP_ERROR_COMMON -> {
                "IAP_ERROR_COMMON"
            }

            IapHelper.IAP_ERROR_NEED_APP_UPGRADE -> {
                "IAP_ERROR_NEED_APP_UPGRADE"
            }

            IapHelper.IAP_ERROR_INITIALIZATION -> {
                "IAP_ERROR_INITIALIZATION"
            }

            else -> {
                "<Unknown>"
            }
        }
    }
