package com.sytenia.platform.nativeutil

object NiaLog {
    /**
     * Null until the host installs its handler; nothing is logged before that.
     */
    @JvmStatic
    var _logHandler: NiaLogHandler? = null

    @JvmStatic
    fun isLevelEnabled(channelName: String, level: NiaLogLevel): Boolean {
        return _logHandler?.isLevelEnabled(channelName, level) ?: false
    }
}
