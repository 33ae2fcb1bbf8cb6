/*
 * Handles copy-to-clipboard requests that arrive through a shared ManagedProxy. initialize()
 * registers a handler under the copy request type. That handler decodes the JSON payload into a
 * CopyToClipboardRequest and, if decoding succeeds, puts its text on the system clipboard as plain
 * text. Call initialize() only once per proxy, because registering the same key again fails the
 * assertion.
 */
package com.sytenia.platform.socialwebview

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class ClipboardRequestManager {
    constructor(
        activity: Activity,
        managedProxy: ManagedProxy,
    ) {
        this.activity = activity
        this.managedProxy = managedProxy
    }

    private val simpleTextTypeName: String = "simple text"
    private val activity: Activity
    private val managedProxy: ManagedProxy

    public fun initialize() {
        NiaAssert.that(!this.managedProxy._nativeRequestHandlerMap.containsKey(SocialWebviewRequestTypes.COPY_TO_CLIPBOARD))
        // The handler ignores its integer argument and reads only the JSON payload.
        this.managedProxy._nativeRequestHandlerMap.put(SocialWebviewRequestTypes.COPY_TO_CLIPBOARD, ManagedProxy.NativeRequestHandlerInfo(false, { _: Int, jsonStr: String ->
            var request: CopyToClipboardRequest? = null
            try {
                request = Json.decodeFromString<CopyToClipboardRequest?>(jsonStr)
            } catch(decodeError: Exception) {
                val channelName = NiaLog.defaultChannelName
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                    NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, "Failed to decode given json.  Details: " + decodeError + "\nGiven json:\n" + jsonStr)
                }
            }
            if (request != null) {
                this.handleCopyToClipboardRequest(request)
            }
        }))
    }

    fun handleCopyToClipboardRequest(request : CopyToClipboardRequest) {
        val channelName = SocialWebviewLog.channelName
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.VERBOSE)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.VERBOSE, "Received request to copy" + request.ContentToCopy)
        }
        var clipboardData = ClipData.newPlainText(this.simpleTextTypeName, request.ContentToCopy)
        val clipboardManager = this.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(clipboardData)
    }

    /**
     * The property name must match the JSON key exactly; for example, {"ContentToCopy":"hi"}
     * decodes to the text "hi".
     */
    @Serializable
    class CopyToClipboardRequest(public val ContentToCopy: String)
}
