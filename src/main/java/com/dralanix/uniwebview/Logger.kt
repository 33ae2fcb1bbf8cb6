package com.dralanix.uniwebview

import android.util.Log

/**
 * Writes this package's messages to the Android log.
 */
class Logger private constructor() {
    fun verbose(message: String) {
        Log.v(TAG, message)
    }

    companion object {
        private const val TAG = "UniWebView"
        private val instance = Logger()

        @JvmStatic
        fun getInstance(): Logger = instance
    }
}
