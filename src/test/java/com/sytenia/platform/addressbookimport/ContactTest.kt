/*
 * Checks how Contact merges rows into one JsonContact. The last non-empty name wins, duplicate and
 * empty values are dropped, and rows whose type is missing or unknown are logged and left out. The
 * encoded list uses the property names as keys. No Robolectric runner is used here.
 */
package com.sytenia.platform.addressbookimport

import android.provider.ContactsContract.CommonDataKinds
import com.sytenia.platform.RecordingHost
import com.sytenia.platform.nativeutil.NiaLog
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ContactTest {
    private val host = RecordingHost()

    @After
    fun tearDown() {
        NiaLog._logHandler = null
    }

    @Test
    fun rowsBecomeOneJsonContactInTheContactList() {
        NiaLog._logHandler = host
        val contact = Contact(7)
        contact.setContactName("Al")
        // The empty name and the null name leave "Al" in place, so only the change to "Alan" is
        // logged, at VERBOSE.
        contact.setContactName("")
        contact.setContactName(null)
        contact.setContactName("Alan")
        contact.registerData("555", CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        // The repeated "555" appears only once in PhoneNumbers.
        contact.registerData("555", CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        contact.registerData("al@example.com", CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        // Empty data is logged as missing and is not added to Emails.
        contact.registerData("", CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        // With no type, "556" is logged and left out of both lists.
        contact.registerData("556", null)
        // A postal row is logged as an unrecognized type and dropped.
        contact.registerData("Main St", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)

        assertEquals(
            """{"ContactList":[{"ContactId":7,"DisplayName":"Alan","Emails":["al@example.com"],"PhoneNumbers":["555"]}]}""",
            Json.encodeToString(GetContactListResponse(listOf(contact.toJsonContact())))
        )
        assertEquals(
            listOf(
                "ABI VERBOSE Contact with id 7 already has a different name. Replacing old name: Al",
                "ABI WARNING Missing data for contact id 7",
                "ABI WARNING Missing type for contact id 7",
                "ABI WARNING Unrecognized type ${CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE} for contact id 7",
            ),
            host.logs
        )
    }
}
