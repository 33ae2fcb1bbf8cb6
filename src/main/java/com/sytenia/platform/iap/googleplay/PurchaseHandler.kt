/*
 * Runs the Google Play purchase flow for requests from the native side and turns purchase updates
 * into order state. PurchaseHandler registers a request handler and starts two loops: one takes
 * batches from fullPurchaseUpdateChannel and forwards each update into purchaseUpdateChannel, and
 * the other processes those updates one by one. A purchase request is held behind a mutex,
 * launches the billing flow on the main thread, then records itself in userPurchaseInProgress and
 * suspends. It resumes when the update loop sees a matching sku, or when a batch arrives without
 * that sku. orderHistory keys updates by order id so that a repeated update is skipped or retried,
 * not redeemed twice.
 */
package com.sytenia.platform.iap.googleplay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * Holds the shared state that links one pending user purchase to the update loops; start must run
 * before any request can arrive through managedProxy.
 */
internal class PurchaseHandler(
    private val iapScope: CoroutineScope,
    private val activity: Activity,
    private val billingClientWrapper: BillingClientWrapper,
    private val skuInfoProvider: SkuInfoProvider,
    private val redeemHandler: RedeemHandler,
    private val managedProxy: ManagedProxy,
    private val fullPurchaseUpdateChannel: ReceiveChannel<List<PurchaseUpdate>>,
    private val purchaseUpdateChannel: Channel<PurchaseUpdate>,
    private val queryPurchaseHandler: QueryPurchaseHandler
) {
    /**
     * Request decoded from the native side; kotlinx.serialization uses these property names as the
     * serialized keys, so renaming them changes the expected format.
     */
    @Serializable
    data class PurchaseItemRequest(
        val SkuId: String,
        val IsSubscription: Boolean,
        val DeveloperPayload: String,
    )

    /**
     * Response sent back to the native side; PurchaseResult holds the result's value string.
     */
    @Serializable
    data class PurchaseItemResponse(
        val PurchaseResult: String,
    )

    // Pairs the sku of a user-initiated purchase with a completable that receives its result
    // once the matching purchase update arrives.
    private data class UserPurchaseInfo(
        val skuId: String,
        val completable: CompletableDeferred<PurchaseResult> = CompletableDeferred<PurchaseResult>()
    )

    /**
     * PROCESSING marks an order whose update is being handled; the other three states are the
     * possible outcomes of that handling.
     */
    private enum class OrderState {
        PROCESSING,
        PENDING,
        HANDLED,
        FAILED,
    }

    /**
     * Fields are var because monitorPurchaseUpdates updates the entry in place as later updates
     * for the same order arrive.
     */
    private data class OrderInfo(
        val orderId: String,
        var currentState: OrderState,
        var errorCount: Int = 0,
    )

    /**
     * Set by handlePurchaseItemRequestImpl after the flow launches with OK. It is cleared by
     * handlePurchaseUpdate on a matching sku, or by monitorFullPurchaseUpdates when a batch lacks
     * that sku; whichever clears it also completes its completable.
     */
    private var userPurchaseInProgress: UserPurchaseInfo? = null
    /**
     * Used to run launchBillingFlow on the main thread.
     */
    private val uiThreadHandler = Handler(Looper.getMainLooper())
    /**
     * Held for the whole request, including the wait for the purchase update, so at most one
     * UserPurchaseInfo exists at a time.
     */
    private val userPurchaseMutex = Mutex()
    /**
     * Entries are added per new order id and are not removed here, so an order that reached
     * HANDLED stays skipped for the life of this object.
     */
    private val orderHistory = mutableMapOf<String, OrderInfo>()
    /**
     * With a limit of 3, an order that keeps failing is processed at most three times: after the
     * third failure errorCount is 3 and later updates are skipped.
     */
    private val MAX_RETRY_ATTEMPTS = 3

    // Logs to the IAP channel; the message is only built when the level is enabled.
    private inline fun logIap(level: NiaLogLevel, message: () -> String) {
        val channelName = IapLog.channelName
        // The handler is checked before the level, and the message lambda runs only when both
        // checks pass.
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, message())
        }
    }

    fun start() {
        // Registering twice would fail this assert, so start must be called only once for a given
        // managedProxy.
        NiaAssert.that(!managedProxy._nativeRequestHandlerMap.containsKey(IapRequestTypes.PURCHASE_ITEM))
        // expectsResponse is true because the handler returns a PurchaseItemResponse for each
        // request.
        managedProxy._nativeRequestHandlerMap[IapRequestTypes.PURCHASE_ITEM] =
                ManagedProxy.NativeRequestHandlerInfo(
                    expectsResponse = true,
                    handler = PurchaseRequestLambda(
                        managedProxy,
                        IapRequestTypes.PURCHASE_ITEM,
                        iapScope,
                        this
                    )
                )

        // Make sure we start monitoring purchase updates
        iapScope.launch {
            // Both loops run until iapScope is cancelled; receive suspends between updates.
            monitorPurchaseUpdates()
        }

        iapScope.launch {
            monitorFullPurchaseUpdates()
        }
    }

    /**
     * Requests are serialized. The response is built from the result that
     * handlePurchaseItemRequestImpl produces under the lock.
     */
    internal suspend fun handlePurchaseItemRequest(request: PurchaseItemRequest): PurchaseItemResponse {
        // Only one purchase is handled at a time; a request made while another purchase is
        // running waits until that purchase completes.
        if (userPurchaseMutex.isLocked) {
            // The isLocked check only decides whether to log; the actual waiting happens in
            // withLock.
            logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Waiting for previous purchase operation to complete before executing new request for sku '${request.SkuId}'" }
        }
        userPurchaseMutex.withLock {
            val result = handlePurchaseItemRequestImpl(request)
            return PurchaseItemResponse(result.value)
        }
    }

    private suspend fun monitorFullPurchaseUpdates() {
        while (true) {
            // Each received item is a full batch of updates from one delivery.
            val updateListWithAllUpdates = fullPurchaseUpdateChannel.receive()
            // Taken once per batch, so the sku check and the completion below both use the same
            // purchase.
            val userPurchase = userPurchaseInProgress
            if (userPurchase != null) {
                // Make sure the user initiated purchase is in the list.
                val userPurchaseFound = updateListWithAllUpdates.any {
                    it.purchase.sku == userPurchase.skuId
                }
                // If the awaited sku is missing, the request is resumed with USER_CANCELLED and
                // the field is cleared first, so a later update for that sku is treated as
                // spontaneous.
                if (!userPurchaseFound) {
                    userPurchaseInProgress = null
                    // Note: This may occur when the user cancels the purchase.
                    logIap(NiaLogLevel.VERBOSE) { "Received full purchase update but could not find the current user-initiated purchase in progress!   Assuming that the purchase was cancelled." }
                    userPurchase.completable.complete(PurchaseResult.USER_CANCELLED)
                }
            }
            for (purchaseUpdate in updateListWithAllUpdates) {
                // Every update in the batch is forwarded, even after a cancel is assumed, so
                // monitorPurchaseUpdates still records its order.
                purchaseUpdateChannel.send(purchaseUpdate)
            }
        }
    }

    private suspend fun monitorPurchaseUpdates() {
        while (true) {
            // Updates are handled one at a time, so the order checks below never overlap for two
            // updates.
            val purchaseUpdate = purchaseUpdateChannel.receive()
            val (billingResult, purchase) = purchaseUpdate
            logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Received new purchase update. Billing Result: ${billingResult.toDebugString()}, Purchase Sku: ${purchase.sku}, Purchase State: ${purchase.purchaseStateStr}" }

            // Note: It's possible to receive a duplicate purchase update event in the case of
            // pending purchases for both when the purchase is first detected and then again
            // when the purchase transitions to the purchased state.  We identify the unique
            // purchase based on the orderId to make sure we don't process the
            // same order multiple times.
            var orderInfo = orderHistory[purchase.orderId]
            // A known order is handled by its recorded state: HANDLED and PROCESSING are skipped,
            // an order at the retry limit is skipped, and FAILED or PENDING is processed again.
            if (orderInfo != null) {
                if (orderInfo.currentState == OrderState.HANDLED) {
                    logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Purchase update for sku '${purchase.sku}' (order ${purchase.orderId}) was already handled previously. Skipping" }
                    continue
                } else if (orderInfo.currentState == OrderState.PROCESSING) {
                    NiaAssert.fail("[PurchaseHandler] Purchase update for sku '${purchase.sku}' (order ${purchase.orderId}) is already in progress.  Skipping")
                    continue
                } else if (orderInfo.errorCount >= MAX_RETRY_ATTEMPTS) {
                    logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Purchase update for sku '${purchase.sku}' (order ${purchase.orderId}) has already been retried the maximum number of times (${MAX_RETRY_ATTEMPTS}).  Skipping" }
                    continue
                } else {
                    when (orderInfo.currentState) {
                        OrderState.FAILED -> {
                            logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Another purchase update for sku '${purchase.sku}' (order ${purchase.orderId}) which failed previously.  Trying again for attempt ${orderInfo.errorCount + 1} / ${MAX_RETRY_ATTEMPTS}" }
                            orderInfo.currentState = OrderState.PROCESSING
                        }
                        OrderState.PENDING -> {
                            logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Another purchase update for sku '${purchase.sku}' (order ${purchase.orderId}).  Processing it again" }
                            orderInfo.currentState = OrderState.PROCESSING
                        }
                        else -> {
                            // All four states are covered above, so this branch only guards
                            // against a new state being added without handling.
                            NiaAssert.fail("[PurchaseHandler] Unknown order state '${orderInfo.currentState}'")
                            continue
                        }
                    }
                }
            } else {
                // The entry is stored before processing, so a repeat of this order id during
                // processing would be seen as PROCESSING.
                orderInfo = OrderInfo(purchase.orderId, OrderState.PROCESSING)
                orderHistory[purchase.orderId] = orderInfo
                logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Received new purchase update for sku '${purchase.sku}' (order ${purchase.orderId}).  Processing it." }
            }

            // Process the purchase update.  Record the order state after processing.
            val state = handlePurchaseUpdate(billingResult, purchase)
            logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Purchase update for sku '${purchase.sku}' (order ${purchase.orderId}) completed with order state: ${state}" }

            // Processing must not leave the order in the PROCESSING state.
            NiaAssert.that(state != OrderState.PROCESSING)

            // Record the error count based on the result
            if (state == OrderState.FAILED) {
                // Only failures count toward MAX_RETRY_ATTEMPTS; a PENDING order can be
                // reprocessed any number of times.
                orderInfo.errorCount += 1
            }
            orderInfo.currentState = state
        }
    }

    /**
     * Each early return happens before userPurchaseInProgress is set, so only a flow that launched
     * with OK waits for a purchase update.
     */
    private suspend fun handlePurchaseItemRequestImpl(request: PurchaseItemRequest): PurchaseResult {
        logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Received purchase request for sku '${request.SkuId}'" }

        // A null client means no connection, which is reported as BILLING_UNAVAILABLE and not as
        // FAILURE.
        val billingClient = billingClientWrapper.lazyConnectBillingClient()
        if (billingClient == null) {
            logIap(NiaLogLevel.ERROR) { "[PurchaseHandler] Failed to connect to google billing service" }
            return PurchaseResult.BILLING_UNAVAILABLE
        }

        // Sku details are required to build the flow params; a failed lookup ends the request with
        // FAILURE.
        val skuDetails = skuInfoProvider.tryGetSkuDetails(
            billingClient,
            request.SkuId,
            request.IsSubscription
        )
        if (skuDetails == null) {
            logIap(NiaLogLevel.ERROR) { "[PurchaseHandler] Failed to look up sku details for given sku '${request.SkuId}'" }
            return PurchaseResult.FAILURE
        }

        logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Launching user purchase flow for sku '${request.SkuId}'..." }
        val startTimeMs = System.currentTimeMillis()
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .setObfuscatedAccountId(request.DeveloperPayload)
            .build()
        val result = showUserPurchasePopup(billingClient, flowParams)
        // Covers only the launch call, not the wait for the purchase update; 2500 ms is logged as
        // 2.5 seconds.
        val durationMs = System.currentTimeMillis() - startTimeMs
        logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] User purchase operation completed in ${durationMs / 1000.0} seconds for sku: ${request.SkuId}" }
        logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Received result from user purchase flow for sku '${request.SkuId}': ${result.toDebugString()}" }
        // USER_CANCELED at launch becomes USER_CANCELLED; any other non-OK code becomes FAILURE.
        if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            return PurchaseResult.USER_CANCELLED
        } else if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            return PurchaseResult.FAILURE
        }

        // Record the user purchase request (along with a completable) for future purchase updates
        val userPurchase = UserPurchaseInfo(request.SkuId)
        // Holds because the mutex admits one request at a time and every completer clears the
        // field before completing.
        NiaAssert.that(userPurchaseInProgress == null)
        userPurchaseInProgress = userPurchase

        // Suspend until the user purchase completes
        logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Now waiting for purchase update event for user purchase of sku '${request.SkuId}'" }
        // Suspends while still holding userPurchaseMutex until either loop completes the
        // completable.
        val purchaseResult = userPurchase.completable.await()

        // The purchase update handler will null this out
        NiaAssert.that(userPurchaseInProgress == null)

        return purchaseResult
    }

    /**
     * launchBillingFlow is posted to the main looper, and the caller suspends until the posted
     * block reports its result.
     */
    suspend fun showUserPurchasePopup(
        billingClient: BillingClient,
        flowParams: BillingFlowParams
    ): BillingResult {
        // Arrange to launch the billing flow from the UI thread
        val result = CompletableDeferred<BillingResult>()
        uiThreadHandler.post() {
            val billingResult = billingClient.launchBillingFlow(activity, flowParams)
            result.complete(billingResult)
        }
        return result.await()
    }

    /**
     * Order of checks: response code first, then a null purchase, then the purchase state, and
     * only a PURCHASED purchase is redeemed. For example, OK with PENDING state gives
     * PURCHASE_DEFERRED without redeeming.
     */
    internal suspend fun processUserPurchase(
        billingResult: BillingResult,
        purchase: Purchase?
    ): PurchaseResult {
        // Check for cancellation
        if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            return PurchaseResult.USER_CANCELLED
        } else if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return PurchaseResult.FAILURE
        } else if (purchase == null) {
            logIap(NiaLogLevel.ERROR) {
                "[PurchaseHandler] Received null purchase value and yet also received success response code"
            }
            return PurchaseResult.FAILURE
        }

        logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Purchase of sku '${purchase.sku}' returned with purchase state '${purchase.purchaseStateStr}'" }
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            return PurchaseResult.PURCHASE_DEFERRED
        } else if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return PurchaseResult.FAILURE
        }

        // Redeem and consume the purchase
        val purchaseWasRedeemed = redeemHandler.tryRedeemAndConsumePurchase(purchase)
        if (!purchaseWasRedeemed) {
            return PurchaseResult.FAILURE
        }

        return PurchaseResult.SUCCESS
    }

    /**
     * Completes the waiting request with the result, then turns that result into an order state
     * for monitorPurchaseUpdates.
     */
    private suspend fun handleUserPurchaseUpdate(
        purchaseInfo: UserPurchaseInfo,
        billingResult: BillingResult,
        purchase: Purchase?
    ): OrderState {
        logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Received billing result for user initiated purchase of sku '${purchaseInfo.skuId}': ${billingResult.toDebugString()}" }
        val purchaseResult = processUserPurchase(billingResult, purchase)

        // Complete the user's purchase operation with the result
        purchaseInfo.completable.complete(purchaseResult)

        // PURCHASE_DEFERRED maps to PENDING and FAILURE to FAILED; SUCCESS and USER_CANCELLED both
        // map to HANDLED, so those orders are not processed again.
        if (purchaseResult == PurchaseResult.PURCHASE_DEFERRED) {
            // We can't process the item until the purchase transitions to the purchased state.  At
            // that point, the purchase update callback will be called again and we will process the
            // event at that time.
            return OrderState.PENDING
        } else if (purchaseResult == PurchaseResult.FAILURE) {
            return OrderState.FAILED
        } else {
            return OrderState.HANDLED
        }
    }

    /**
     * Matching is by sku only, so any update for the awaited sku, whatever its order id, completes
     * the user's request.
     */
    private suspend fun handlePurchaseUpdate(
        billingResult: BillingResult,
        purchase: Purchase
    ): OrderState {
        val userPurchase = userPurchaseInProgress
        return if (userPurchase != null && userPurchase.skuId == purchase.sku) {
            // Null out the field handing off responsibility of the purchase to a local value
            userPurchaseInProgress = null

            // The field is cleared before completing, since completing resumes the waiting
            // purchase request, which expects no user purchase in progress.
            handleUserPurchaseUpdate(userPurchase, billingResult, purchase)
        } else {
            // Updates that arrive with no request waiting, or for another sku, are processed
            // without completing any request.
            handleSpontaneousPurchaseUpdate(billingResult, purchase)
        }
    }

    /**
     * Non-OK codes give FAILED (retryable), PENDING stays PENDING, any other non-PURCHASED state
     * is HANDLED so it is never retried, and a PURCHASED update is HANDLED or FAILED depending on
     * the redeem.
     */
    private suspend fun handleSpontaneousPurchaseUpdate(
        billingResult: BillingResult,
        purchase: Purchase
    ): OrderState {
        logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Received spontaneous purchase update for sku '${purchase.sku}'.  Billing Result: ${billingResult.toDebugString()}" }
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            logIap(NiaLogLevel.ERROR) {
                "[PurchaseHandler] Expected spontaneous purchase to have billing response code of OK but instead found: " +
                        "${billingResult.responseCodeStr}"
            }
            return OrderState.FAILED
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // The purchase stays pending until it transitions to the purchased state.
            logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Received PENDING status for purchase of sku '${purchase.sku}'.  Ignoring purchase update." }
            return OrderState.PENDING
        } else if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            logIap(NiaLogLevel.ERROR) { "[PurchaseHandler] Unexpected purchase state (${purchase.purchaseStateStr}) for spontaneous purchase of sku '${purchase.sku}'.  Ignoring purchase update." }
            return OrderState.HANDLED
        }

        // Handle the purchase
        val purchaseWasRedeemed = redeemHandler.tryRedeemAndConsumePurchase(purchase)
        if (purchaseWasRedeemed) {
            return OrderState.HANDLED
        } else {
            return OrderState.FAILED
        }
    }
}
