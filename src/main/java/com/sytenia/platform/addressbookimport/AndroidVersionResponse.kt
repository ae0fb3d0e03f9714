/*
 * Serializable payload carrying one integer Android version, keyed AndroidVersion.
 */
package com.sytenia.platform.addressbookimport

import kotlinx.serialization.Serializable

@Serializable data class AndroidVersionResponse(val AndroidVersion: Int)
