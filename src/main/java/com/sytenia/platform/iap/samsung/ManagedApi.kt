package com.sytenia.platform.iap.samsung

import android.app.Activity

import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaAssert

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/*
 * Call hierarchy:
 * Call ManagedApi.start() --> Create new SamsungIapRoot
 *   |___call SamsungIapRoot.initialize()
 * Call ManagedApi.receiveMessage()
 *   |___Call SamsungIapRoot.receiveMessage()
 */

class ManagedApi {
    /**
     * Only read and written inside iapScope coroutines. Those all run on the single executor
     * thread, so they need no locking.
     */
    private var root: SamsungIapRoot? = null

    // Whether this ManagedApi has been disposed and these objects should not be used anymore.
    private var isDisposed = false

    /**
     * Registered under the CoroutineExceptionHandler key so that coroutines launched in iapScope
     * route uncaught exceptions here.
     */
    private val coroutineExceptionHandler = ManagedApiExceptionHandler(CoroutineExceptionHandler)

    // Closed by dispose, which shuts down its thread.
    private val iapDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // Coroutine scope to use for IAP related work.
    private val iapScope = CoroutineScope(iapDispatcher) + coroutineExceptionHandler

    /*
     * Starts the InAppPurchases Managed API.
     *
     * @param managedCallback the callback handed to the SamsungIapRoot.
     * @param activity the activity handed to the SamsungIapRoot.
     */
    fun start(managedCallback: NativeMessageReceiver, activity: Activity) {
        // Returns even if the assertion does not throw, so nothing is launched after disposal.
        if (isDisposed) {
            NiaAssert.fail("ManagedApi.start called after ManagedApi has been disposed")
        }
        if (isDisposed) return

        // The duplicate-start check runs on the IAP thread. A second start therefore only logs,
        // and its callback and activity are ignored.
        iapScope.launch {
            IapLog.trace { "ManagedApi.start" }

            if (null != root) {
                IapLog.error { "ManagedApi.start should only be called once" }
                return@launch
            }

            // Assigned before initialize() runs, so a receiveMessage queued behind this start sees
            // a non-null root.
            root = SamsungIapRoot(iapScope, managedCallback, activity)

            root!!.initialize()
        }
    }

    // Shuts down the ManagedApi, cancelling its coroutines and shutting down its thread. Any future
    // calls to this ManagedApi will fail.
    fun dispose() {
        if (isDisposed) {
            NiaAssert.fail("Attempted to dispose ManagedApi multiple times")
        }
        // A second dispose returns here, so cancel is only called once.
        if (isDisposed) return
        isDisposed = true
        IapLog.verbose { "Force cancelling all kotlin coroutines..." }
        // Running coroutines are cancelled, and later start or receiveMessage calls return early.
        iapScope.cancel("Cancelled from ManagedApi.dispose")
        iapDispatcher.close()
    }

    /**
     * Sends messages to the InAppPurchases Managed API
     *
     * @param messageModeStr message mode
     * @param requestName name of request that Managed wants processed
     * @param requestId the ID of this message
     * @param jsonStr message body
     * ----Call ManagedApi.receiveMessage() initiates SamsungIapRoot.receiveMessage
     */
    fun receiveMessage(
            messageModeStr: String,
            requestName: String,
            requestId: Int,
            jsonStr: String
    ) {
        if (isDisposed) {
            NiaAssert.fail("ManagedApi.receiveMessage called after ManagedApi has been disposed")
        }
        if (isDisposed) return
        // Messages run one at a time, in launch order, on the IAP thread.
        iapScope.launch {
            if (root != null) {
                root!!.receiveMessage(messageModeStr, requestName, requestId, jsonStr)
            } else {
                // A message that arrives before start is dropped after logging, not queued.
                IapLog.error {
                    "Received call to ManagedApi.receiveMessage before ManagedApi.start"
                }
            }
        }
    }
}
