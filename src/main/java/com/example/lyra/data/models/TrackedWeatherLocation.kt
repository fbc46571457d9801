/*
 * Holds one tracked place by its coordinates, with identifier defaulting to CUSTOM.
 */
package com.example.lyra.data.models

data class TrackedWeatherLocation(
    val id: Long = 0L,
    val name: String,
    val identifier: String = "CUSTOM",
    val latitude: Double,
    val longitude: Double,
    val notes: String = "",
    val isActive: Boolean = true
)
