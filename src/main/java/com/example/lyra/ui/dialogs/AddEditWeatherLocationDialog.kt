package com.example.lyra.ui.dialogs

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.lyra.sidereal.GeocodingService

import java.util.Locale

private suspend fun resolveWeatherCoords(
    context: Context,
    isResolvingCoords: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    name: MutableState<String>,
    latStr: MutableState<String>,
    lonStr: MutableState<String>
) {
    isResolvingCoords.value = true
    // Clear any error left by an earlier attempt.
    errorMessage.value = null
    val coords = GeocodingService.resolveCoordinates(context, name.value)
    // Reset before checking the result so the busy state ends on both outcomes.
    isResolvingCoords.value = false
    if (coords != null) {
        // Locale.US keeps a dot decimal separator, so 48.85661 becomes "48.8566".
        latStr.value = String.format(Locale.US, "%.4f", coords.first)
        lonStr.value = String.format(Locale.US, "%.4f", coords.second)
    } else {
        errorMessage.value = "Could not auto-find coords. You can leave them blank and LYRA will monitor via name."
    }
}
