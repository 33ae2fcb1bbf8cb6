/*
 * Gathers every owned in-app and subscription purchase from the billing client and sends them into
 * fullPurchaseUpdateChannel as one list. start must be called exactly once: it registers
 * executeQueryPurchases for ON_RESUME and launches a first query in iapScope. A query that starts
 * while another is still running returns without doing anything. A connect or query failure sends
 * nothing at all.
 */
package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.BillingClient
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

/**
 * Looks up the owned purchases at start and on every OnResume, and hands them to PurchaseHandler
 * as one full list of updates.
 */
internal class QueryPurchaseHandler(
    private val billingClientWrapper: BillingClientWrapper,
    @Suppress("UNUSED_PARAMETER") private val redeemHandler: RedeemHandler,
    private val iapScope: CoroutineScope,
    private val managedProxy: ManagedProxy,
    private val fullPurchaseUpdateChannel: SendChannel<List<PurchaseUpdate>>,
) {
    /**
     * Guards start against a second call, which the assert rejects.
     */
    private var hasStarted = false

    // Only allow one query purchase request at a time.
    private var queryPurchaseInProgress = false

    fun start() {
        NiaAssert.that(!hasStarted)
        hasStarted = true

        // Each ON_RESUME request from the managed layer runs a query in iapScope.
        managedProxy.registerOneWayNativeRequestHandler(IapRequestTypes.ON_RESUME, iapScope, this::executeQueryPurchases)

        iapScope.launch {
            executeQueryPurchases()
        }
    }

    suspend fun executeQueryPurchases() {
        IapLog.verbose { "[QueryPurchase] Querying owned purchases" }
        // The flag is set until the send below finishes, so a call made while an earlier one is
        // suspended returns at once and sends no list of its own.
        if (queryPurchaseInProgress) {
            IapLog.verbose { "[QueryPurchase] Query purchase triggered but it is already in progress, so skipping second request" }
            return
        }
        queryPurchaseInProgress = true
        try {
            // A null result returns through the finally block, which clears the flag; nothing is
            // sent.
            val purchaseUpdates = queryOwnedPurchases() ?: return
            IapLog.verbose { "[QueryPurchase] Found ${purchaseUpdates.size} owned purchases" }
            fullPurchaseUpdateChannel.send(purchaseUpdates)
        } finally {
            queryPurchaseInProgress = false
        }
    }

    /** Returns null when the client can't connect or either query fails. */
    private suspend fun queryOwnedPurchases(): List<PurchaseUpdate>? {
        val billingClient = billingClientWrapper.lazyConnectBillingClient()
        if (billingClient == null) {
            IapLog.error { "[QueryPurchase] Unable to query purchases because billing client failed to connect" }
            return null
        }

        val purchaseUpdates = mutableListOf<PurchaseUpdate>()
        // INAPP is queried before SUBS. A SUBS failure discards the INAPP results already
        // gathered, so a partial list is never returned.
        for (skuType in listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)) {
            val purchasesResult = billingClient.queryPurchases(skuType)
            val billingResult = purchasesResult.billingResult
            if (!billingResult.isSuccess()) {
                IapLog.error { "[QueryPurchase] Failure when looking up purchases of type '$skuType'.  Details: ${billingResult.toDebugString()}" }
                return null
            }
            // A null purchases list adds nothing. Each update carries the successful result of its
            // own query.
            purchasesResult.purchasesList?.mapTo(purchaseUpdates) { PurchaseUpdate(billingResult, it) }
        }
        return purchaseUpdates
    }
}
