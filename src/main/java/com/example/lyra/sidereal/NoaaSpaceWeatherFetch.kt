/*
 * Downloads the NOAA SWPC alerts JSON array on the IO dispatcher. It turns up to the first 15
 * alerts with a non-blank message into OsintDispatch records, taking a headline, a precedence and
 * tags from each message's text. A non-200 response gives an empty list, while network or JSON
 * exceptions pass up to the caller.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.OsintSource
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * NOAA Space Weather Prediction Center — alerts feed.
 *
 * Geomagnetic storm warnings, solar radiation storms, radio blackouts.
 */
internal suspend fun fetchNoaaSpaceWeather(): List<OsintDispatch> = withContext(Dispatchers.IO) {
    val out = ArrayList<OsintDispatch>()
    val url = URL("https://services.swpc.noaa.gov/products/alerts.json")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 10_000
    conn.readTimeout = 10_000
    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")
    try {
        // The early return from withContext still runs the finally block, so the connection is
        // disconnected on this path too.
        if (conn.responseCode != 200) return@withContext emptyList()
        val body = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        val arr = JSONArray(body)
        // Caps the work at 15 entries: a feed of 40 alerts reads indices 0 to 14, and a feed of 3
        // reads all three.
        val cap = minOf(arr.length(), 15)
        for (i in 0 until cap) {
            val item = arr.getJSONObject(i)
            val issueTime = item.optString("issue_datetime", "")
            val message = item.optString("message", "")
            if (message.isBlank()) continue

            // First non-empty line is the fallback summary
            val firstLine = message.lines().map { it.trim() }.filter { it.isNotEmpty() }.firstOrNull() ?: "Space Weather Alert"
            // A line starting with SUMMARY:, WATCH: or WARNING: wins over the first non-empty
            // line, whatever its position in the message.
            val headline = message.lines()
                .map { it.trim() }
                .firstOrNull { it.startsWith("SUMMARY:") || it.startsWith("WATCH:") || it.startsWith("WARNING:") }
                ?: firstLine

            // Determine precedence from message
            val msgUpper = message.uppercase()
            // Branches are checked in order, so a message containing both G4 and G3 becomes FLASH
            // rather than PRIORITY.
            val prio = when {
                listOf("G4", "G5", "EXTREME", "SEVERE GEOMAGNETIC").any { msgUpper.contains(it) } -> OsintPriority.FLASH
                listOf("G3", "STRONG GEOMAGNETIC", "X-CLASS", "RADIO BLACKOUT R3", "R4", "R5").any { msgUpper.contains(it) } -> OsintPriority.PRIORITY
                else -> OsintPriority.ROUTINE
            }

            // Spaces in the issue time become underscores and colons are removed, which turns the
            // issue time into the id suffix.
            val entryId = "NOAA_SWPC_" + issueTime.replace(" ", "_").replace(":", "")
            // The two base tags are always present, and each keyword found anywhere in the
            // upper-cased message adds one more tag.
            val tags = buildList {
                add("NOAA_SPACE_WX")
                add("SPACE_WEATHER")
                if (msgUpper.contains("GEOMAGNETIC")) add("GEOMAGNETIC_STORM")
                if (msgUpper.contains("RADIO BLACKOUT")) add("RADIO_BLACKOUT")
                if (msgUpper.contains("SOLAR RADIATION")) add("SOLAR_RADIATION")
            }
            out.add(
                OsintDispatch(
                    source = OsintSource.SPACE_WEATHER,
                    dispatchId = entryId,
                    title = "NOAA SWPC: ${headline.take(80)}",
                    publishedAt = if (issueTime.contains(" ")) issueTime.replace(" ", "T") + "Z" else issueTime,
                    precedence = prio,
                    bluf = headline,
                    fullText = message,
                    sourceUrl = "https://www.swpc.noaa.gov/products/alerts-watches-and-warnings",
                    tags = tags.joinToString(","),
                )
            )
        }
    } finally {
        conn.disconnect()
    }
    out
}
