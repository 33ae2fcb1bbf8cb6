package com.sytenia.platform.nativeutil

import unnamed.NiaBuildConfig

/**
 * Routes log output from NiaLog to a receiver in managed code, and lets managed code
 * set the maximum log levels.
 */
class NiaLogManagedApi {
    var managedCallback : ManagedLogReceiver? = null

    /**
     * Opens a handle from managed code to route logs in native code to be handled by managed code
     *
     * @param managedCallback A ManagedLogReceiver that was instantiated in managed code
     */
    fun start(managedCallback: ManagedLogReceiver){
        // hasStarted lives in the companion, so start is also rejected on a second instance.
        if (hasStarted) {
            // Calling this more than once fails in debug builds and is ignored otherwise
            if(NiaBuildConfig.isDebugBuild()) {
                throw NiaAssertException("NiaLogManagedApi.start called multiple times!")
            }
            return
        }
        hasStarted = true
        this.managedCallback = managedCallback

        // The handler captures the argument, not the property, so reassigning managedCallback
        // later does not redirect logs.
        NiaLog.setLogHandler(object : NiaLogHandler {
            override fun log(channel: String, level: NiaLogLevel, message: String) {
                managedCallback.log(channel, level.toString(), message)
            }
        })
    }

    private fun tryConvertLogLevel(strValue: String): NiaLogLevel? {
        // This is an exact, case-sensitive match on the enum name. Unknown strings give null, and
        // the setters then do nothing.
        return NiaLogLevel.values().firstOrNull { it.name == strValue }
    }

    /**
     * Sets the default maximum log level, used for logging to the default channel
     *
     * @param levelStr The string representation of maximum log level
     */
    fun setDefaultMaxLogLevel(levelStr: String) {
        tryConvertLogLevel(levelStr)?.let { logLevel ->
            NiaLog.setDefaultMaxLogLevel(logLevel)
        }
    }

    /**
     * Sets the maximum log level for the given channel
     *
     * @param channel       The channel to set the maximum log level for
     * @param levelStr The string representation of maximum log level
     */
    fun setChannelMaxLogLevel(channel: String, levelStr: String) {
        // An empty channel passes through to NiaLog, which throws IllegalStateException.
        tryConvertLogLevel(levelStr)?.let { logLevel ->
            NiaLog.setChannelMaxLogLevel(channel, logLevel)
        }
    }

    companion object {
        var hasStarted = false
    }
}
