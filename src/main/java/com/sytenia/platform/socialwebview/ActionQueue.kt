package com.sytenia.platform.socialwebview

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel

/**
 * Serializes commands being sent into the native layer.  All incoming actions need to go
 * through enqueue() so that they run one after another on this queue's background thread.
 */
internal object ActionQueue {
    /**
     * One background thread runs every queued action, so actions never overlap and run in the
     * order they were enqueued.
     */
    private var handlerThread = HandlerThread("com.sytenia.platform.socialwebview")
    private var handler: Handler
    private var mainHandler: Handler
    init {
        handlerThread.start()
        // Only logs the failure; an uncaught exception still ends this thread.
        handlerThread.setUncaughtExceptionHandler { thread, throwable ->
            val channelName = SocialWebviewLog.channelName
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                NiaLog._logHandler?.log(
                    channelName,
                    NiaLogLevel.ERROR,
                    "Received uncaught exception on thread ${thread.name} with message ${throwable.message}"
                )
            }
        }
        // The looper exists only after start(), so the thread must be started before this handler
        // is built.
        handler = Handler(handlerThread.looper)
        mainHandler = Handler(Looper.getMainLooper())
    }

    fun enqueue(toRun: () -> Unit) {
        handler.post {
            toRun()
        }
    }
}
