/*
 * Logging facade that sends messages to NiaLog's handler under the SocialWebview channel, with one
 * function per level. Each function is inline and takes a lambda. The message is built only when a
 * handler is set and the level is enabled for the channel; otherwise nothing is evaluated.
 */
package com.sytenia.platform.socialwebview

import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel

object SocialWebviewLog {

    /**
     * Every call checks and reports under this name, so changing it moves all of these messages
     * under another channel's level settings.
     */
    val channelName = "SocialWebview"

    inline fun fatal(messageProvider: () -> String) {
        // The handler is checked before the level. Because the ?. below reads it again, a handler
        // cleared between the two reads drops the message instead of throwing.
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.FATAL)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.FATAL, messageProvider())
        }
    }

    inline fun error(messageProvider: () -> String) {
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.ERROR, messageProvider())
        }
    }

    inline fun warning(messageProvider: () -> String) {
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.WARNING)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.WARNING, messageProvider())
        }
    }

    inline fun info(messageProvider: () -> String) {
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.INFO)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.INFO, messageProvider())
        }
    }

    inline fun verbose(messageProvider: () -> String) {
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.VERBOSE)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.VERBOSE, messageProvider())
        }
    }

    inline fun trace(messageProvider: () -> String) {
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.TRACE)) {
            NiaLog._logHandler?.log(channelName, NiaLogLevel.TRACE, messageProvider())
        }
    }
}
