/*
 * Serializable response that wraps the JsonContact list under the key ContactList.
 */
package com.sytenia.platform.addressbookimport

import kotlinx.serialization.Serializable

@Serializable class GetContactListResponse(val ContactList: List<JsonContact>)
