/*
 * Inserts (id 0) or updates a weather location, then refreshes sidereal data and briefing and
 * calls syncWithSbx(true).
 */
package com.example.lyra.ui

import com.example.lyra.data.models.TrackedWeatherLocation

fun LyraViewModel.saveWeatherLocation(location: TrackedWeatherLocation) {
    if (location.id == 0L) dbHelper.insertWeatherLocation(location)
    else dbHelper.updateWeatherLocation(location)
    refreshSiderealAndBriefing("Saved location: ${location.name}")
    syncWithSbx(true)
}
