package com.sytenia.platform

import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaLogHandler
import com.sytenia.platform.nativeutil.NiaLogLevel

/**
 * Plays the managed host in tests: records each reply the managed callback receives and each log
 * line, with every level enabled.
 */
class RecordingHost : ManagedProxy.ManagedCallback, NiaLogHandler {
    val replies = ArrayList<String>()
    val logs = ArrayList<String>()

    override fun ReceiveNativeMessage(mode: String, messageName: String, requestId: Int, json: String) {
        replies.add("$mode $messageName $requestId $json")
    }

    override fun isLevelEnabled(channelName: String, level: NiaLogLevel): Boolean = true

    override fun log(channelName: String, level: NiaLogLevel, message: String) {
        logs.add("$channelName $level $message")
    }
}
