package com.sytenia.platform.socialwebview

import android.os.Handler
import android.os.Looper

object ActionQueue {
    /**
     * Runs the action later on the main thread, after whatever the main looper already holds.
     */
    fun enqueue(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
