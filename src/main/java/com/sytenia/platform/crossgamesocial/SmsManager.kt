/*
 * Registers a one-way SEND_SMS handler in the managed proxy's native request handler map. Each
 * request arrives as a JSON string, is decoded into SendSmsRequest and becomes an ACTION_SENDTO
 * intent with an sms: URI and the body as an extra. initialize must run before requests arrive,
 * and a second call on the same proxy fails its assertion because the key is already present.
 * Decode failures are logged and dropped, and a missing SMS app is logged through CgsLog.
 */
package com.sytenia.platform.crossgamesocial

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class SmsManager(
    private val activity: Activity,
    private val managedProxy: ManagedProxy,
) {

    fun initialize() {
        // Checks that no other handler owns SEND_SMS, so this registration does not replace an
        // existing one.
        NiaAssert.that(!managedProxy._nativeRequestHandlerMap.containsKey(CgsRequestTypes.SEND_SMS))
        // One-way handler: the JSON request is decoded and handled, no response is sent back
        managedProxy._nativeRequestHandlerMap[CgsRequestTypes.SEND_SMS] =
            ManagedProxy.NativeRequestHandlerInfo(false) { _: Int, jsonStr: String ->
                val request: SendSmsRequest? = try {
                    // Because the target type is nullable, a JSON literal null decodes to null and
                    // is skipped below, just like a failed decode.
                    Json.decodeFromString<SendSmsRequest?>(jsonStr)
                } catch (e: Exception) {
                    val channel = NiaLog.defaultChannelName
                    val level = NiaLogLevel.ERROR
                    // The handler and level are checked before the message is built, so the string
                    // embedding the whole JSON is only assembled when it will be logged.
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channel, level)) {
                        NiaLog._logHandler?.log(
                            channel,
                            level,
                            "Failed to decode given json.  Details: $e\nGiven json:\n$jsonStr"
                        )
                    }
                    null
                }
                if (request != null) {
                    handleSendSmsRequest(request)
                }
            }
    }

    fun handleSendSmsRequest(request: SendSmsRequest) {
        val intent = Intent(Intent.ACTION_SENDTO)
        // The address is appended as given, e.g. "5551234" gives the URI "sms:5551234".
        intent.data = Uri.parse("sms:" + request.SmsAddress)
        intent.putExtra("sms_body", request.SmsBody)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Raised when no installed app handles ACTION_SENDTO for this URI; it is logged and
            // not rethrown, so the request handler returns normally.
            CgsLog.error { "No app can send SMS to ${request.SmsAddress}.  Details: $e" }
        }
    }

    /**
     * Property names are the JSON keys, e.g. {"SmsAddress":"5551234","SmsBody":"hi"}. Both keys
     * are required, and extra keys fail decoding under default Json settings.
     */
    @Serializable
    class SendSmsRequest(
        val SmsAddress: String,
        val SmsBody: String,
    )
}
