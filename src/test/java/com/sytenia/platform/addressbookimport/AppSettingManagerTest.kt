/*
 * Checks that an OpenAppSettings request starts the system details screen for this app's package
 * and sends nothing back to the managed layer.
 */
package com.sytenia.platform.addressbookimport

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.sytenia.platform.RecordingHost
import com.sytenia.platform.nativeutil.ManagedProxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppSettingManagerTest {
    @Test
    fun openAppSettingsStartsThisAppsDetailsScreen() {
        val host = RecordingHost()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val proxy = ManagedProxy(host)
        AppSettingManager(activity, proxy).initialize()

        // An empty body is accepted, and no reply is expected.
        proxy.ReceiveNativeRequest("OpenAppSettings", 1, "")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The URI names the app running the test.
        assertEquals(Uri.parse("package:com.sytenia.platform"), started.data)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        // The mask checks only that these three flags are set; any other flags may be present.
        assertEquals(flags, started.flags and flags)
        assertEquals(emptyList<String>(), host.replies)
    }
}
