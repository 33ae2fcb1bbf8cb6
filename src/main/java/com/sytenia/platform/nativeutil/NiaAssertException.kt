/*
 * Thrown by NiaAssert.fail in debug builds, carrying the failure message.
 */
package com.sytenia.platform.nativeutil

class NiaAssertException(message: String) : Exception(message)
