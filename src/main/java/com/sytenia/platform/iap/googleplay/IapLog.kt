/*
 * Sends log messages on the IAP channel to NiaLog's handler. Each message is passed as a lambda,
 * so its string is built only when needed.
 */
package com.sytenia.platform.iap.googleplay

import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel

/** Logger abstraction for the IAP family of systems. */
object IapLog {
    val channelName = "IAP"

    fun fatal(messageProvider: () -> String) {
        log(NiaLogLevel.FATAL, messageProvider)
    }

    fun error(messageProvider: () -> String) {
        log(NiaLogLevel.ERROR, messageProvider)
    }

    fun warning(messageProvider: () -> String) {
        log(NiaLogLevel.WARNING, messageProvider)
    }

    fun info(messageProvider: () -> String) {
        log(NiaLogLevel.INFO, messageProvider)
    }

    fun verbose(messageProvider: () -> String) {
        log(NiaLogLevel.VERBOSE, messageProvider)
    }

    fun trace(messageProvider: () -> String) {
        log(NiaLogLevel.TRACE, messageProvider)
    }

    private fun log(level: NiaLogLevel, messageProvider: () -> String) {
        // The lambda runs only inside this check, so a disabled level costs no string building.
        // The second ?. covers the handler being cleared after the check.
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, messageProvider())
        }
    }
}
