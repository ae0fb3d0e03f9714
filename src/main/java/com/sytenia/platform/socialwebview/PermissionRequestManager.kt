/*
 * Wraps Android runtime permission checks and requests in a companion object, so callers use them
 * without an instance. A request stores its Boolean consumer in a shared map keyed by request code
 * and then calls Activity.requestPermissions. The activity's result callback must then pass the
 * code and grant results to handleRequestPermissionsResult, which removes that consumer and runs
 * it through ActionQueue. Only one pending request per code is allowed, and below API 23 every
 * permission is treated as granted.
 */
package com.sytenia.platform.socialwebview

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel

class PermissionRequestManager {
    companion object {
        /**
         * Each permission's request code is this base plus a small per-permission offset.
         */
        private const val REQUEST_CODE_BASE: Int = 0x04B1B390

        private const val LOCATION_WHEN_IN_USE_REQUEST_CODE = REQUEST_CODE_BASE + 0x01

        /**
         * An entry lives from requestPermission until the matching result is handled, and the map
         * is shared by every caller.
         */
        private val currentResponseConsumers: MutableMap<Int, (Boolean) -> Unit> = HashMap()

        @JvmStatic
        fun handleRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
            // The lookup and the callback are queued on ActionQueue instead of running inside the
            // activity's result callback.
            ActionQueue.enqueue {
                // remove frees the code for the next request, and a repeated result for the same
                // code finds nothing and is ignored.
                val consumer = currentResponseConsumers.remove(requestCode)
                consumer?.invoke(
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                )
            }
        }

        /**
         * Unmapped permissions are logged and get 0.
         */
        private fun getRequestCodeForPermission(permission: String): Int {
            return when (permission) {
                Manifest.permission.ACCESS_FINE_LOCATION -> LOCATION_WHEN_IN_USE_REQUEST_CODE
                else -> {
                    val channelName = SocialWebviewLog.channelName
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                        NiaLog._logHandler?.log(
                            channelName, NiaLogLevel.ERROR, "Missing permission code for permission $permission"
                        )
                    }
                    0
                }
            }
        }

        fun hasPermission(activity: Activity, permission: String): PermissionStatus {
            // Runtime permissions only exist from API 23 (M), so older devices hold them from
            // install time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return PermissionStatus.Granted
            }

            // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, and the else
            // branch logs anything else and maps it to Denied.
            val result = ContextCompat.checkSelfPermission(activity, permission)
            return when (result) {
                PackageManager.PERMISSION_GRANTED -> PermissionStatus.Granted
                PackageManager.PERMISSION_DENIED -> PermissionStatus.Denied
                else -> {
                    val channelName = SocialWebviewLog.channelName
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.INFO)) {
                        NiaLog._logHandler?.log(
                            channelName, NiaLogLevel.INFO, "Unrecognized response $result for $permission"
                        )
                    }
                    PermissionStatus.Denied
                }
            }
        }

        fun requestPermission(activity: Activity, permission: String, consumer: (Boolean) -> Unit) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                consumer(true)
                return
            }

            val requestCode = getRequestCodeForPermission(permission)
            // If a request for the same code is still pending, the new caller gets false right
            // away and the first request keeps its slot, so only one dialog is shown.
            if (currentResponseConsumers.containsKey(requestCode)) {
                val channelName = SocialWebviewLog.channelName
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, NiaLogLevel.ERROR)) {
                    NiaLog._logHandler?.log(
                        channelName, NiaLogLevel.ERROR, "Already requesting permission $permission"
                    )
                }
                consumer(false)
                return
            }

            // The consumer is stored before the dialog is requested so the result handler can
            // always find it.
            currentResponseConsumers[requestCode] = consumer
            // Activity.requestPermissions needs API 23, which the early return above guarantees.
            activity.requestPermissions(arrayOf(permission), requestCode)
        }
    }
}
