/*
 * Drives TokenRequestManager only through ManagedProxy requests, the way the managed host does,
 * and checks the SharedPreferences file and the replies RecordingHost records. Each test gets a
 * fresh Activity, proxy and manager. The host is also installed as the global log handler and
 * removed afterwards, because NiaLog._logHandler is shared static state that would otherwise carry
 * over into later tests.
 */
package com.sytenia.platform.sharedlogin

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.sytenia.platform.RecordingHost
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.LoginTokenProvider

@RunWith(RobolectricTestRunner::class)
class TokenRequestManagerTest {
    private val host = RecordingHost()
    private lateinit var activity: Activity
    private lateinit var proxy: ManagedProxy

    @Before
    fun setUp() {
        NiaLog._logHandler = host
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        proxy = ManagedProxy(host)
        // Handlers must be registered before any request, or the proxy only logs that no handler
        // exists.
        TokenRequestManager(activity, proxy).initialize()
    }

    @After
    fun tearDown() {
        NiaLog._logHandler = null
    }

    @Test
    fun setLoginTokenStoresItAndDeleteLoginTokenRemovesIt() {
        // Opens the same file the store writes and uses its internal key names.
        val preferences = activity.getSharedPreferences(LoginCredentialStore.PREFERENCES_NAME, Context.MODE_PRIVATE)

        proxy.ReceiveNativeRequest("SetLoginToken", 1, """{"LoginToken":"t1"}""")
        // Visible at once, because apply() updates the in-memory values before writing.
        assertEquals("t1", preferences.getString(LoginCredentialStore.LOGIN_TOKEN_KEY, null))

        proxy.ReceiveNativeRequest("DeleteLoginToken", 2, "")
        assertNull(preferences.getString(LoginCredentialStore.LOGIN_TOKEN_KEY, null))
        // SetLoginToken and DeleteLoginToken send no reply.
        assertEquals(emptyList<String>(), host.replies)
    }

    @Test
    fun getLoginTokenRepliesTheOtherAppsLastTokenOrEmpty() {
        val authority = "com.example.other.provider.logincontentprovider"
        // The authority is "<ProviderId>.provider.logincontentprovider", so it matches ProviderId
        // com.example.other.
        Robolectric.setupContentProvider(LoginTokenProvider::class.java, authority)

        // Request 1 arrives before any insert, so an empty token is expected.
        proxy.ReceiveNativeRequest("GetLoginToken", 1, """{"ProviderId":"com.example.other"}""")
        // After "first" and then "last" are inserted, request 2 expects "last", the row inserted
        // most recently.
        for (token in listOf("first", "last")) {
            activity.contentResolver.insert(Uri.parse("content://$authority/tokens"), ContentValues().apply { put("token", token) })
        }
        proxy.ReceiveNativeRequest("GetLoginToken", 2, """{"ProviderId":"com.example.other"}""")
        // No provider is registered for this id, yet a reply with an empty token is still
        // expected.
        proxy.ReceiveNativeRequest("GetLoginToken", 3, """{"ProviderId":"com.example.missing"}""")

        assertEquals(
            listOf(
                """Response GetLoginToken 1 {"LoginToken":""}""",
                """Response GetLoginToken 2 {"LoginToken":"last"}""",
                """Response GetLoginToken 3 {"LoginToken":""}""",
            ),
            host.replies
        )
    }

    @Test
    fun externalLoginTokenCopyIsSavedReadAndDeleted() {
        proxy.ReceiveNativeRequest("SaveExternalLoginTokenCopy", 1, """{"ExternalLoginToken":"ext"}""")
        // Reads back the copy saved by request 1; after the delete, request 4 expects "".
        proxy.ReceiveNativeRequest("GetExternalLoginTokenCopy", 2, "")
        proxy.ReceiveNativeRequest("DeleteExternalLoginTokenCopy", 3, "")
        proxy.ReceiveNativeRequest("GetExternalLoginTokenCopy", 4, "")

        assertEquals(
            listOf(
                """Response GetExternalLoginTokenCopy 2 {"ExternalLoginToken":"ext"}""",
                """Response GetExternalLoginTokenCopy 4 {"ExternalLoginToken":""}""",
            ),
            host.replies
        )
    }

    @Test
    fun unknownNameAndUndecodableBodyAreLoggedWithNoReply() {
        proxy.ReceiveNativeRequest("NoSuchRequest", 1, "{}")
        // The body lacks ProviderId, so decoding fails and the handler is not called.
        proxy.ReceiveNativeRequest("GetLoginToken", 2, """{"Provider":"x"}""")

        // Neither request gets a reply; both are logged on the NU channel, in the order they were
        // sent.
        assertEquals(emptyList<String>(), host.replies)
        assertTrue(host.logs[0].startsWith("NU ERROR No native request handler registered for 'NoSuchRequest'"))
        assertTrue(host.logs[1].startsWith("NU ERROR Failed to decode given json."))
    }

    @Test(expected = AssertionError::class)
    fun aNameIsRegisteredOnlyOnce() {
        // setUp already registered these names on this proxy, so registering them again trips
        // NiaAssert.
        TokenRequestManager(activity, proxy).initialize()
    }
}
