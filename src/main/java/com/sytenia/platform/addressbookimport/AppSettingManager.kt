/*
 * Opens this app's system details settings screen when the proxy delivers a one-way
 * OpenAppSettings request. initialize must be called first, since only it registers the handler
 * with the proxy.
 */
package com.sytenia.platform.addressbookimport

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.sytenia.platform.nativeutil.ManagedProxy

class AppSettingManager(
    private val activity: Activity,
    private val managedProxy: ManagedProxy
) {
    fun initialize() {
        managedProxy.registerOneWayNativeRequestHandler("OpenAppSettings") {
            handleOpenAppSettingsRequest()
        }
    }

    fun handleOpenAppSettingsRequest() {
        // A package-scheme URI built from the activity's own package name picks which app's
        // details screen opens.
        val packageUri = Uri.fromParts("package", activity.packageName, null)
        val appSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = packageUri
            // These flags launch the screen as a separate task kept out of the back history and
            // the recents list.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        activity.startActivity(appSettingsIntent)
    }
}
