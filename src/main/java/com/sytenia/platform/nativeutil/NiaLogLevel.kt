package com.sytenia.platform.nativeutil

/**
 * Log levels in declaration order: a message passes when its level is declared no later than the
 * max level. The string form is the constant's name.
 */
enum class NiaLogLevel {
    OFF,
    FATAL,
    ERROR,
    WARNING,
    INFO,
    VERBOSE,
    TRACE,
}
