package com.sytenia.platform.socialwebview

import kotlinx.serialization.Serializable

/**
 * The property names are the serialized keys, so renaming them changes the JSON.
 */
@Serializable class HasPermissionRequest(val permissionType: String)

@Serializable class RequestPermissionRequest(val permissionType: String)

@Serializable class PermissionStatusResponse(val permissionStatus: String)
