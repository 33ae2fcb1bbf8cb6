/*
 * Bridges purchase requests from the managed layer to PurchaseHandler: invoke decodes a JSON body
 * into a PurchaseItemRequest and runs the handler in a coroutine on the given scope. The handler's
 * response is JSON-encoded and sent through proxy.managedCallback as a Response message tagged
 * with the same requestName and id, letting the managed side match it to its request.
 */
package com.sytenia.platform.iap.googleplay

import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class PurchaseRequestLambda(
    private val proxy: ManagedProxy,
    private val requestName: String,
    private val coroutineScope: CoroutineScope,
    private val handler: PurchaseHandler
) : (Int, String) -> Unit {
    override fun invoke(id: Int, jsonStr: String) {
        // A json "null" decodes to no request, which is silently ignored
        val request = try {
            Json.decodeFromString<PurchaseHandler.PurchaseItemRequest?>(jsonStr)
        } catch (e: Exception) {
            val channel = NiaLog.defaultChannelName
            // The handler and the level are checked first so the message, which embeds the whole
            // JSON, is only built when it would be logged.
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channel, NiaLogLevel.ERROR)) {
                NiaLog._logHandler?.log(
                    channel,
                    NiaLogLevel.ERROR,
                    "Failed to decode given json.  Details: $e\nGiven json:\n$jsonStr"
                )
            }
            // Malformed JSON ends here without any reply, so nothing is ever sent back for this
            // id.
            return
        } ?: return

        val responseLambda = { response: PurchaseHandler.PurchaseItemResponse ->
            val jsonResponse = Json.encodeToString(response)
            val channel = NiaLog.defaultChannelName
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channel, NiaLogLevel.TRACE)) {
                NiaLog._logHandler?.log(
                    channel,
                    NiaLogLevel.TRACE,
                    "Sending native response to managed layer for request id '$id' with contents: $jsonResponse"
                )
            }
            proxy.managedCallback.ReceiveNativeMessage(
                ManagedProxy.MessageModes.Response.toString(),
                requestName,
                id,
                jsonResponse
            )
        }

        // invoke returns at once; the reply is sent later, from this coroutine.
        coroutineScope.launch {
            val response = handler.handlePurchaseItemRequest(request)
            responseLambda(response)
        }
    }
}
