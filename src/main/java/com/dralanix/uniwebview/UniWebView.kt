package com.dralanix.uniwebview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/**
 * A web view known to Unity by [name]. Page script reaches it through the JavaScript interface
 * registered here, and its messages go to the Unity object of the same name.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class UniWebView(context: Context, val name: String) : WebView(context) {
    val messageSender = UnityMessageSender()

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(AndroidJSInterface(this), JS_INTERFACE_NAME)
    }

    companion object {
        /** The name under which page script calls `uniwebview.notify(msg)`. */
        const val JS_INTERFACE_NAME = "uniwebview"
    }
}
