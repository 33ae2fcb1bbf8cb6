/*
 * Builds the Google Play purchase components once, wiring them together through one shared
 * ManagedProxy and two unbounded channels, then starts them and passes incoming messages on to the
 * proxy. All construction happens in the field initializers, so every part exists before start
 * runs.
 */
package com.sytenia.platform.iap.googleplay

import android.app.Activity
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaAssert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * The root of the GooglePlay IAP implementation.
 *
 * @param iapScope The IAP-specific [CoroutineScope] that all IAP-related coroutines run in.
 * @param managedCallback A [NativeMessageReceiver] for managed callbacks.
 * @param activity The current [android.app.Activity] that will be used to query/initiate purchases.
 */
class GooglePlayIapRoot(
    private val iapScope: CoroutineScope,
    private val managedCallback: NativeMessageReceiver,
    private val activity: Activity,
    ) {
    /** Was [start] called yet? */
    private var hasStarted = false

    /**
     * Shared only by BillingClientWrapper and PurchaseHandler; UNLIMITED capacity means a send
     * never suspends.
     */
    private val purchaseUpdateChannel = Channel<PurchaseUpdate>(Channel.UNLIMITED)
    /**
     * Carries whole lists of updates and is shared only by QueryPurchaseHandler and
     * PurchaseHandler.
     */
    private val fullPurchaseUpdateChannel = Channel<List<PurchaseUpdate>>(Channel.UNLIMITED)
    private val managedProxy = ManagedProxy(managedCallback)
    /**
     * Initializers run top to bottom, so each component must stay declared below every component
     * it receives.
     */
    private val billingClientWrapper =
        BillingClientWrapper(
            iapScope,
            managedProxy,
            activity,
            purchaseUpdateChannel,
        )
    private val skuInfoProvider =
        SkuInfoProvider(iapScope, billingClientWrapper, managedProxy)
    private val redeemHandler = RedeemHandler(billingClientWrapper, managedProxy)
    private val queryPurchaseHandler =
        QueryPurchaseHandler(
            billingClientWrapper,
            redeemHandler,
            iapScope,
            managedProxy,
            fullPurchaseUpdateChannel,
        )
    private val purchaseHandler =
        PurchaseHandler(
            iapScope,
            activity,
            billingClientWrapper,
            skuInfoProvider,
            redeemHandler,
            managedProxy,
            fullPurchaseUpdateChannel,
            purchaseUpdateChannel,
            queryPurchaseHandler,
        )

    /** Start the IAP family of systems. */
    fun start() {
        // The assert reports a second call, and the return below still makes that call a no-op if
        // the assert does not throw.
        NiaAssert.that(!hasStarted)
        IapLog.trace { "[GooglePlayIapRoot] start" }
        if (hasStarted) return
        hasStarted = true
        // The three components are started in this fixed order, each only once.
        queryPurchaseHandler.start()
        skuInfoProvider.start()
        purchaseHandler.start()
    }

    fun receiveMessage(
        messageModeStr: String,
        requestName: String,
        requestId: Int,
        jsonStr: String,
    ) {
        IapLog.trace { "[GooglePlayIapRoot] receiveMessage '$requestName'" }
        // Parsing and routing by requestName are left to the proxy; this method only logs the
        // name.
        managedProxy.receiveMessage(messageModeStr, requestName, requestId, jsonStr)
    }
}
