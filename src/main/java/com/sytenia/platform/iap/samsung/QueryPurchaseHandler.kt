/*
 * Restores earlier Samsung store purchases: when started and on each ON_RESUME request it fetches
 * the owned list, redeems each item through the redeem handler, then consumes the redeemed
 * consumables in one batch call. Two flags shape each run: one stops a second query from starting
 * while one is active, and one makes the next run return early after a failed or throwing query.
 * start must be called once before any resume-driven query happens.
 */
package com.sytenia.platform.iap.samsung

import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Logs on the IAP channel; the message is only built when the level is enabled. */
private inline fun logIap(level: NiaLogLevel, message: () -> String) {
    val channelName = IapLog.channelName
    // The handler is checked before the level, so the message lambda only runs when something will
    // receive it.
    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
        NiaLog._logHandler?.log(channelName, level, message())
    }
}

internal class QueryPurchaseHandler(
    private val redeemHandler: RedeemHandler,
    private val iapScope: CoroutineScope,
    private val managedProxy: ManagedProxy,
    private val samsungApi: SamsungApi
) {

    /**
     * Set by start so that the request handler is registered only once.
     */
    private var hasStarted = false
    /**
     * Set when a query fails or throws and cleared by the next call to executeQueryPurchases,
     * whichever trigger made that call.
     */
    private var skipNextOnResumeEvent = false

    // Only allow one query purchase request at a time.
    private var queryPurchaseInProgress = false

    fun start() {
        // start is meant to run once; a second call trips this assertion before registering the
        // request handler again.
        NiaAssert.that(!hasStarted)
        hasStarted = true

        // Resume requests come through this registration; the launch below runs a first query
        // right away without waiting for a resume.
        managedProxy.registerOneWayNativeRequestHandler(IapRequestTypes.ON_RESUME, iapScope, this::executeQueryPurchases)

        iapScope.launch {
            executeQueryPurchases()
        }
    }

    suspend fun executeQueryPurchases()
    {
        // Example: a query fails, so the flag is set; the next resume clears it and returns
        // without querying; the resume after that queries again.
        if (this.skipNextOnResumeEvent) {
            // A previous query failed, so this OnResume event is skipped once.
            logIap(NiaLogLevel.VERBOSE) { "[QueryPurchase] Received OnResume notification, but skipping this one" }
            this.skipNextOnResumeEvent = false
            return
        }

        logIap(NiaLogLevel.VERBOSE) { "[QueryPurchase] Received OnResume notification" }

        // The check and the set below have no suspension point between them, so a second call that
        // arrives while the first is suspended inside the store calls returns here.
        if (this.queryPurchaseInProgress) {
            // Only allow one query purchase request at a time
            logIap(NiaLogLevel.VERBOSE) {
                    "[QueryPurchase] Query purchase triggered but it is already in progress, so skipping second request" }
            return
        }
        this.queryPurchaseInProgress = true

        // If executeQueryPurchasesImpl throws, success stays false, so the finally both frees the
        // in-progress flag and arms the skip, and the exception still propagates.
        var success = false
        try {
            success = executeQueryPurchasesImpl()
        } finally {
            this.queryPurchaseInProgress = false
            if (!success) {
                // Skip the next OnResume event when the query fails or throws.
                this.skipNextOnResumeEvent = true
            }
        }
    }

    /** Returns true upon success.  Causes OnResume to be skipped if the function returns false.  */
    suspend fun executeQueryPurchasesImpl(): Boolean {
        logIap(NiaLogLevel.VERBOSE) {
                "[QueryPurchase] Sending Query Purchase request to samsung store (aka getOwnedList)" }
        // The first value reports whether the request went through at all, the second holds the
        // store's status, and the third holds the owned items; all three are checked below before
        // use.
        val (isSuccess, result, ownedList) = samsungApi.getOwnedList("all")

        if (!isSuccess) {
            logIap(NiaLogLevel.ERROR) {
                    "[QueryPurchase] Failed when looking up previous purchases!  Unable to connect to samsung server.  Will try again later." }
            return false
        }

        if (result == null) {
            logIap(NiaLogLevel.ERROR) {
                    "[QueryPurchase] Failed when looking up previous purchases!  Received null value for request result" }
            return false
        }

        if (!result.isSuccess()) {
            logIap(NiaLogLevel.ERROR) {
                    "[QueryPurchase] Failure when looking up previous purchases!  Details: ${result.toDebugString()}" }
            return false
        }

        if (ownedList == null) {
            logIap(NiaLogLevel.ERROR) {
                    "[QueryPurchase] Unexpected state when looking up previous purchases!  getOwnedList returned a null list of purchases" }
            return false
        }

        // An empty list counts as success, and no consume request is sent.
        if (ownedList.isEmpty()) {
            logIap(NiaLogLevel.VERBOSE) {
                    "[QueryPurchase] Received zero purchases back via samsung getOwnedList method.  Details: ${result.toDebugString()}" }
            return true
        }

        logIap(NiaLogLevel.VERBOSE) {
                "[QueryPurchase] Successfully retrieved ${ownedList.size} previous purchases via samsung getOwnedList method.  Now adding them to purchase queue.  Details: ${result.toDebugString()}" }

        val purchaseIdsToConsume = ArrayList<String>()

        for (ownedItem in ownedList) {
            // A purchase whose redeem is already running is left alone, so it is neither redeemed
            // twice nor consumed in this pass.
            val redeemInProgress = redeemHandler.isRedeemInProgress(ownedItem.purchaseId)
            if (redeemInProgress) {
                logIap(NiaLogLevel.VERBOSE) {
                        "[QueryPurchase] Redeem already in progress for purchase of sku '${ownedItem.itemId}'.  Skipping purchase." }
                continue
            }
            logIap(NiaLogLevel.VERBOSE) {
                    "[QueryPurchase] Attempting to redeem purchase of sku '${ownedItem.itemId}' (purchase id '${ownedItem.purchaseId}')" }

            // Only a consumable whose redeem succeeds is queued for consumption; non-consumables
            // are never consumed here.
            val didSucceed = redeemHandler.tryRedeemPurchase(ownedItem.jsonString, ownedItem.purchaseId, ownedItem.itemId)

            if (didSucceed) {
                if (ownedItem.isConsumable) {
                    logIap(NiaLogLevel.VERBOSE) {
                            "[QueryPurchase] Successfully redeemed consumable sku '${ownedItem.itemId}'" }

                    // Consumables redeemed here are consumed together in one request below.
                    purchaseIdsToConsume.add(ownedItem.purchaseId)
                } else {
                    logIap(NiaLogLevel.VERBOSE) {
                            "[QueryPurchase] Successfully redeemed non consumable sku '${ownedItem.itemId}'" }
                }
            } else {
                // A failed redeem is only logged; the item is not consumed, and the method can
                // still return true.
                logIap(NiaLogLevel.ERROR) { "[QueryPurchase] Failed to redeem sku '${ownedItem.itemId}'" }
            }
        }

        // Reached when every owned item was skipped, failed to redeem or is non-consumable.
        if (purchaseIdsToConsume.size == 0) {
            logIap(NiaLogLevel.VERBOSE) {
                    "[QueryPurchase] Completed processing owned list and found zero purchases to consume" }
            return true
        }

        logIap(NiaLogLevel.VERBOSE) {
                "[QueryPurchase] Sending ${purchaseIdsToConsume.size} purchase ids to samsung api to be consumed" }

        // All collected purchase ids go to the store in a single request.
        val (requestSuccess, consumeResult, consumed) = samsungApi.consumePurchasedItems(purchaseIdsToConsume)

        if (!requestSuccess) {
            logIap(NiaLogLevel.ERROR) {
                    "[QueryPurchase] Failed to send consume request to samsung servers!  Details: ${consumeResult?.toDebugString()}" }
            return false
        }

        if (consumeResult == null) {

            logIap(NiaLogLevel.ERROR) { "[QueryPurchase] Unexpected state while attempting to consume purchases" }
            return false
        }

        if (!consumeResult.isSuccess()) {
            logIap(NiaLogLevel.ERROR) {
                    "[QueryPurchase] Failed to consume ${purchaseIdsToConsume.size} purchases!  Details: ${consumeResult.toDebugString()}" }
            return false
        }

        // A missing or short consumed list is only logged and the method still returns true, so no
        // skip is armed; for example, sending 3 ids and getting 2 back logs an error and returns
        // true.
        if (consumed == null || consumed.size != purchaseIdsToConsume.size) {
            logIap(NiaLogLevel.ERROR) {
                    "[QueryPurchase] Unexpected state encountered while consuming previous purchases" }
        } else {
            logIap(NiaLogLevel.VERBOSE) {
                    "[QueryPurchase] Successfully consumed ${consumed.size} purchases.  Details: ${consumeResult.toDebugString()}, ${consumed.map {
                it.toDebugString()
            }.joinToString(",")}" }
        }

        return true
    }
}
