/*
 * Log channel name for the sharedlogin package.
 */
package com.sytenia.platform.sharedlogin

object SharedLoginLog {
    const val channelName = "SL"
}
