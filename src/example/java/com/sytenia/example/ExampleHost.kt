/*
 * Example host: stands in for the managed host (an app engine that owns the Activity), which is not
 * rebuilt here. It runs under Robolectric, creates the managers with its Activity and ManagedProxy,
 * and hands each line of standard input to the proxy as a request.
 */
package com.sytenia.example

import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import com.sytenia.platform.addressbookimport.AppSettingManager
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogHandler
import com.sytenia.platform.nativeutil.NiaLogLevel
import com.sytenia.platform.sharedlogin.TokenRequestManager
import com.sytenia.platform.socialwebview.PermissionManager
import com.sytenia.platform.socialwebview.PermissionRequestManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LoginTokenProvider
import kotlin.system.exitProcess

/**
 * Arguments: providerId=token, each registering the other app's login provider holding that token.
 */
fun main(args: Array<String>) {
    System.setProperty("example.providers", args.joinToString(" "))
    // Blocks until every test in ExampleHost has run under the runner named by its @RunWith.
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    // Prints each failure's stack trace; the exit code below reports success or failure.
    result.failures.forEach { System.err.println(it.trace) }
    // Robolectric leaves a non-daemon thread behind.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * The host's Activity forwards permission results to the library.
 */
class HostActivity : Activity() {
    /**
     * Forwards only requestCode and grantResults; the permissions array is not passed on.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        PermissionRequestManager.handleRequestPermissionsResult(requestCode, grantResults)
    }
}

/**
 * RobolectricTestRunner supplies the Android framework in the JVM, so the Activity, content
 * resolver and main looper work here.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // setup() takes the Activity through create, start and resume, so it can start activities
        // and raise permission prompts.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // Every level on every channel is enabled, so each log line is printed with the prefix
        // "log".
        NiaLog._logHandler = object : NiaLogHandler {
            override fun isLevelEnabled(channelName: String, level: NiaLogLevel) = true

            override fun log(channelName: String, level: NiaLogLevel, message: String) {
                println("log $channelName $level $message")
            }
        }
        // Each response a two-way handler sends is printed as "reply mode name id json".
        val proxy = ManagedProxy(object : ManagedProxy.ManagedCallback {
            override fun ReceiveNativeMessage(mode: String, messageName: String, requestId: Int, json: String) {
                println("reply $mode $messageName $requestId $json")
            }
        })
        // Each manager registers its message names on this one proxy; the tests expect a second
        // initialize on the same proxy to throw AssertionError.
        TokenRequestManager(activity, proxy).initialize()
        PermissionManager(activity, proxy).initialize()
        AppSettingManager(activity, proxy).initialize()

        // Arguments without "=" are skipped. For example, "com.example.other=abc" registers
        // com.example.other.provider.logincontentprovider holding the token abc.
        for (arg in System.getProperty("example.providers").split(" ").filter { it.contains("=") }) {
            // limit = 2 keeps any later "=" in the token: "p=a=b" gives the token "a=b".
            val (providerId, token) = arg.split("=", limit = 2)
            val authority = "$providerId.provider.logincontentprovider"
            Robolectric.setupContentProvider(LoginTokenProvider::class.java, authority)
            activity.contentResolver.insert(Uri.parse("content://$authority/tokens"), ContentValues().apply { put("token", token) })
        }

        val shadowActivity = shadowOf(activity)
        // Reads until end of input; the main looper is drained after each line.
        System.`in`.bufferedReader().forEachLine { line ->
            val parts = line.trim().split(" ", limit = 3)
            // Read before this line is handled, so allow or deny answers a prompt raised by an
            // earlier line.
            val asked = shadowActivity.lastRequestedPermission
            if (parts[0] == "allow" || parts[0] == "deny") {
                // Answers the last permission prompt the way Android does: grant, then the result.
                val result = if (parts[0] == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                if (asked == null) {
                    println("no permission was requested")
                } else {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // Granting in the shadow application before delivering the result lets a
                        // later permission check see the grant.
                        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
                    }
                    // Each requested permission gets the same result.
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
                }
            } else if (parts.size >= 2 && parts[1].toIntOrNull() != null) {
                // A missing body is passed as an empty string.
                proxy.ReceiveNativeRequest(parts[0], parts[1].toInt(), parts.getOrElse(2) { "" })
            } else if (parts[0].isNotEmpty()) {
                // Also reached when the second word is not an integer; a blank line prints
                // nothing.
                println("expected: MessageName requestId [json], allow or deny")
            }
            // Runs whatever was posted to the main looper, such as ActionQueue actions, so replies
            // sent that way print before the next line is read.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns, so each started activity is
            // printed once; flags are shown in hex.
            shadowActivity.nextStartedActivity?.let { println("started ${it.action} ${it.data} flags=0x${Integer.toHexString(it.flags)}") }
        }
    }
}
