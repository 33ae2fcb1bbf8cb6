package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.sytenia.platform.nativeutil.ManagedProxy
import kotlinx.serialization.Serializable

/**
 * Redeems purchases through the managed layer, then consumes them so they can be bought again.
 */
internal class RedeemHandler(
    private val billingClientWrapper: BillingClientWrapper,
    private val managedProxy: ManagedProxy
) {
    // Order ids whose redeem request is still pending
    private val orderIdsInProgress = mutableSetOf<String>()
    private val redeemedOrderIds = mutableSetOf<String>()

    /**
     * True only when the purchase is redeemed and consumed. A purchase that was redeemed before is
     * not sent again, so a failed consume is only retried on the next call.
     */
    suspend fun tryRedeemAndConsumePurchase(purchase: Purchase): Boolean {
        if (!tryRedeemPurchase(purchase)) {
            return false
        }
        return tryConsumePurchase(purchase)
    }

    private suspend fun tryRedeemPurchase(purchase: Purchase): Boolean {
        val orderId = purchase.orderId
        if (redeemedOrderIds.contains(orderId)) {
            IapLog.verbose { "[Redeem] Purchase of sku '${purchase.sku}' (order $orderId) has already been redeemed" }
            return true
        }
        // A second call for the same order is refused rather than waiting on the first.
        if (!orderIdsInProgress.add(orderId)) {
            IapLog.error { "[Redeem] Attempted to redeem purchase that is already in the process of being redeemed (sku '${purchase.sku}')" }
            return false
        }
        try {
            IapLog.verbose { "[Redeem] Attempting to redeem purchase of sku '${purchase.sku}' (order $orderId)..." }
            // A JSON null or an undecodable reply counts as a failed redeem.
            val response = managedProxy.sendTwoWayManagedRequest<RedeemRequest, RedeemResponse?>(
                IapRequestTypes.REDEEM_PURCHASE,
                RedeemRequest(purchase.originalJson, orderId, purchase.sku)
            ) ?: RedeemResponse(false)
            if (response.Succeeded) {
                IapLog.verbose { "[Redeem] Sku '${purchase.sku}' was successfully redeemed" }
                redeemedOrderIds.add(orderId)
            } else {
                IapLog.error { "[Redeem] Sku '${purchase.sku}' failed to be redeemed" }
            }
            return response.Succeeded
        } finally {
            orderIdsInProgress.remove(orderId)
        }
    }

    private suspend fun tryConsumePurchase(purchase: Purchase): Boolean {
        val billingClient = billingClientWrapper.lazyConnectBillingClient()
        if (billingClient == null) {
            IapLog.error { "[Redeem] Unable to consume sku '${purchase.sku}' because billing client failed to connect" }
            return false
        }
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        val (billingResult, _) = billingClient.consumeAsyncCoroutine(consumeParams)
        if (!billingResult.isSuccess()) {
            IapLog.error { "[Redeem] Failed to consume sku '${purchase.sku}'.  Details: ${billingResult.toDebugString()}" }
            return false
        }
        IapLog.verbose { "[Redeem] Sku '${purchase.sku}' was successfully consumed" }
        return true
    }

    /**
     * Property names become the JSON keys as written, so renaming one changes the message format.
     */
    @Serializable
    private data class RedeemRequest(
        val PurchaseData: String,
        val PurchaseId: String,
        val SkuId: String
    )

    @Serializable
    private data class RedeemResponse(
        val Succeeded: Boolean
    )
}
