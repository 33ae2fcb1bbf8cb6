/*
 * Wraps a Google Play BillingClient so callers get a connected client on demand and receive
 * purchase results over a channel. The constructor builds the client with a listener that turns
 * each purchase in an update into its own PurchaseUpdate, sent from a coroutine in iapScope.
 * lazyConnectBillingClient returns the client at once when it is ready. Otherwise it starts a
 * single connection job, or joins one already running, that suspends in executeStartConnection
 * until setup finishes and then clears the shared job field. Callers then re-check readiness, so a
 * failed connection yields null rather than an exception.
 */
package com.sytenia.platform.iap.googleplay

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

class BillingClientWrapper(private val iapScope: CoroutineScope, private val managedProxy: ManagedProxy, private val activity: Activity, purchaseUpdateChannel: SendChannel<PurchaseUpdate>) {

    private val purchaseUpdateChannel: SendChannel<PurchaseUpdate>
    private var hasInitialized: Boolean = false
    private val billingClient: BillingClient
    /**
     * Shared in-flight connection job, so concurrent callers of lazyConnectBillingClient wait on
     * one attempt; set when a job is launched and reset to null by that job after
     * executeStartConnection returns.
     */
    internal var startConnectJobInProgress: Job? = null

    init {
        this.purchaseUpdateChannel = purchaseUpdateChannel

        val builder = BillingClient.newBuilder(activity.applicationContext)

    // The billing library calls this with the outcome of each purchase flow; it is forwarded to
    // onPurchasesUpdated.
    builder.setListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
        onPurchasesUpdated(billingResult, purchases)
        }

    builder.enablePendingPurchases()

    billingClient = builder.build()
    }

    /**
     * Launched in iapScope because channel send is a suspending call and the listener is not a
     * coroutine. Every purchase in the list is paired with the same billingResult, so an update
     * holding two purchases sends two PurchaseUpdate items in list order.
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A null purchases list is handled the same way as an empty one
        iapScope.launch() {
            if (purchases == null || purchases.isEmpty()) {
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(IapLog.channelName, NiaLogLevel.VERBOSE)) {
                    NiaLog._logHandler?.log(IapLog.channelName, NiaLogLevel.VERBOSE,
                        "[PurchaseHandler] Received null/empty purchase update with billing result: ${billingResult.toDebugString()}.  This is expected for user cancellations")
                }
                return@launch
            }
            for (purchase in purchases) {
                // send suspends while the channel has no room, so updates wait here instead of
                // being dropped.
                purchaseUpdateChannel.send(PurchaseUpdate(billingResult,purchase))
            }
        }
    }

    /**
     * Only checks isReady and never attempts a connection; null means the client is not connected
     * right now.
     */
    @VisibleForTesting suspend fun _tryGetConnectedBillingClient(): BillingClient? {
        if (billingClient.isReady) {
            return billingClient
        }
        return null
    }

    /**
     * Establishes a connection to the Billing Client or returns an existing connection if available.
     * If a connection is already established, the existing BillingClient is returned.  If a connection
     * is not yet established, the method attempts to connect to the Billing Client and returns the
     * connected BillingClient.  If the connection attempt fails, the method returns null.
     *
     * @return A connected BillingClient or null if a connection cannot be established.
     */
    suspend fun lazyConnectBillingClient(): BillingClient? {
        _tryGetConnectedBillingClient()?.let {
            return it
        }

        val existingJob = startConnectJobInProgress
        // A caller arriving while a job is stored reuses it instead of calling startConnection
        // again.
        val connectJob = existingJob ?: run {
            // The body expects startConnectJobInProgress to have been assigned below before it
            // starts running, which the assert checks.
            val job = iapScope.launch {
                NiaAssert.that(startConnectJobInProgress != null)
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(IapLog.channelName, NiaLogLevel.VERBOSE)) {
                    NiaLog._logHandler?.log(IapLog.channelName, NiaLogLevel.VERBOSE, "[BillingClientWrapper] Connecting google play billing client...")
                }

                val startTimestampMillis = System.currentTimeMillis()

                // The Boolean result is ignored; success is judged afterwards by checking isReady.
                executeStartConnection()

                // Elapsed time is logged in seconds, e.g. 1500 ms is shown as 1.5.
                val elapsedMillis = System.currentTimeMillis() - startTimestampMillis
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(IapLog.channelName, NiaLogLevel.VERBOSE)) {
                    NiaLog._logHandler?.log(IapLog.channelName, NiaLogLevel.VERBOSE, "[BillingClientWrapper] start connection operation completed in ${(elapsedMillis / 1000.0)} seconds")
                }

                NiaAssert.that(startConnectJobInProgress != null)
                // Clearing the field lets the next call after a failure or disconnect launch a
                // fresh attempt.
                startConnectJobInProgress = null
            }
            startConnectJobInProgress = job
            job
        }

        // Only logs; joining the shared job below is the same as joining a newly launched one.
        if (existingJob != null) {
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(IapLog.channelName, NiaLogLevel.VERBOSE)) {
                NiaLog._logHandler?.log(IapLog.channelName, NiaLogLevel.VERBOSE, "[BillingClientWrapper] Billing client requested while startConnection request already in progress.  Waiting for existing job to complete...")
            }
        }

        connectJob.join()

        // Readiness is checked again because the job finishes even when setup fails, in which case
        // this returns null.
        return _tryGetConnectedBillingClient()
    }

    /**
     * Turns the callback-based startConnection into a suspending call through a
     * CompletableDeferred that yields true only for response code OK.
     */
    internal suspend fun executeStartConnection(): Boolean  {
        val deferred = CompletableDeferred<Boolean>()

        // Billing connection failures are not retried.
        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val success = billingResult.responseCode == BillingClient.BillingResponseCode.OK

                // the logging job is launched but not awaited before completing the deferred
                iapScope.launch {
                    if (success) {
                        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(IapLog.channelName, NiaLogLevel.VERBOSE)) {
                            NiaLog._logHandler?.log(IapLog.channelName, NiaLogLevel.VERBOSE, "[BillingClientWrapper] Billing client successfully connected")
                        }
                    } else {
                        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(IapLog.channelName, NiaLogLevel.WARNING)) {
                            NiaLog._logHandler?.log(IapLog.channelName, NiaLogLevel.WARNING, "[BillingClientWrapper] Failed to connect to billing service!  Details: ${billingResult.toDebugString()}")
                        }
                    }
                }

                // no startConnection retry is made here
                deferred.complete(success)
            }

            override fun onBillingServiceDisconnected() {
                // only log here; reconnection happens lazily the next time the client is requested
                iapScope.launch {
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(IapLog.channelName, NiaLogLevel.WARNING)) {
                        NiaLog._logHandler?.log(IapLog.channelName, NiaLogLevel.WARNING, "[BillingClientWrapper] BillingStateListener disconnected!  Will lazily attempt to reconnect next time it is needed")
                    }
                }
            }

        })
        // Suspends until onBillingSetupFinished completes the deferred; a disconnect callback does
        // not complete it.
        return deferred.await()
    }
}
