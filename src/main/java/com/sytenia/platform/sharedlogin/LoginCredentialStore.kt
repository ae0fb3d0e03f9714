/*
 * Persists this app's login token and a copy of an external login token as two string entries in
 * one private SharedPreferences file. Each save or delete edits a single key and uses apply(),
 * which changes the in-memory values at once and writes to disk in the background, so a read right
 * after sees the change. Only the external copy can be read back; when it is absent, the caller's
 * default is returned.
 */
package com.sytenia.platform.sharedlogin

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps this app's login token and the copy of an external login token in the app's private
 * SharedPreferences.
 */
class LoginCredentialStore(activity: Activity) {
    companion object {
        internal const val PREFERENCES_NAME = "com.sytenia.platform.sharedlogin.LoginCredentials"
        internal const val LOGIN_TOKEN_KEY = "LoginToken"
        internal const val EXTERNAL_LOGIN_TOKEN_COPY_KEY = "ExternalLoginTokenCopy"
    }

    private val preferences: SharedPreferences =
        activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun SaveLoginCredentials(token: String) {
        preferences.edit().putString(LOGIN_TOKEN_KEY, token).apply()
    }

    fun DeleteLoginCredentials() {
        preferences.edit().remove(LOGIN_TOKEN_KEY).apply()
    }

    fun SaveExternalLoginCredentialsCopy(token: String) {
        preferences.edit().putString(EXTERNAL_LOGIN_TOKEN_COPY_KEY, token).apply()
    }

    fun DeleteExternalLoginCredentialsCopy() {
        preferences.edit().remove(EXTERNAL_LOGIN_TOKEN_COPY_KEY).apply()
    }

    /**
     * Answers defaultValue when no copy is stored.
     */
    fun GetExternalLoginCredentialsCopy(defaultValue: String): String {
        return preferences.getString(EXTERNAL_LOGIN_TOKEN_COPY_KEY, defaultValue) ?: defaultValue
    }
}
