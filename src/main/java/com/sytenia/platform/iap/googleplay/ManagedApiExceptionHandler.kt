/*
 * Coroutine exception handler that logs any uncaught coroutine exception with its full stack trace
 * at error level on the IAP channel and takes no further action.
 */
package com.sytenia.platform.iap.googleplay

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ManagedApiExceptionHandler(
    key: CoroutineContext.Key<*>,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        IapLog.error {
            "[ManagedApi] Unhandled exception occurred! Details:\n${exception.stackTraceToString()}"
        }
    }
}
