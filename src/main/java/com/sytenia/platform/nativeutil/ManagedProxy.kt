/*
 * Bridges JSON messages between this native layer and a managed layer over a single string-based
 * channel. Outgoing requests go through managedCallback.ReceiveNativeMessage with a mode name, a
 * request name, a numeric request ID and a JSON payload. Two-way sends store a response callback
 * under that ID in _managedResponseHandlerMap. Incoming traffic enters through receiveMessage,
 * which routes requests by name to adapters in _nativeRequestHandlerMap and routes responses by ID
 * to the stored callbacks, removing each one as it fires. The register methods turn typed,
 * callback-based or suspending handlers into one (Int, String) adapter that decodes the payload
 * and, for two-way requests, sends the encoded result back as a Response with the same name and
 * ID.
 */
package com.sytenia.platform.nativeutil

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ManagedProxy(val managedCallback: NativeMessageReceiver) {
    /**
     * Holds what receiveNativeRequest needs to dispatch a request: whether the registration was
     * two-way, and the adapter that takes the request ID and the raw JSON payload.
     */
    data class NativeRequestHandlerInfo(
        val expectsResponse: Boolean,
        val handler: (Int, String) -> Unit
    )

    /**
     * Shared ID source for every outgoing request, one-way and two-way alike. It starts at 0 and
     * is pre-incremented, so the first send gets ID 1 and the second gets ID 2. It wraps negative
     * after Int.MAX_VALUE. These fields cannot be private, because the public inline senders and
     * registrars below read them directly.
     */
    var _requestCount: Int = 0
    /**
     * Keyed by request name. The register methods assert that a name is absent before adding it,
     * so a name must be unregistered before it can be registered again.
     */
    var _nativeRequestHandlerMap: MutableMap<String, NativeRequestHandlerInfo> =
        mutableMapOf<String, NativeRequestHandlerInfo>()
    /**
     * Keyed by request ID. Entries are added by the two-way senders and removed on the first
     * matching response, so a second response with the same ID finds nothing and is logged as
     * unhandled.
     */
    var _managedResponseHandlerMap: MutableMap<Int, (String) -> Unit> =
        mutableMapOf<Int, (String) -> Unit>()

    /**
     * The constant names are the wire values: senders pass toString(), which is the name because
     * it is not overridden here, and receiveMessage parses them back with tryValueOf.
     */
    enum class MessageModes {
        OneWayRequest,
        TwoWayRequest,
        Response;

        companion object {
            /**
             * Matches by exact, case-sensitive name and returns null for an unknown or null string
             * instead of throwing like valueOf, so receiveMessage can log and drop a bad mode.
             */
            infix fun tryValueOf(strValue: String?): MessageModes? {
                for (mode in MessageModes.values()) {
                    if (mode.name == strValue) {
                        return mode
                    }
                }
                return null
            }
        }
    }

    /**
     * Decodes as T? so that a JSON literal null yields null rather than an error. Any decoding
     * exception is logged at ERROR with the offending JSON and also becomes null, which is why
     * every caller either skips its handler on null or passes null on.
     */
    inline fun <reified T> tryDecodeJson(json: String): T? {
        return try {
            Json.decodeFromString<T?>(json)
        } catch (e: Exception) {
            val channelName = NiaLog.defaultChannelName
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Failed to decode given json.  Details: " + e + "\nGiven json:\n" + json)
            }
            null
        }
    }

    /**
     * Fire-and-forget: nothing is stored for the ID, so any reply that arrives with this ID is
     * logged as unhandled.
     */
    inline fun <reified T> sendOneWayManagedRequest(requestName: String, args: T) {
        // Encoding runs before the ID is taken, so a serialization exception reaches the caller
        // without consuming a request ID.
        val paramsJson = Json.encodeToString(args)

        val requestId: Int = ++_requestCount
        val channelName = NiaLog.defaultChannelName
        // The level check keeps the message string from being built when no log handler is set or
        // TRACE is disabled. The same pattern is used for every log call in this class.
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Sending one way native request to managed layer with request name '" + requestName + "' and request ID '" + requestId + "' and contents: " + paramsJson)
        }
        managedCallback.ReceiveNativeMessage(MessageModes.OneWayRequest.toString(), requestName, requestId, paramsJson)
    }

    /**
     * Callback form with no arguments. The managed side receives an empty string as contents, and
     * responseHandler runs only if the reply decodes to a non-null TResponse.
     */
    inline fun <reified TResponse> sendTwoWayManagedRequest(
        requestName: String,
        noinline responseHandler: (TResponse) -> Unit
    ) {
        val requestId: Int = ++_requestCount
        // Stored before the message is sent, so a reply delivered synchronously from inside
        // ReceiveNativeMessage still finds its handler. If decoding fails, the entry is removed
        // without calling responseHandler.
        _managedResponseHandlerMap[requestId] = { responseJson ->
            tryDecodeJson<TResponse>(responseJson)?.let { responseHandler(it) }
        }

        val channelName = NiaLog.defaultChannelName
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Sending two way native request to managed layer with request name '" + requestName + "' and request ID '" + requestId + "' and empty contents")
        }
        managedCallback.ReceiveNativeMessage(
            MessageModes.TwoWayRequest.toString(),
            requestName,
            requestId,
            ""
        )
    }

    /**
     * Same as the argument-free callback form, but args are serialized to JSON and sent as the
     * payload.
     */
    inline fun <reified TRequest, reified TResponse> sendTwoWayManagedRequest(
        requestName: String,
        args: TRequest,
        noinline responseHandler: (TResponse) -> Unit
    ) {
        // Encoding runs before the ID and the map entry are created, so a serialization failure
        // leaves no handler waiting for a reply that will never come.
        val paramsJson = Json.encodeToString(args)

        val requestId: Int = ++_requestCount
        _managedResponseHandlerMap[requestId] = { responseJson ->
            tryDecodeJson<TResponse>(responseJson)?.let { responseHandler(it) }
        }

        val channelName = NiaLog.defaultChannelName
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Sending two way native request to managed layer with request name '" + requestName + "' and request ID '" + requestId + "' and contents: " + paramsJson)
        }
        managedCallback.ReceiveNativeMessage(
            MessageModes.TwoWayRequest.toString(),
            requestName,
            requestId,
            paramsJson
        )
    }

    /**
     * Asserts through NiaAssert when the name was never registered. Removing a name lets it be
     * registered again.
     */
    fun unregisterNativeRequestHandler(requestName: String) {
        if (_nativeRequestHandlerMap.remove(requestName) == null) {
            NiaAssert.fail("Attempted to unregister handler for request that doesn't exist: '" + requestName + "'")
        }
    }

    /**
     * The request ID and the payload are ignored, so any contents sent for this name are accepted
     * and dropped.
     */
    fun registerOneWayNativeRequestHandler(requestName: String, requestHandler: () -> Unit) {
        NiaAssert.that(!_nativeRequestHandlerMap.containsKey(requestName))
        val adapterHandler: (Int, String) -> Unit = { _, _ ->
            requestHandler()
        }
        _nativeRequestHandlerMap[requestName] = NativeRequestHandlerInfo(false, adapterHandler)
    }

    /**
     * The adapter decodes the payload as T and calls requestHandler only for a non-null result. A
     * malformed payload is logged by tryDecodeJson and otherwise ignored.
     */
    inline fun <reified T> registerOneWayNativeRequestHandler(
        requestName: String,
        noinline requestHandler: (T) -> Unit
    ) {
        NiaAssert.that(!_nativeRequestHandlerMap.containsKey(requestName))
        val adapterHandler: (Int, String) -> Unit = { requestId, requestJson ->
            tryDecodeJson<T>(requestJson)?.let { requestHandler(it) }
        }

        _nativeRequestHandlerMap[requestName] = NativeRequestHandlerInfo(false, adapterHandler)
    }

    /**
     * requestHandler receives a responder instead of returning a value, so it may answer later or
     * from another callback. It is crossinline because it is called inside the stored adapter
     * lambda. The incoming payload is ignored.
     */
    inline fun <reified TResponse> registerTwoWayNativeRequestHandler(
        requestName: String,
        crossinline requestHandler: ((TResponse) -> Unit) -> Unit
    ) {
        NiaAssert.that(!_nativeRequestHandlerMap.containsKey(requestName))
        // The responder captures requestId, so each call sends a Response tagged with the ID of
        // the request it answers. Calling it twice sends two responses with that ID.
        val adapterHandler: (Int, String) -> Unit = { requestId, requestJson ->
            requestHandler(handler@{ response ->
                val responseJson: String
                try {
                    responseJson = Json.encodeToString(response)
                } catch (e: Exception) {
                    val channelName = NiaLog.defaultChannelName
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                        NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Failed to encode given response for request '" + requestName + "'.  Details: " + e)
                    }
                    // If encoding fails, the managed side gets no reply for this request ID.
                    return@handler
                }

                // requestName is echoed back, but receiveManagedResponse matches only on the ID on
                // the receiving side of this class.
                managedCallback.ReceiveNativeMessage(
                    MessageModes.Response.toString(),
                    requestName,
                    requestId,
                    responseJson
                )
            })
        }
        _nativeRequestHandlerMap[requestName] = NativeRequestHandlerInfo(true, adapterHandler)
    }

    /**
     * Combines typed request decoding with a responder callback. A payload that fails to decode
     * means requestHandler is never called, so no response is sent.
     */
    inline fun <reified TRequest, reified TResponse> registerTwoWayNativeRequestHandler(
        requestName: String,
        crossinline requestHandler: (TRequest, (TResponse) -> Unit) -> Unit
    ) {
        NiaAssert.that(!_nativeRequestHandlerMap.containsKey(requestName))
        val adapterHandler: (Int, String) -> Unit = { requestId, requestJson ->
            tryDecodeJson<TRequest>(requestJson)?.let { params ->
                requestHandler(params, handler@{ response ->
                    val responseJson: String
                    try {
                        responseJson = Json.encodeToString(response)
                    } catch (e: Exception) {
                        val channelName = NiaLog.defaultChannelName
                        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                            NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Failed to encode given response for request '" + requestName + "'.  Details: " + e)
                        }
                        return@handler
                    }

                    managedCallback.ReceiveNativeMessage(
                        MessageModes.Response.toString(),
                        requestName,
                        requestId,
                        responseJson
                    )
                })
            }
        }
        _nativeRequestHandlerMap[requestName] = NativeRequestHandlerInfo(true, adapterHandler)
    }

    /**
     * Each stored callback runs at most once, because remove both looks it up and discards it. An
     * ID with no entry, such as a one-way send's ID or a repeated reply, is logged at ERROR and
     * dropped.
     */
    private fun receiveManagedResponse(requestName: String, requestId: Int, jsonStr: String) {
        val channelName = NiaLog.defaultChannelName
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Received response for request ID '" + requestId + "' (request name '" + requestName + "') with contents: " + jsonStr)
        }
        val handler = _managedResponseHandlerMap.remove(requestId)
        if (handler == null) {
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Received unhandled response for request ID '" + requestId + "' with contents: " + jsonStr)
            }
            return
        }
        handler(jsonStr)
    }

    /**
     * expectsResponse comes from the incoming mode, and the registration's own flag is compared
     * against it.
     */
    private fun receiveNativeRequest(
        requestName: String,
        requestId: Int,
        jsonStr: String,
        expectsResponse: Boolean
    ) {
        val channelName = NiaLog.defaultChannelName
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Received native request with request name '" + requestName + "', request id '" + requestId + "', expectsResponse '" + expectsResponse + "' and contents: " + jsonStr)
        }

        // Lookup is by name only. The request ID is not checked against anything here and is just
        // passed through to the adapter.
        val handlerInfo = _nativeRequestHandlerMap[requestName]
        if (handlerInfo == null) {
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Received native request with type '" + requestName + "' but handler has not been registered.")
            }
            return
        }

        // A mode mismatch is only logged. Execution continues, so the registered adapter still
        // runs below.
        if (handlerInfo.expectsResponse != expectsResponse) {
            if (expectsResponse) {
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Received two way native request but only found one way native request registered (type '" + requestName + "')")
                }
            } else {
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Received one way native request but only found two way native request registered (type '" + requestName + "')")
                }
            }
        }

        // For a two-way registration, the adapter is what sends the Response. This method sends
        // nothing back itself.
        handlerInfo.handler(requestId, jsonStr)
    }

    /**
     * Single entry point for messages from the managed layer. TwoWayRequest and OneWayRequest
     * differ only in the expectsResponse flag passed down, while Response goes to the ID-keyed
     * callback table.
     */
    fun receiveMessage(
        messageModeStr: String,
        requestName: String,
        requestId: Int,
        jsonStr: String
    ) {
        // For example, "TwoWayRequest" maps to MessageModes.TwoWayRequest, while "twowayrequest"
        // maps to null and is rejected.
        val messageMode = MessageModes tryValueOf messageModeStr
        if (messageMode == null) {
            val channelName = NiaLog.defaultChannelName
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Failed to parse given message mode '" + messageModeStr + "'")
            }
            return
        }

        // The when is exhaustive over all three modes, so adding a constant requires a new branch
        // here.
        when (messageMode) {
            MessageModes.OneWayRequest -> receiveNativeRequest(
                requestName,
                requestId,
                jsonStr,
                false
            )

            MessageModes.TwoWayRequest -> receiveNativeRequest(
                requestName,
                requestId,
                jsonStr,
                true
            )

            MessageModes.Response -> receiveManagedResponse(requestName, requestId, jsonStr)
        }
    }

    /**
     * Suspending variant without arguments. It has no duplicate check of its own and relies on the
     * no-argument overload it calls to assert that the name is free.
     */
    fun registerOneWayNativeRequestHandler(
        requestName: String,
        coroutineScope: CoroutineScope,
        requestHandler: suspend () -> Unit
    ) {
        // launch returns at once, so dispatch does not wait for requestHandler. Failures inside it
        // are handled by coroutineScope, not by this class.
        val adapterHandler: () -> Unit = {
            coroutineScope.launch { requestHandler() }
        }
        // A () -> Unit argument resolves to the non-generic overload, which discards the request
        // ID and payload.
        registerOneWayNativeRequestHandler(
            requestName,
            adapterHandler
        )
    }

    /**
     * Suspending two-way variant. The adapter returns as soon as the coroutine is launched, and
     * the Response is sent later from inside that coroutine.
     */
    inline fun <reified TResponse> registerTwoWayNativeRequestHandler(
        requestName: String,
        coroutineScope: CoroutineScope,
        crossinline requestHandler: suspend () -> TResponse
    ) {
        NiaAssert.that(!_nativeRequestHandlerMap.containsKey(requestName))

        val adapterHandler: (Int, String) -> Unit = { requestId, requestJson ->
            coroutineScope.launch {
                // If requestHandler throws, the coroutine ends before the response is encoded, so
                // no Response is sent for this ID.
                val response = requestHandler()
                val responseJson: String
                try {
                    responseJson = Json.encodeToString(response)
                } catch (e: Exception) {
                    val channelName = NiaLog.defaultChannelName
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                        NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Failed to encode given response for request '" + requestName + "'.  Details: " + e)
                    }
                    return@launch
                }

                managedCallback.ReceiveNativeMessage(
                    MessageModes.Response.toString(),
                    requestName,
                    requestId,
                    responseJson
                )
            }
        }
        _nativeRequestHandlerMap[requestName] = NativeRequestHandlerInfo(true, adapterHandler)
    }

    /**
     * Decoding happens before the coroutine is launched. A payload that fails to decode never
     * starts a coroutine, and no Response is sent.
     */
    inline fun <reified TRequest, reified TResponse> registerTwoWayNativeRequestHandler(
        requestName: String,
        coroutineScope: CoroutineScope,
        crossinline requestHandler: suspend (TRequest) -> TResponse
    ) {
        NiaAssert.that(!_nativeRequestHandlerMap.containsKey(requestName))

        val adapterHandler: (Int, String) -> Unit = { requestId, requestJson ->
            tryDecodeJson<TRequest>(requestJson)?.let { params ->
                coroutineScope.launch {
                    val response = requestHandler(params)
                    val responseJson: String
                    try {
                        responseJson = Json.encodeToString(response)
                    } catch (e: Exception) {
                        val channelName = NiaLog.defaultChannelName
                        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                            NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Failed to encode given response for request '" + requestName + "'.  Details: " + e)
                        }
                        return@launch
                    }

                    managedCallback.ReceiveNativeMessage(
                        MessageModes.Response.toString(),
                        requestName,
                        requestId,
                        responseJson
                    )
                }
            }
        }
        _nativeRequestHandlerMap[requestName] = NativeRequestHandlerInfo(true, adapterHandler)
    }

    /**
     * Typed suspending one-way variant. The payload is decoded synchronously and then handed to a
     * launched coroutine, and nothing is sent back.
     */
    inline fun <reified TRequest> registerOneWayNativeRequestHandler(
        requestName: String,
        coroutineScope: CoroutineScope,
        crossinline requestHandler: suspend (TRequest) -> Unit
    ) {
        NiaAssert.that(!_nativeRequestHandlerMap.containsKey(requestName))

        val adapterHandler: (Int, String) -> Unit = { requestId, requestJson ->
            tryDecodeJson<TRequest>(requestJson)?.let { params ->
                coroutineScope.launch { requestHandler(params) }
            }
        }
        _nativeRequestHandlerMap[requestName] = NativeRequestHandlerInfo(false, adapterHandler)
    }

    /**
     * Suspends the caller until the managed layer replies with the ID assigned here, and sends an
     * empty string as contents.
     */
    suspend inline fun <reified TResponse> sendTwoWayManagedRequest(requestName: String): TResponse {
        // The continuation is resumed only from the response handler stored below. If the response
        // JSON is null or fails to decode, the caller is resumed with null, which only a nullable
        // TResponse can take.
        return suspendCoroutine { continuation ->
            val requestId: Int = ++_requestCount
            // A reply for this ID resumes the continuation once, because receiveManagedResponse
            // removes the entry first. Without a reply, the caller stays suspended.
            _managedResponseHandlerMap[requestId] = { responseJson ->
                continuation.resume(tryDecodeJson<TResponse>(responseJson) as TResponse)
            }

            val channelName = NiaLog.defaultChannelName
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
                NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Sending two way native request to managed layer with request name '" + requestName + "' and request ID '" + requestId + "' and empty contents")
            }
            managedCallback.ReceiveNativeMessage(
                MessageModes.TwoWayRequest.toString(),
                requestName,
                requestId,
                ""
            )
        }
    }

    /**
     * Suspending form with a payload: args are encoded inside the suspendCoroutine block, then the
     * callback is stored and the request is sent, in that order.
     */
    suspend inline fun <reified TRequest, reified TResponse> sendTwoWayManagedRequest(
        requestName: String,
        args: TRequest
    ): TResponse {
        return suspendCoroutine { continuation ->
            val paramsJson = Json.encodeToString(args)

            val requestId: Int = ++_requestCount
            // The cast to TResponse is unchecked at runtime for a generic type, so a decode
            // failure passes null through. This is the same path the no-argument suspending form
            // describes.
            _managedResponseHandlerMap[requestId] = { responseJson ->
                continuation.resume(tryDecodeJson<TResponse>(responseJson) as TResponse)
            }

            val channelName = NiaLog.defaultChannelName
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
                NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, "Sending two way native request to managed layer with request name '" + requestName + "' and request ID '" + requestId + "' and contents: " + paramsJson)
            }
            managedCallback.ReceiveNativeMessage(
                MessageModes.TwoWayRequest.toString(),
                requestName,
                requestId,
                paramsJson
            )
        }
    }

}
