/*
 * Logs any uncaught coroutine exception, with its stack trace, as an IAP error and does nothing
 * else; ManagedApi passes CoroutineExceptionHandler's key so the element is used as the scope's
 * handler.
 */
package com.sytenia.platform.iap.samsung

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class ManagedApiExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(
    key
), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        IapLog.error {
            "Unhandled exception occurred! Details:\n${exception.stackTraceToString()}"
        }
    }
}
