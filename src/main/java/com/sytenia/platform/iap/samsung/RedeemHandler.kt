/*
 * Redeems purchases by sending a two-way request to the managed layer through ManagedProxy and
 * suspending until its JSON reply comes back. tryRedeemPurchase is the entry point: it returns
 * true for ids already redeemed, refuses ids with a request still pending, delegates to
 * tryRedeemPurchaseImpl, and records the id on success. The two in-memory id sets are the
 * handler's only state. Each request takes a fresh id from the proxy's counter, and the reply is
 * routed back to this coroutine through the proxy's handler map under that id.
 */
package com.sytenia.platform.iap.samsung

import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class RedeemHandler(private val managedProxy: ManagedProxy) {
    // Purchase ids whose redeem request is still pending
    private val purchaseIdsInProgress = mutableSetOf<String>()
    /**
     * Purchase ids whose redeem succeeded; kept for the handler's lifetime, so repeat calls never
     * contact the managed layer again.
     */
    private val redeemedPurchaseIds = mutableSetOf<String>()

    fun isRedeemInProgress(purchaseId: String): Boolean =
        purchaseIdsInProgress.contains(purchaseId)

    fun hasPurchaseBeenRedeemed(purchaseId: String): Boolean =
        redeemedPurchaseIds.contains(purchaseId)

    suspend fun tryRedeemPurchase(
        jsonString: String,
        purchaseId: String,
        itemId: String
    ): Boolean {
        // Checked before the in-progress set, so an already redeemed id is reported as success
        // rather than as a duplicate request.
        if (redeemedPurchaseIds.contains(purchaseId)) {
            IapLog.verbose { "[Redeem] Requested purchase of sku '$itemId' ('$purchaseId') has already been redeemed" }
            return true
        }
        // add returns false when the id is already present, so this both detects a pending redeem
        // and claims the id in one step.
        if (!purchaseIdsInProgress.add(purchaseId)) {
            IapLog.error { "[Redeem] Attempted to redeem purchase that is already in the process of being redeemed (sku '$itemId')" }
            return false
        }
        try {
            val redeemStartTimeMs = System.currentTimeMillis()
            val success = tryRedeemPurchaseImpl(jsonString, purchaseId, itemId)
            val redeemDurationMs = System.currentTimeMillis() - redeemStartTimeMs
            // Milliseconds are divided by 1000.0, so a 1500 ms redeem logs 1.5 seconds.
            IapLog.verbose { "[Redeem] Redeem operation completed in ${redeemDurationMs/1000.0} seconds for skus: $itemId" }
            if (success) {
                // Only successes are remembered; a failed id can be redeemed again on a later
                // call.
                redeemedPurchaseIds.add(purchaseId)
            }
            return success
        } finally {
            // Runs even when the suspended call throws or is cancelled, so the id is always
            // released; the assertion checks that it was still claimed.
            NiaAssert.that(purchaseIdsInProgress.remove(purchaseId))
        }
    }

    private suspend fun tryRedeemPurchaseImpl(
        jsonString: String,
        purchaseId: String,
        itemId: String
    ): Boolean {
        val request = RedeemRequest(jsonString, purchaseId, itemId)
        IapLog.verbose { "[Redeem] Attempting to redeem purchase of sku '$itemId' (purchase id $purchaseId)..." }
        // Two way request to the managed layer; resumed once the managed response arrives and decodes
        val response = suspendCoroutine<RedeemResponse> { continuation ->
            val requestJson = Json.encodeToString(request)
            // Each request takes the next counter value, so a counter at 4 gives request id 5.
            managedProxy._requestCount = managedProxy._requestCount + 1
            val requestId = managedProxy._requestCount
            // The handler is stored before the message is sent, so the reply for this request id
            // has a handler to resume the suspended coroutine.
            managedProxy._managedResponseHandlerMap[requestId] = { responseJson: String ->
                val decoded = try {
                    Json.decodeFromString<RedeemResponse?>(responseJson)
                } catch (e: Exception) {
                    val channelName = NiaLog.defaultChannelName
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                        NiaLog._logHandler?.log(
                            channelName,
                            NiaLogLevel.ERROR,
                            "Failed to decode given json.  Details: $e\nGiven json:\n$responseJson"
                        )
                    }
                    // Decoding errors are logged and turned into null instead of propagating out
                    // of the handler.
                    null
                }
                // A JSON null or an undecodable reply counts as a failed redeem.
                continuation.resume(decoded ?: RedeemResponse(false))
            }
            val channelName = NiaLog.defaultChannelName
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
                NiaLog._logHandler?.log(
                    channelName,
                    NiaLogLevel.TRACE,
                    "Sending two way native request to managed layer with request name 'RedeemPurchase' and request ID '$requestId' and contents: $requestJson"
                )
            }
            managedProxy.managedCallback.ReceiveNativeMessage(
                ManagedProxy.MessageModes.TwoWayRequest.toString(),
                IapRequestTypes.REDEEM_PURCHASE,
                requestId,
                requestJson
            )
        }
        if (response.Succeeded) {
            IapLog.verbose { "[Redeem] Sku '$itemId' was successfully redeemed" }
        } else {
            IapLog.error { "[Redeem] Sku '$itemId' failed to be redeemed" }
        }
        return response.Succeeded
    }

    /**
     * Property names are used as the JSON keys of the request as written.
     */
    @Serializable
    private data class RedeemRequest(
        val PurchaseData: String,
        val PurchaseId: String,
        val SkuId: String
    )

    /**
     * Decoded from the managed reply; only the Succeeded key is read.
     */
    @Serializable
    private data class RedeemResponse(
        val Succeeded: Boolean
    )
}
