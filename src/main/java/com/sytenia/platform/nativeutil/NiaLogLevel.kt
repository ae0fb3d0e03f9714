package com.sytenia.platform.nativeutil

/**
 * Levels a log line is written at, from the most detailed to the most severe.
 */
enum class NiaLogLevel {
    TRACE,
    VERBOSE,
    INFO,
    WARNING,
    ERROR,
}
