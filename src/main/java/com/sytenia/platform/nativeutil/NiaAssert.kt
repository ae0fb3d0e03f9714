/*
 * Throws AssertionError when a condition is false, whether or not JVM assertions are enabled.
 */
package com.sytenia.platform.nativeutil

object NiaAssert {
    @JvmStatic
    fun that(condition: Boolean) {
        if (!condition) {
            throw AssertionError("NiaAssert failed")
        }
    }
}
