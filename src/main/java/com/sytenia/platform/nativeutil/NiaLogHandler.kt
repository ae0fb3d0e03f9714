package com.sytenia.platform.nativeutil

/**
 * Implemented by the host and installed in NiaLog._logHandler. The host decides per channel which
 * levels it takes.
 */
interface NiaLogHandler {
    fun isLevelEnabled(channelName: String, level: NiaLogLevel): Boolean

    fun log(channelName: String, level: NiaLogLevel, message: String)
}
