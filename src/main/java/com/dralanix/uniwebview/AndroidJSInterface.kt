package com.dralanix.uniwebview

import android.webkit.JavascriptInterface

/**
 * A JSInterface that will implement `notify` method in JS and will forward to [UniWebView] to be
 * transformed into a message.
 */
class AndroidJSInterface(private val webView: UniWebView) {
    /**
     * Without this annotation, Android hides the method from page JavaScript on API 17 and later.
     */
    @JavascriptInterface
    fun notify(msg: String) {
        Logger.getInstance().verbose("JS Interface received: {$msg}")
        webView.messageSender.sendUnityMessage(webView.name, UnityMethod.MessageToCsharp, msg)
    }
}
