/*
 * Sends IAP log messages to the shared NiaLog handler, with one inline function per level from
 * fatal down to trace. Each function first checks that a handler is installed and that its level
 * is enabled for the channel. Only then does it call messageProvider, so the message string is
 * built only when it will be logged. Because the functions are inline, the lambda does not
 * allocate an object at the call site.
 */
package com.sytenia.platform.iap.samsung

import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel

object IapLog {
    /**
     * The same channel name is used for the level check and for the handler call.
     */
    val channelName = "IAP"

    inline fun fatal(messageProvider: () -> String) {
        val level = NiaLogLevel.FATAL
        // On the next line the handler is read again with ?., so if it is cleared between the
        // check and the call, the call is skipped and the message is not built.
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, messageProvider())
        }
    }

    inline fun error(messageProvider: () -> String) {
        val level = NiaLogLevel.ERROR
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, messageProvider())
        }
    }

    inline fun warning(messageProvider: () -> String) {
        val level = NiaLogLevel.WARNING
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, messageProvider())
        }
    }

    inline fun info(messageProvider: () -> String) {
        val level = NiaLogLevel.INFO
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, messageProvider())
        }
    }

    inline fun verbose(messageProvider: () -> String) {
        val level = NiaLogLevel.VERBOSE
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, messageProvider())
        }
    }

    inline fun trace(messageProvider: () -> String) {
        val level = NiaLogLevel.TRACE
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, messageProvider())
        }
    }
}
