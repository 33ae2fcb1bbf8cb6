/*
 * Receives each message after NiaLog has allowed its channel and level.
 */
package com.sytenia.platform.nativeutil

interface NiaLogHandler {
    fun log(channel: String, level: NiaLogLevel, message: String)
}
