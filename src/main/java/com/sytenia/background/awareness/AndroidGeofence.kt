package com.sytenia.background.awareness

/**
 * Circular geofence given by its center in degrees and its radius in meters.
 */
data class AndroidGeofence(
    val identifier: String,
    val latitudeDeg: Double,
    val longitudeDeg: Double,
    val radiusM: Double,
)
