package com.sytenia.platform.iap.samsung

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.iap.googleplay.PurchaseResult
import com.samsung.android.sdk.iap.lib.helper.IapHelper

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable

/**
 * Handles purchasing items from samsung's API
 */
@Suppress("SpellCheckingInspection")
internal class PurchaseHandler(
    private val iapScope: CoroutineScope,
    private val activity: Activity,
    private val skuInfoProvider : SkuInfoProvider,
    private val redeemHandler : RedeemHandler,
    private val managedProxy: ManagedProxy,
    @Suppress("UNUSED_PARAMETER") private val queryPurchaseHandler: QueryPurchaseHandler,
    private val samsungApi : SamsungApi)
{
    /**
     * Prevents multiple calls to [start]
     */
    private var hasStarted = false

    /**
     * Handler bound to the main (UI) thread
     */
    private val uiThreadHandler = Handler(Looper.getMainLooper())

    /**
     * Starts purchase handling by registering the appropriate handlers
     */
    fun start()
    {
        // start registers the "PurchaseItem" handler once. A second call would trip this assert.
        NiaAssert.that(!hasStarted)
        hasStarted = true

        managedProxy.registerTwoWayNativeRequestHandler<PurchaseItemRequest, PurchaseItemResponse>(
            IapRequestTypes.PURCHASE_ITEM,
            iapScope) { request -> handlePurchaseItemRequest(request) }
    }

    /**
     * Actual private json struct that is received from and sent to the managed layer
     */
    @Serializable
    private data class PurchaseItemRequest(val SkuId: String, @Suppress("unused") val DeveloperPayload: String)

    /**
     * Actual private json struct that is received from and sent to the managed layer
     */
    @Serializable
    private data class PurchaseItemResponse(val PurchaseResult: String)

    /**
     * Returns the value of the resulting [PurchaseResult].
     */
    private suspend fun handlePurchaseItemRequest(request : PurchaseItemRequest) : PurchaseItemResponse
    {
        // The enum's string value is what gets serialized back to the managed layer.
        return PurchaseItemResponse(
            PurchaseResult = handlePurchaseItemRequestImpl(request)
                .value
        )
    }

    /**
     * Handles a request to make a purchase for a given item.
     *
     * The payment is started, then redeemed through the [RedeemHandler], and consumable items are
     * consumed afterwards.  If the sku is consumable but can't be consumed by the samsung servers,
     * [PurchaseResult.FAILURE] is returned.
     */
    @Suppress("StringLiteralDuplication")
    private suspend fun handlePurchaseItemRequestImpl(request : PurchaseItemRequest) : PurchaseResult
    {
        IapLog.verbose { "[Purchase] Received purchase request for sku '${request.SkuId}'" }


        ///// Launch the purchase flow
        // Random passthrough value, checked against the value returned with the purchase
        @Suppress("StringLiteralDuplication")
        val passThroughParams = "NianticPlatformIapSamsung" + "(" + Random.nextInt() + ")"
        val (purchaseRequestSentSuccessfully, purchaseResult, purchaseVo) =
            samsungApi.startPayment(request.SkuId, passThroughParams)

        ////////// Samsung Response Validation
        // Some validation to make sure that samsung data makes sense
        if(!purchaseRequestSentSuccessfully) {
            IapLog.error { "[Purchase] Failed to send payment request to samsung API when attempting to buy sku '${request.SkuId}'.  Will try again later." }
            return PurchaseResult.FAILURE
        }
        if (purchaseResult == null) {
            IapLog.error { "[Purchase] Unexpected result returned from payment request to samsung API for sku '${request.SkuId}'" }
            return PurchaseResult.FAILURE
        }
        // IAP_ERROR_NONE is the only code that continues to redemption. IAP_PAYMENT_IS_CANCELED is a
        // user cancel, and every other code returns early after being mapped to a result.
        when (purchaseResult.errorCode) {
            ////////// Payment cancelled by the user
            IapHelper.IAP_PAYMENT_IS_CANCELED -> {
                IapLog.verbose { "[Purchase] User payment was cancelled for sku '${request.SkuId}'.  Details: ${purchaseResult.toDebugString()}" }
                return PurchaseResult.USER_CANCELLED
            }
            ////////// In case of potential success
            IapHelper.IAP_ERROR_NONE -> {
                if (purchaseVo == null) {
                    IapLog.error { "[Purchase] Unexpected result returned from payment request to samsung API for sku '${request.SkuId}'." }
                    return PurchaseResult.FAILURE
                }
                // IAP_ERROR_NONE is expected to return the same sku that was requested.
                NiaAssert.that(purchaseVo.itemId == request.SkuId)
                // A mismatched passthrough value means the result may belong to another purchase,
                // so it is not redeemed.
                if (purchaseVo.passThroughParam != passThroughParams) {
                    IapLog.error { "[Purchase] Unexpected passthrough value returned from samsung purchase for sku '${request.SkuId}'" }
                    return PurchaseResult.FAILURE
                }

                IapLog.verbose { "[Purchase] User payment completed successfully for sku '${request.SkuId}'.  Attempting to redeem next.  Details: ${purchaseResult.toDebugString()}" }
            }
            ////////// Handle all other general error conditions
            else -> {
                // The hint is added only for IAP_ERROR_COMMON. For other codes the log ends with an
                // empty suffix.
                val troubleshootingMessage =
                    if (purchaseResult.errorCode == IapHelper.IAP_ERROR_COMMON) "One common explanation for this error is that the given sku has an unconsumed transaction in the payment queue"
                    else ""
                IapLog.error { "[Purchase] User payment failed for sku '${request.SkuId}'.  Details: ${purchaseResult.toDebugString()}. $troubleshootingMessage" }
                // Map the samsung error code onto a purchase result
                return when(purchaseResult.errorCode) {
                    IapHelper.IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST, IapHelper.IAP_ERROR_PRODUCT_DOES_NOT_EXIST, IapHelper.IAP_ERROR_NOT_EXIST_LOCAL_PRICE -> PurchaseResult.SKU_NOT_AVAILABLE
                    IapHelper.IAP_ERROR_ALREADY_PURCHASED -> PurchaseResult.ITEM_ALREADY_OWNED
                    IapHelper.IAP_ERROR_NEED_SA_LOGIN, IapHelper.IAP_ERROR_NOT_AVAILABLE_SHOP -> PurchaseResult.BILLING_UNAVAILABLE
                    else -> PurchaseResult.FAILURE
                }
            }
        }

        ////////// Begin Redemption Logic

        val purchaseWasRedeemed =
            redeemHandler.tryRedeemPurchase(purchaseVo.jsonString, purchaseVo.purchaseId, purchaseVo.itemId)

        // Only IAP_ERROR_NONE with a non-null purchaseVo reaches this point, so purchaseVo is
        // non-null here. If the purchase is not redeemed, FAILURE is returned after payment has
        // completed, and the item is neither consumed nor marked successful.
        if (!purchaseWasRedeemed) {
            return PurchaseResult.FAILURE
        }

        // Only consumable items need to be consumed
        if(!purchaseVo.isConsumable) {
            // Non-consumable items are done once they are redeemed, because consumption only
            // applies to items that can be bought again.
            return PurchaseResult.SUCCESS
        }

        ////////// Begin consuming consumable purchase logic
        // Consume the item so that it can be bought again
        val (consumeRequestSentSuccessfully, overallConsumeResult, consumeVoList) =
            samsungApi.consumePurchasedItems(listOf(purchaseVo.purchaseId))

        // The payment has completed and been redeemed here, but a failed consume send still
        // reports FAILURE.
        if (!consumeRequestSentSuccessfully) {
            IapLog.error { "[Purchase] Failed to send consume request to samsung servers for sku '${request.SkuId}'!  Will try again another time.  Details: ${ overallConsumeResult?.toDebugString()}" }
            return PurchaseResult.FAILURE
        }

        // getOrNull(0) gives null for a null or empty list. It is read before the success check so
        // the failure log can include its details.
        val consumeVo = consumeVoList?.getOrNull(0)
        if (overallConsumeResult == null || !overallConsumeResult.isSuccess()) {
            IapLog.error { "[Purchase] Failed to consume user initiated purchase for sku '${purchaseVo.itemId}'!  Result: ${overallConsumeResult?.toDebugString()}, Consume Details: ${consumeVo?.toDebugString()}" }
            return PurchaseResult.FAILURE
        }

        if (consumeVoList == null || consumeVo == null) {
            IapLog.error { "[Purchase] Received null or empty ConsumeVo list when attempting to consume the purchase for sku '${request.SkuId}'!  Result: ${overallConsumeResult.toDebugString()}" }
            return PurchaseResult.FAILURE
        }

        // Only one purchaseId was sent for consumption, so more than one result entry is not
        // trusted.
        if (consumeVoList.size > 1) {
            IapLog.error { "[Purchase] Unexpected state returned while attempting to consume the purchase for sku '${request.SkuId}'!  Result: ${overallConsumeResult.toDebugString()}" }
            return PurchaseResult.FAILURE
        }

        IapLog.verbose { "[Purchase] User initiated purchase for sku '${purchaseVo.itemId}' was successfully consumed!  Result: ${overallConsumeResult.toDebugString()}, Consume Details: ${consumeVo.toDebugString()}" }

        return PurchaseResult.SUCCESS
    }
}
