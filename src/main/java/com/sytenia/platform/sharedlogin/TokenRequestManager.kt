/*
 * Routes named requests from ManagedProxy either to local credential storage or to another app's
 * content provider. Calling initialize registers six handlers: four are one-way, and two are
 * two-way handlers that answer through a consumer callback. The set, delete, save-copy,
 * delete-copy and get-copy handlers all share one LoginCredentialStore built from the activity.
 * GetLoginToken instead reads the token from a content provider whose authority comes from the
 * request. No request reaches these handlers until initialize has run.
 */
package com.sytenia.platform.sharedlogin

import android.app.Activity
import android.net.Uri
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.serialization.Serializable

class TokenRequestManager(private val activity: Activity, private val managedProxy: ManagedProxy) {
    /**
     * This store is shared by every handler except GetLoginToken, so a token saved through
     * SetLoginToken is never what GetLoginToken returns.
     */
    private val loginCredentialStore = LoginCredentialStore(activity)

    fun initialize()
    {
        managedProxy.registerOneWayNativeRequestHandler<SetLoginTokenRequest>("SetLoginToken") { request ->
            handleSetLoginTokenRequest(request)
        }
        // This request carries no payload, so it is registered without a request type.
        managedProxy.registerOneWayNativeRequestHandler("DeleteLoginToken") {
            handleDeleteLoginTokenRequest()
        }
        managedProxy.registerTwoWayNativeRequestHandler<GetLoginTokenRequest, GetLoginTokenResponse>("GetLoginToken") { request, consumer ->
            handleGetLoginTokenRequest(request, consumer)
        }
        managedProxy.registerOneWayNativeRequestHandler<SaveExternalLoginTokenCopyRequest>("SaveExternalLoginTokenCopy") { request ->
            handleSaveExternalLoginTokenCopyRequest(request)
        }
        managedProxy.registerOneWayNativeRequestHandler("DeleteExternalLoginTokenCopy") {
            handleDeleteExternalLoginTokenCopyRequest()
        }
        // This handler receives no request body, only the consumer that sends the response back.
        managedProxy.registerTwoWayNativeRequestHandler<GetExternalLoginTokenCopyResponse>("GetExternalLoginTokenCopy") { consumer ->
            handleGetExternalLoginTokenCopyRequest(consumer)
        }
    }

    internal fun handleSetLoginTokenRequest(request : SetLoginTokenRequest) {
        val channelName = SharedLoginLog.channelName
        val level = NiaLogLevel.VERBOSE
        // The call is skipped when no log handler is installed or when VERBOSE is disabled for
        // this channel; every handler below uses the same guard.
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, "Received set login token request")
        }
        loginCredentialStore.SaveLoginCredentials(request.LoginToken)
    }

    private fun handleDeleteLoginTokenRequest() {
        val channelName = SharedLoginLog.channelName
        val level = NiaLogLevel.VERBOSE
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, "Received delete login token request")
        }
        loginCredentialStore.DeleteLoginCredentials()
    }

    internal fun handleGetLoginTokenRequest(
        request: GetLoginTokenRequest,
        consumer: (response: GetLoginTokenResponse) -> Unit
    ) {
        val channelName = SharedLoginLog.channelName
        val level = NiaLogLevel.VERBOSE
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, "Received get login token request")
        }
        // The consumer is always called. Its token is empty when the provider is missing or has no
        // rows.
        val token = queryForToken(request.ProviderId)
        consumer(GetLoginTokenResponse(token))
    }

    fun queryForToken(providerId: String): String {
        val authority = "$providerId.provider.logincontentprovider"
        val uri = Uri.parse("content://$authority/tokens")
        val projection = arrayOf("_id", "token")
        // The selection is null and there are no arguments, so the query asks for all rows.
        val selectionArgs = arrayOf<String>()
        val cursor = activity.contentResolver.query(
            uri,
            projection,
            null,
            selectionArgs,
            null
        )
        // ContentResolver.query can return null. In that case the warning logs the authority that
        // was tried, and no cursor needs closing.
        if (cursor == null) {
            val channelName = SharedLoginLog.channelName
            val level = NiaLogLevel.WARNING
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
                NiaLog._logHandler?.log(channelName, level, "cursor was null, token provider could not be found with uri $authority")
            }
            return ""
        }
        // use closes the cursor on every exit, including the early return for an empty result.
        cursor.use {
            if (cursor.count == 0) {
                val channelName = SharedLoginLog.channelName
                val level = NiaLogLevel.WARNING
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
                    NiaLog._logHandler?.log(channelName, level, "token provider cursor had no elements")
                }
                return ""
            }
            var lastToken = ""
            // The column index is looked up once, before the row loop.
            val tokenColumnIndex = cursor.getColumnIndex("token")
            // The last row returned by the provider wins.
            while (cursor.moveToNext()) {
                // Each row overwrites the previous value. For rows with tokens A, B and C, the
                // result is C.
                lastToken = cursor.getString(tokenColumnIndex)
            }
            return lastToken
        }
    }

    /**
     * kotlinx.serialization uses these capitalized property names as keys, so renaming a property
     * changes the message format that ManagedProxy exchanges.
     */
    @Serializable
    class SetLoginTokenRequest(val LoginToken: String)

    @Serializable
    data class GetLoginTokenRequest(val ProviderId: String)

    @Serializable
    data class GetLoginTokenResponse(val LoginToken: String)

    @Serializable
    class SaveExternalLoginTokenCopyRequest(val ExternalLoginToken: String)

    @Serializable
    data class GetExternalLoginTokenCopyResponse(val ExternalLoginToken: String)

    internal fun handleSaveExternalLoginTokenCopyRequest(request : SaveExternalLoginTokenCopyRequest) {
        val channelName = SharedLoginLog.channelName
        val level = NiaLogLevel.VERBOSE
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, "Received save external login token copy request")
        }
        loginCredentialStore.SaveExternalLoginCredentialsCopy(request.ExternalLoginToken)
    }

    private fun handleDeleteExternalLoginTokenCopyRequest() {
        val channelName = SharedLoginLog.channelName
        val level = NiaLogLevel.VERBOSE
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, "Received delete external login token copy request")
        }
        loginCredentialStore.DeleteExternalLoginCredentialsCopy()
    }

    internal fun handleGetExternalLoginTokenCopyRequest(
        consumer: (response: GetExternalLoginTokenCopyResponse) -> Unit
    ) {
        val channelName = SharedLoginLog.channelName
        val level = NiaLogLevel.VERBOSE
        if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
            NiaLog._logHandler?.log(channelName, level, "Received get external login token copy request")
        }
        // Whatever the store returns for the "" argument is sent back unchanged.
        val externalLoginToken = loginCredentialStore.GetExternalLoginCredentialsCopy("")
        consumer(GetExternalLoginTokenCopyResponse(externalLoginToken))
    }

}
