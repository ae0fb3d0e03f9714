/*
 * Sends HasPermission and RequestPermission through the proxy and checks the replies that
 * RecordingHost records. Permission prompts are captured by the Robolectric shadow Activity.
 * Results are delivered by calling PermissionRequestManager.handleRequestPermissionsResult
 * directly. The reply to a prompted request appears only after the main looper is idled. As in the
 * other tests, the global log handler is installed per test and cleared afterwards.
 */
package com.sytenia.platform.socialwebview

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.sytenia.platform.RecordingHost
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    private val host = RecordingHost()
    private lateinit var activity: Activity
    private lateinit var proxy: ManagedProxy

    @Before
    fun setUp() {
        NiaLog._logHandler = host
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        proxy = ManagedProxy(host)
        PermissionManager(activity, proxy).initialize()
    }

    @After
    fun tearDown() {
        NiaLog._logHandler = null
    }

    private fun grantLocation() {
        // The tests expect LocationWhenInUse to be checked against ACCESS_FINE_LOCATION.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun hasPermissionReportsEachTypesStatus() {
        proxy.ReceiveNativeRequest("HasPermission", 1, """{"permissionType":"LocationWhenInUse"}""")
        grantLocation()
        proxy.ReceiveNativeRequest("HasPermission", 2, """{"permissionType":"LocationWhenInUse"}""")
        // Notifications is expected to report Granted even though nothing was granted.
        proxy.ReceiveNativeRequest("HasPermission", 3, """{"permissionType":"Notifications"}""")
        // Camera is logged as unrecognized on the SWV channel and answered with Denied.
        proxy.ReceiveNativeRequest("HasPermission", 4, """{"permissionType":"Camera"}""")
        // The wrong key fails decoding, which is logged with no reply, so five requests yield four
        // replies.
        proxy.ReceiveNativeRequest("HasPermission", 5, """{"type":"Camera"}""")

        assertEquals(
            listOf(
                """Response HasPermission 1 {"permissionStatus":"Denied"}""",
                """Response HasPermission 2 {"permissionStatus":"Granted"}""",
                """Response HasPermission 3 {"permissionStatus":"Granted"}""",
                """Response HasPermission 4 {"permissionStatus":"Denied"}""",
            ),
            host.replies
        )
        assertEquals(1, host.logs.count { it == "SWV ERROR Unrecognized permission type Camera in request" })
        assertEquals(1, host.logs.count { it.startsWith("NU ERROR Failed to decode given json.") })
    }

    @Test
    fun requestPermissionWhenGrantedRepliesAtOnce() {
        grantLocation()
        // Already granted, so the reply is sent at once and no prompt is raised.
        proxy.ReceiveNativeRequest("RequestPermission", 1, """{"permissionType":"LocationWhenInUse"}""")

        assertEquals(listOf("""Response RequestPermission 1 {"permissionStatus":"Granted"}"""), host.replies)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun requestPermissionAsksTheActivityAndRepliesWithTheResult() {
        val request = """{"permissionType":"LocationWhenInUse"}"""
        proxy.ReceiveNativeRequest("RequestPermission", 1, request)
        val asked = shadowOf(activity).lastRequestedPermission
        // The prompt asks for fine location only.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())

        // A second request while the first is pending is refused at once.
        proxy.ReceiveNativeRequest("RequestPermission", 2, request)
        // Only request 2 has been answered so far; request 1 is still waiting on the prompt.
        assertEquals(listOf("""Response RequestPermission 2 {"permissionStatus":"Denied"}"""), host.replies)

        PermissionRequestManager.handleRequestPermissionsResult(asked.requestCode, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The result has been delivered, but its reply is still posted on the main looper.
        assertEquals(1, host.replies.size)
        // Idling the looper runs the posted reply for request 1.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""Response RequestPermission 1 {"permissionStatus":"Granted"}""", host.replies[1])

        // Request 1 is settled, so this prompts again. Passing the first prompt's requestCode
        // relies on each prompt using the same code.
        proxy.ReceiveNativeRequest("RequestPermission", 3, request)
        PermissionRequestManager.handleRequestPermissionsResult(asked.requestCode, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""Response RequestPermission 3 {"permissionStatus":"Denied"}""", host.replies[2])
    }
}
