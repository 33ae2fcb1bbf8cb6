/*
 * Registers three handlers for requests from the managed layer in the managedProxy's native
 * handler map, keyed by CgsRequestTypes constants. When a request arrives, its handler logs a
 * warning if JSON arguments were sent, since none are expected. It then calls the matching handle
 * method, serializes the result to JSON and sends it back through
 * managedCallback.ReceiveNativeMessage as a Response carrying the same request id. The asserts
 * require initialize to run only once per proxy. The contact handlers delegate to
 * PermissionRequestManager.
 */
package com.sytenia.platform.crossgamesocial

import android.Manifest
import android.app.Activity
import android.os.Build
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PermissionManager(private val activity: Activity, private val managedProxy: ManagedProxy) {

    /**
     * Initialize all native handlers
     */
    fun initialize() {
        // GetAndroidVersion request.
        NiaAssert.that(!managedProxy._nativeRequestHandlerMap.containsKey(CgsRequestTypes.GET_ANDROID_VERSION))
        // The assert above stops a second initialize call, or another component, from overwriting
        // this key; the proxy dispatches requests through this map entry.
        managedProxy._nativeRequestHandlerMap[CgsRequestTypes.GET_ANDROID_VERSION] = ManagedProxy.NativeRequestHandlerInfo(true, { requestId: Int, jsonStr: String ->
            if (!jsonStr.isBlank()) {
                // The request takes no arguments, so a non-blank payload is only logged and then
                // ignored; empty or whitespace-only strings pass silently.
                val channelName = NiaLog.defaultChannelName
                // Checking the handler and level first avoids building the interpolated message
                // when it would be discarded.
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.WARNING)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.WARNING, "Received json content for request without arguments.  Request 'GetAndroidVersion'.  Json: $jsonStr")
                }
            }
            // The reply is sent from inside the consumer, so it goes out whenever the handle
            // method calls back; here that happens synchronously.
            handleGetAndroidVersion { response ->

                val responseJson = Json.encodeToString(response)
                val channelName = NiaLog.defaultChannelName
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Sending native response to managed layer for request id '$requestId' with contents: $responseJson")
                }
                // Echoing requestId lets the managed side match this response to its pending call,
                // and the type constant identifies which handler answered.
                managedProxy.managedCallback.ReceiveNativeMessage(ManagedProxy.MessageModes.Response.toString(), CgsRequestTypes.GET_ANDROID_VERSION, requestId, responseJson)
            }
        })

        NiaAssert.that(!managedProxy._nativeRequestHandlerMap.containsKey(CgsRequestTypes.HAS_READ_CONTACT_PERMISSION))
        // The answer comes from a check with no dialog, so the response is sent before this lambda
        // returns.
        managedProxy._nativeRequestHandlerMap[CgsRequestTypes.HAS_READ_CONTACT_PERMISSION] = ManagedProxy.NativeRequestHandlerInfo(true, { requestId: Int, jsonStr: String ->
            if (!jsonStr.isBlank()) {
                val channelName = NiaLog.defaultChannelName
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.WARNING)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.WARNING, "Received json content for request without arguments.  Request 'HasReadContactPermission'.  Json: $jsonStr")
                }
            }
            handleHasReadContactPermission { response ->
                val responseJson = Json.encodeToString(response)
                val channelName = NiaLog.defaultChannelName
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Sending native response to managed layer for request id '$requestId' with contents: $responseJson")
                }
                managedProxy.managedCallback.ReceiveNativeMessage(ManagedProxy.MessageModes.Response.toString(), CgsRequestTypes.HAS_READ_CONTACT_PERMISSION, requestId, responseJson)
            }
        })

        NiaAssert.that(!managedProxy._nativeRequestHandlerMap.containsKey(CgsRequestTypes.REQUEST_READ_CONTACT_PERMISSION))
        // This response can be sent long after the lambda returns, once the user answers the
        // system dialog and handleRequestPermissionsResult runs the stored consumer. It is sent at
        // once if the permission is already held, below API 23, or when a request is already
        // pending, in which case it carries false.
        managedProxy._nativeRequestHandlerMap[CgsRequestTypes.REQUEST_READ_CONTACT_PERMISSION] = ManagedProxy.NativeRequestHandlerInfo(true, { requestId: Int, jsonStr: String ->
            if (!jsonStr.isBlank()) {
                val channelName = NiaLog.defaultChannelName
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.WARNING)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.WARNING, "Received json content for request without arguments.  Request 'RequestReadContactPermission'.  Json: $jsonStr")
                }
            }
            handleRequestReadContactPermission { response ->
                val responseJson = Json.encodeToString(response)
                val channelName = NiaLog.defaultChannelName
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Sending native response to managed layer for request id '$requestId' with contents: $responseJson")
                }
                managedProxy.managedCallback.ReceiveNativeMessage(ManagedProxy.MessageModes.Response.toString(), CgsRequestTypes.REQUEST_READ_CONTACT_PERMISSION, requestId, responseJson)
            }
        })
    }

    /**
     * Retrieves the Android SDK version.
     */
    fun handleGetAndroidVersion(consumer: (AndroidVersionResponse) -> Unit) {
        // SDK_INT is the platform API level, for example 23 on Android 6.0.
        consumer(AndroidVersionResponse(Build.VERSION.SDK_INT))
    }

    fun handleHasReadContactPermission(consumer: (PermissionGrantedResponse) -> Unit) {
        // Reports the current grant state without prompting; below API 23 it is always true.
        val hasPermission = PermissionRequestManager.hasPermission(activity, Manifest.permission.READ_CONTACTS)
        consumer(PermissionGrantedResponse(hasPermission))
    }

    fun handleRequestReadContactPermission(consumer: (PermissionGrantedResponse) -> Unit) {
        // Depending on state, the lambda runs either immediately or later from the pending-request
        // map.
        PermissionRequestManager.requestPermission(activity, Manifest.permission.READ_CONTACTS) { granted ->
            consumer(PermissionGrantedResponse(granted))
        }
    }

}
