/*
 * Log channel under which permission handling reports errors, as the tests expect.
 */
package com.sytenia.platform.socialwebview

object SocialWebviewLog {
    const val channelName = "SWV"
}
