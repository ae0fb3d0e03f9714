/*
 * Stand-in for ANOTHER app's login token provider, which can't be had here. Tests and the example
 * register it with Robolectric under "<ProviderId>.provider.logincontentprovider". It keeps the
 * tokens inserted into it, in memory, and answers queries of the columns _id and token from them.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class LoginTokenProvider : ContentProvider() {
    private val tokens = ArrayList<String>()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val token = values?.getAsString("token") ?: return null
        tokens.add(token)
        return ContentUris.withAppendedId(uri, tokens.size.toLong())
    }

    /**
     * Rows come back in insertion order; _id is the row's 1-based position.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val columns = projection ?: arrayOf("_id", "token")
        val cursor = MatrixCursor(columns)
        tokens.forEachIndexed { index, token ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    "_id" -> index + 1L
                    "token" -> token
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
