package com.sytenia.platform.iap.googleplay

import android.app.Activity
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaAssert
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The managed (Kotlin) point-of-entry for the IAP subsystem.
 *
 * This class should only create up to one instance of the [GooglePlayIapRoot], and should handle
 * dispatching messages/calling public methods on that object as well.
 */
class ManagedApi {
    /**
     * Set once by dispose and never cleared. Callers check it on their own thread before
     * launching.
     */
    private var is_disposed = false
    /**
     * Registering under the CoroutineExceptionHandler key lets coroutine machinery find this
     * handler for uncaught exceptions in launched coroutines.
     */
    private val coroutineExceptionHandler = ManagedApiExceptionHandler(CoroutineExceptionHandler)
    /**
     * Only read and written inside iapScope coroutines, which all run on one thread, so no
     * locking.
     */
    private var root: GooglePlayIapRoot? = null

    // Closed by dispose, which shuts down its thread.
    private val iapDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // We explicitly create our own scope in order to force all Kotlin work to be performed on a
    // single thread.
    private val iapScope =
        CoroutineScope(
            iapDispatcher +
                coroutineExceptionHandler
        )

    /**
     * Starts the ManagedApi. Once successfully called, subsequent calls are ignored.
     *
     * @param managedCallback The managed callback point-of-entry.
     * @param activity The [android.app.Activity] that is running the application.
     */
    fun start(managedCallback: NativeMessageReceiver, activity: Activity) {
        if (is_disposed) {
            NiaAssert.fail(
                "[ManagedApi] ManagedApi.start called after ManagedApi has been disposed"
            )
        }

        if (is_disposed) {
            return
        }

        // Delegate to the coroutine thread immediately.
        iapScope.launch {
            IapLog.trace { "[ManagedApi] Starting" }

            // The duplicate check runs on the scope thread, so concurrent start calls are
            // serialised here.
            if (root != null) {
                IapLog.error { "[ManagedApi] ManagedApi.start should only be called once" }
                return@launch
            }

            // The root shares iapScope, so dispose also cancels every coroutine it launches.
            val newRoot = GooglePlayIapRoot(iapScope, managedCallback, activity)
            root = newRoot
            newRoot.start()
        }
    }

    /**
     * Disposes the ManagedApi.
     *
     * This will cancel all coroutines running under this objects [iapScope] and shut down its
     * thread.
     */
    fun dispose() {
        if (is_disposed) {
            NiaAssert.fail("[ManagedApi] Attempted to dispose ManagedApi multiple times")
        }

        if (is_disposed) {
            return
        }

        // Set before cancelling so that later start or receiveMessage calls return early.
        is_disposed = true
        IapLog.verbose { "[ManagedApi] Force cancelling all kotlin coroutines..." }
        iapScope.cancel("Cancelled from ManagedApi.dispose")
        iapDispatcher.close()
    }

    /**
     * Receives a message.
     *
     * No-ops if this is called:
     * - before [start]
     * - after [dispose]
     */
    fun receiveMessage(
        messageModeStr: String,
        requestName: String,
        requestId: Int,
        jsonStr: String,
    ) {
        if (is_disposed) {
            NiaAssert.fail(
                "[ManagedApi] ManagedApi.receiveMessage called after ManagedApi has been disposed"
            )
        }

        if (is_disposed) {
            return
        }

        // Delegate to the coroutine thread immediately.
        iapScope.launch {
            // The executor runs tasks in submission order. A message submitted after start
            // therefore sees root already set.
            val rootPtr = root
            if (rootPtr == null) {
                IapLog.error {
                    "[ManagedApi] Received call to ManagedApi.receiveMessage before ManagedApi.start"
                }
                return@launch
            }

            rootPtr.receiveMessage(messageModeStr, requestName, requestId, jsonStr)
        }
    }
}
