/*
 * Posts work to a single background HandlerThread started when the object is first used, so
 * enqueued lambdas run one at a time, in posting order, off the caller's thread.
 */
package com.sytenia.platform.crossgamesocial

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object ActionQueue {
    private val handlerThread = HandlerThread("com.sytenia.platform.crossgamesocial")
    private val handler: Handler
    private val mainHandler: Handler

    init {
        handlerThread.start()
        // An exception that escapes a queued lambda reaches this handler and is logged at error
        // level.
        handlerThread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { thread, e ->
                CgsLog.error { "Received uncaught exception on thread ${thread.name} with message ${e.message}" }
            }
        handler = Handler(handlerThread.looper)
        mainHandler = Handler(Looper.getMainLooper())
    }

    fun enqueue(toRun: () -> Unit) {
        handler.post(toRun)
    }
}
