/*
 * Filters log messages by level, either per channel or by a shared default, and passes the ones
 * that clear the filter to one installed NiaLogHandler. Until setLogHandler is called, every
 * helper does nothing and never builds its message. Each helper calls isLevelEnabled first, which
 * uses the channel's own maximum if one is set and the default maximum otherwise, and only then
 * runs the message lambda.
 */
package com.sytenia.platform.nativeutil

import unnamed.NiaBuildConfig

object NiaLog {
    const val defaultChannelName = ""
    fun getDefaultChannelName(): String {
        return defaultChannelName
    }

    /**
     * Must stay public because the public inline helpers read it, and inline bodies may only touch
     * public members. A later setLogHandler call replaces the earlier handler.
     */
    var _logHandler: NiaLogHandler? = null
    fun setLogHandler(logHandler: NiaLogHandler) {
        _logHandler = logHandler
    }

    /**
     * Applies to every channel without its own entry, including the default channel, which
     * setChannelMaxLogLevel never allows to have one.
     */
    private var defaultMaxLogLevel: NiaLogLevel = NiaLogLevel.OFF
    private val channelMaxLogLevels = mutableMapOf<String, NiaLogLevel>()

    /**
     * Levels compare by enum declaration order, so a message passes when its level is declared at
     * or before the chosen maximum. For example, a channel set to WARNING passes WARNING and every
     * level declared ahead of it.
     */
    fun isLevelEnabled(channel: String, level: NiaLogLevel): Boolean {
        // Block VERBOSE and more detailed messages outside of debug builds
        if (!NiaBuildConfig.isDebugBuild() && level >= NiaLogLevel.VERBOSE) {
            return false
        }

        // A channel's entry overrides the default even when it is stricter.
        val channelMaxLogLevel = channelMaxLogLevels[channel]
        return if (channelMaxLogLevel != null) {
            channelMaxLogLevel >= level
        } else {
            defaultMaxLogLevel >= level
        }
    }

    fun setChannelMaxLogLevel(channel: String, level: NiaLogLevel) {
        // check throws IllegalStateException for the default channel name, because that channel is
        // controlled only by defaultMaxLogLevel.
        check(channel != defaultChannelName) {
            "Attempted to call NiaLog.setChannelMaxLogLevel using default channel name.  Use setDefaultMaxLogLevel for this instead."
        }

        val oldMaxLevel = channelMaxLogLevels[channel]?.toString() ?: "unset"
        // The level is stored before the info message, so the new level decides whether that
        // message is shown. Setting the same level again still logs, unlike setDefaultMaxLogLevel.
        channelMaxLogLevels[channel] = level
        infoToChannel(channel) { "Changed max log level from '$oldMaxLevel' to '$level' for channel '$channel'" }
    }

    fun setDefaultMaxLogLevel(level: NiaLogLevel) {
        // Skips both the update and the info message when the level is unchanged.
        if (defaultMaxLogLevel != level) {
            val oldMaxLevel = defaultMaxLogLevel
            defaultMaxLogLevel = level
            info { "Changed default max log level from '$oldMaxLevel' to '$defaultMaxLogLevel'" }
        }
    }


    /**
     * crossinline allows the lambda to be inlined but forbids non-local returns from it.
     * messageProvider runs only after both checks pass, so a disabled message is never built. The
     * other channel helpers differ only in the level they check.
     */
    inline fun infoToChannel(channel: String, crossinline messageProvider: () -> String) {
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.INFO)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.INFO, messageProvider())
        }
    }

    inline fun fatalToChannel(channel: String, crossinline messageProvider: () -> String) {
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.FATAL)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.FATAL, messageProvider())
        }
    }

    inline fun errorToChannel(channel: String, crossinline messageProvider: () -> String) {
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.ERROR)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.ERROR, messageProvider())
        }
    }

    inline fun warningToChannel(channel: String, crossinline messageProvider: () -> String) {
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.WARNING)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.WARNING, messageProvider())
        }
    }

    inline fun verboseToChannel(channel: String, crossinline messageProvider: () -> String) {
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.VERBOSE)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.VERBOSE, messageProvider())
        }
    }

    inline fun traceToChannel(channel: String, crossinline messageProvider: () -> String) {
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.TRACE)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.TRACE, messageProvider())
        }
    }

    /**
     * Works like infoToChannel on the default channel name. The channel-less helpers below follow
     * the same pattern for their own levels.
     */
    inline fun info(crossinline messageProvider: () -> String) {
        val channel = getDefaultChannelName()
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.INFO)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.INFO, messageProvider())
        }
    }

    inline fun fatal(crossinline messageProvider: () -> String) {
        val channel = getDefaultChannelName()
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.FATAL)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.FATAL, messageProvider())
        }
    }

    inline fun error(crossinline messageProvider: () -> String) {
        val channel = getDefaultChannelName()
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.ERROR)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.ERROR, messageProvider())
        }
    }

    inline fun warning(crossinline messageProvider: () -> String) {
        val channel = getDefaultChannelName()
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.WARNING)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.WARNING, messageProvider())
        }
    }

    inline fun verbose(crossinline messageProvider: () -> String) {
        val channel = getDefaultChannelName()
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.VERBOSE)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.VERBOSE, messageProvider())
        }
    }

    inline fun trace(crossinline messageProvider: () -> String) {
        val channel = getDefaultChannelName()
        if (NiaLog._logHandler != null && isLevelEnabled(channel, NiaLogLevel.TRACE)) {
            NiaLog._logHandler?.log(channel, NiaLogLevel.TRACE, messageProvider())
        }
    }

    /**
     * A helper function that is equivalent to the other log level functions.
     * Prefer using the inlined log level helper functions when possible.
     */
    fun log(channel: String, level: NiaLogLevel, messageProvider: () -> String) {
        // Unlike the inline helpers, this takes the level as a parameter, and each call allocates
        // a real lambda object.
        if (NiaLog._logHandler != null && isLevelEnabled(channel, level)) {
            NiaLog._logHandler?.log(channel, level, messageProvider())
        }
    }
}
