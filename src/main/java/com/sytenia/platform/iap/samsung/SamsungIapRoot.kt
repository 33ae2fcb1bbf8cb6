/*
 * Builds the Samsung in-app purchase components around one IapHelper and one ManagedProxy, and is
 * the entry point for messages from the managed side. The constructor only wires objects together,
 * and initialize, which may run once, starts StartHandler. receiveMessage traces the request name
 * and hands every message to the ManagedProxy that the handlers share.
 */
package com.sytenia.platform.iap.samsung

import android.app.Activity
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import kotlinx.coroutines.CoroutineScope

class SamsungIapRoot(
    private val iapScope: CoroutineScope,
    private val managedCallback: NativeMessageReceiver,
    private val activity: Activity
) {
    /**
     * initialize checks this flag, so a second call to it trips the NiaAssert check.
     */
    private var hasInitialized = false
    /**
     * Wraps managedCallback. The same instance is given to every handler and receives all
     * forwarded messages.
     */
    private val managedProxy: ManagedProxy
    private val iapHelper: IapHelper
    private val samsungApi: SamsungApi
    private val skuInfoProvider: SkuInfoProvider
    private val redeemHandler: RedeemHandler
    private val queryPurchaseHandler: QueryPurchaseHandler
    private val purchaseHandler: PurchaseHandler
    private val startHandler: StartHandler

    /**
     * The order matters because each handler takes the ones built before it. For example,
     * queryPurchaseHandler needs redeemHandler, and startHandler needs purchaseHandler.
     */
    init {
        this.managedProxy = ManagedProxy(managedCallback)
        // The single helper for this activity. Handlers use it through SamsungApi, and
        // StartHandler also receives it directly.
        this.iapHelper = IapHelper.getInstance(activity)
        this.samsungApi = SamsungApi(iapHelper)
        this.skuInfoProvider = SkuInfoProvider(
            iapScope,
            managedProxy,
            this.samsungApi
        )
        this.redeemHandler = RedeemHandler(managedProxy)
        this.queryPurchaseHandler = QueryPurchaseHandler(
            this.redeemHandler,
            iapScope,
            managedProxy,
            this.samsungApi
        )

        this.purchaseHandler = PurchaseHandler(
            iapScope,
            activity,
            this.skuInfoProvider,
            this.redeemHandler,
            managedProxy,
            this.queryPurchaseHandler,
            this.samsungApi
        )

        this.startHandler = StartHandler(
            this.managedProxy,
            iapScope,
            activity,
            this.iapHelper,
            this.queryPurchaseHandler,
            this.skuInfoProvider,
            this.purchaseHandler
        )
    }

    fun initialize() {
        NiaAssert.that(!hasInitialized)
        hasInitialized = true

        startHandler.initialize()
    }

    fun receiveMessage(
        messageModeStr: String,
        requestName: String,
        requestId: Int,
        jsonStr: String
    ) {
        val channelName = IapLog.channelName
        val level = NiaLogLevel.TRACE
        // Checking the level first skips building the message when trace is off. The handler is
        // read again with a null-safe call, so a null is tolerated.
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, "SamsungIapRoot.receiveMessage '${requestName}'")
        }
        // Every message is forwarded with its arguments unchanged, whether or not it was logged
        // above.
        managedProxy.receiveMessage(
            messageModeStr,
            requestName,
            requestId,
            jsonStr
        )
    }
}
