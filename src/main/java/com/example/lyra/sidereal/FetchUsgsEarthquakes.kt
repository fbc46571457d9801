/*
 * Downloads the USGS significant-earthquakes GeoJSON feed for the past month on the IO dispatcher.
 * It reads at most the first ten features and turns each one into an OsintDispatch, whose
 * precedence, summary and tags follow from the magnitude and tsunami flag. A response code other
 * than 200 yields an empty list. Errors from connecting, reading or parsing are not caught and
 * reach the caller, but the finally block disconnects the connection in every case.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.OsintSource
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the significant seismic feed from the USGS Earthquake Hazards Program.
 */
suspend fun fetchUsgsEarthquakes(): List<OsintDispatch> = withContext(Dispatchers.IO) {
    val results = mutableListOf<OsintDispatch>()
    val url = URL("https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/significant_month.geojson")
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    // Both timeouts are in milliseconds, so connecting and reading each give up after ten seconds.
    connection.connectTimeout = 10000
    connection.readTimeout = 10000
    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")

    try {
        if (connection.responseCode == 200) {
            // The whole body is read into one string, and use closes the reader afterwards.
            val stream = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            val root = JSONObject(stream)
            val features = root.optJSONArray("features") ?: JSONArray()
            // A missing features array was replaced by an empty one, so this loop then runs zero
            // times; 14 features give ten dispatches and 3 give three.
            for (i in 0 until minOf(features.length(), 10)) {
                val feat = features.getJSONObject(i)
                val id = feat.optString("id", "")
                val props = feat.optJSONObject("properties") ?: JSONObject()
                val mag = props.optDouble("mag", 0.0)
                val place = props.optString("place", "Unknown location")
                val timeMs = props.optLong("time", 0L)
                val title = props.optString("title", "M $mag - $place")
                val linkUrl = props.optString("url", "")
                val tsunamiFlag = props.optInt("tsunami", 0)
                // A missing time defaults to 0, which formats as 1970-01-01T00:00:00Z.
                val timeIso = Instant.ofEpochMilli(timeMs).toString()

                // A missing mag defaults to 0.0 and so gives ROUTINE. For example, M6.5 with
                // tsunami 1 is FLASH, M6.5 without it is PRIORITY, and M5.9 is ROUTINE.
                val isFlash = mag >= 7.0 || tsunamiFlag == 1
                val precedence = if (isFlash) OsintPriority.FLASH else if (mag >= 6.0) OsintPriority.PRIORITY else OsintPriority.ROUTINE
                val bluf = "M$mag earthquake detected $place. Tsunami alert: ${if (tsunamiFlag == 1) "YES - ADVISORY ISSUED" else "None"}."
                val tags = mutableListOf("USGS_GEOHAZARD", "GEOHAZARDS", "SEISMIC")
                if (tsunamiFlag == 1) tags.add("TSUNAMI")
                if (mag >= 7.0) tags.add("MAJOR_SEISMIC")

                results.add(
                    OsintDispatch(
                        source = OsintSource.GEOHAZARD,
                        dispatchId = "USGS_$id",
                        title = "USGS: ${title.take(80)}",
                        publishedAt = timeIso,
                        precedence = precedence,
                        bluf = bluf,
                        fullText = "USGS Significant Seismic Event\nMagnitude: $mag\nLocation: $place\nTime: $timeIso\nTsunami Warning: $tsunamiFlag\nDetails: $linkUrl",
                        sourceUrl = linkUrl.ifBlank { null },
                        tags = tags.joinToString(",")
                    )
                )
            }
        }
    } finally {
        connection.disconnect()
    }
    results
}
