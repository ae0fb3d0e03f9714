/*
 * Gathers one contact's display name, phone numbers and emails from individual data rows, then
 * converts the result to a JsonContact. Callers feed each row through setContactName and
 * registerData. Duplicate values collapse in the sets, and missing or unrecognized input is logged
 * under the ABI tag rather than stored.
 */
package com.sytenia.platform.addressbookimport

import android.provider.ContactsContract

import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel

internal class Contact(
    val contactId: Long
){
    /**
     * Hash sets keep each value only once, so repeated rows add nothing, and the order of the
     * resulting JSON lists is unspecified.
     */
    var emails = HashSet<String>()
    var phoneNumbers = HashSet<String>()
    var displayName = ""

    /**
     * A null or empty name is ignored, so an earlier name survives, while a different non-empty
     * name overwrites it after a verbose log.
     */
    fun setContactName(newName : String?) {
        if (newName != null && newName.isNotEmpty()) {
            if (displayName.isNotEmpty() && displayName != newName) {
                val level = NiaLogLevel.VERBOSE
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled("ABI", level)) {
                    NiaLog._logHandler?.log("ABI", level, "Contact with id $contactId already has a different name. Replacing old name: $displayName")
                }
            }
            displayName = newName
        }
    }

    /**
     * The value lands in a set only if its type matches Phone or Email CONTENT_ITEM_TYPE; any
     * other non-empty type is just logged.
     */
    fun registerData(newContactData: String?, type: String?) {
        if (type != null && type.isNotEmpty()) {
            // Empty data is rejected before the type is checked, so no empty string ever enters
            // either set.
            if (newContactData == null || newContactData.isEmpty()) {
                val level = NiaLogLevel.WARNING
                if (NiaLog._logHandler != null && NiaLog.isLevelEnabled("ABI", level)) {
                    NiaLog._logHandler?.log("ABI", level, "Missing data for contact id $contactId")
                }
                return
            }
            when (type) {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> phoneNumbers.add(newContactData)
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> emails.add(newContactData)
                else -> {
                    val level = NiaLogLevel.WARNING
                    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled("ABI", level)) {
                        NiaLog._logHandler?.log("ABI", level, "Unrecognized type $type for contact id $contactId")
                    }
                }
            }
        } else {
            val level = NiaLogLevel.WARNING
            if (NiaLog._logHandler != null && NiaLog.isLevelEnabled("ABI", level)) {
                NiaLog._logHandler?.log("ABI", level, "Missing type for contact id $contactId")
            }
        }
    }

    /**
     * toList copies the sets, so later registrations don't change a JsonContact that was already
     * built.
     */
    fun toJsonContact() : JsonContact{
        return JsonContact(contactId, displayName, emails.toList(), phoneNumbers.toList())
    }
}
