package com.sytenia.platform.nativeutil

import unnamed.NiaBuildConfig

object NiaAssert {
    @Suppress("ConstPropertyName") private const val DefaultMessage = "Unknown Error"

    /**
     * Throws an exception when condition is false in debug builds.
     * Writes a fatal log message to the log when condition is false in release builds.
     */
    fun that(condition: Boolean) {
        if (!condition) {
            fail(DefaultMessage)
        }
    }

    /**
     * Throws an exception when condition is false in debug builds.
     * Writes a fatal log message to the log when condition is false in release builds.
     */
    fun that(condition: Boolean, messageProvider: () -> String) {
        // The message is built only when the condition fails, so a costly message costs nothing on
        // success.
        if (!condition) {
            fail(messageProvider())
        }
    }

    /**
     * Throws an exception in debug builds
     * Writes a fatal log message in release builds
     */
    fun fail(message: String) {
        // Release builds return normally and the caller keeps running. The fatal line appears only
        // if a handler is set and FATAL is enabled.
        if (NiaBuildConfig.isDebugBuild()) {
            throw NiaAssertException(message)
        } else {
            NiaLog.fatal { "Assert hit!\n$message\nSwitch to the debug versions of the niantic platform libraries for more information on this error" }
        }
    }
}
