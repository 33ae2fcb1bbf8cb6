/*
 * Logs messages on the CGS channel through NiaLog's shared log handler at six levels, from fatal
 * down to trace. Each function is inline and takes a lambda, so the message string is only built
 * when a handler is installed and the level is enabled for the channel.
 */
package com.sytenia.platform.crossgamesocial

import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel

object CgsLog {
    /**
     * Channel name used both to check whether a level is enabled and to tag every message.
     */
    val channelName = "CGS"

    inline fun fatal(messageProvider: () -> String) {
        val level = NiaLogLevel.FATAL
        // When no handler is set or the level is off, messageProvider is never invoked, so callers
        // can put costly interpolation in the lambda.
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
