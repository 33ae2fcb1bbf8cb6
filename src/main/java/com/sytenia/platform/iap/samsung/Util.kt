/*
 * Runs a function once and pairs its result with elapsed wall-clock milliseconds.
 */
package com.sytenia.platform.iap.samsung

internal inline fun <T> measureTimeMillisPair(function: () -> T): Pair<T, Long> {
    val startTime = System.currentTimeMillis()
    val result: T = function()
    val endTime = System.currentTimeMillis()
    return Pair(result, endTime - startTime)
}
