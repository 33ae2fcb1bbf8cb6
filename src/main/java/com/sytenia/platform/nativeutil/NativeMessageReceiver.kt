package com.sytenia.platform.nativeutil

// This receives native messages
interface NativeMessageReceiver {
    /**
     * Implementations receive the raw JSON string; nothing here parses or validates it.
     */
    fun ReceiveNativeMessage(messageMode: String, requestName: String, requestId: Int, json: String)
}
