package com.example.lyra.sidereal

import android.content.Context
import android.location.Geocoder
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Place name to (latitude, longitude) through Android's Geocoder. Returns null without a context,
 * when no geocoder is present, when nothing matches, or on any lookup error.
 */
object GeocodingService {
    suspend fun resolveCoordinates(context: Context?, query: String): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        if (context == null || query.isBlank() || !Geocoder.isPresent()) return@withContext null
        try {
            @Suppress("DEPRECATION")
            val address = Geocoder(context, Locale.getDefault()).getFromLocationName(query.trim(), 1)?.firstOrNull()
            if (address != null) Pair(address.latitude, address.longitude) else null
        } catch (e: Exception) {
            Log.w("GeocodingService", "Geocoding failed for '$query': ${e.message}")
            null
        }
    }
}
