/*
 * Channel name under which ManagedProxy logs its errors and traced responses.
 */
package com.sytenia.platform.nativeutil.internal

object NativeUtilLog {
    const val channelName = "NU"
}
