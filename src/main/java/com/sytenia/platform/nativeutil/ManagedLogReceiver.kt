package com.sytenia.platform.nativeutil

/**
 * A callsite for managed code to transmit log messages to.
 */
interface ManagedLogReceiver {
    /**
     * Managed Loghandler to route messages from Native code to.
     *
     * @param channel the corresponding log channel
     * @param logLevelStr The log level corresponding to the message,
     *                 represented as the name of the NiaLogLevel enum value
     * @param message The message to log
     */
    fun log(channel: String, logLevelStr: String, message: String)
}
