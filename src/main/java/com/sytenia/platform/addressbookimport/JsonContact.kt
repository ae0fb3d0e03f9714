package com.sytenia.platform.addressbookimport

import kotlinx.serialization.Serializable

/**
 * The property names are the serialized keys, so renaming them changes the JSON.
 */
@Serializable data class JsonContact(
    val ContactId: Long,
    val DisplayName: String,
    val Emails: List<String>,
    val PhoneNumbers: List<String>,
)
