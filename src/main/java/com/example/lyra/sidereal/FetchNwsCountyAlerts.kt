/*
 * Polls active weather.gov alerts for zone MDZ014 and maps each feature to a CIVIL_EMERGENCY
 * OsintDispatch. One GET on Dispatchers.IO reads the features array. Each feature's properties
 * supply id, event, headline, description, instruction, severity and sent time, with defaults
 * where a field is absent. Text goes through unescapeHtml, a rule ladder picks FLASH, PRIORITY or
 * ROUTINE, and a short BLUF plus a labeled full report are built. A non-200 status or a missing
 * features array gives an empty list, and the connection is always disconnected in finally.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.OsintSource
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun OsintCollector.fetchNwsCountyAlerts(): List<OsintDispatch> = withContext(Dispatchers.IO) {
    val dispatches = mutableListOf<OsintDispatch>()
    val url = URL("https://api.weather.gov/alerts/active?zone=MDZ014")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 10000
    conn.readTimeout = 10000
    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")

    try {
        if (conn.responseCode == 200) {
            val jsonText = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(jsonText)
            val features = json.optJSONArray("features") ?: return@withContext emptyList()
            
            for (i in 0 until features.length()) {
                val feat = features.getJSONObject(i)
                // A feature without a properties object is skipped and produces no dispatch.
                val props = feat.optJSONObject("properties") ?: continue
                
                // The id comes from properties.id first, then the feature-level id, then an empty
                // string.
                val featId = props.optString("id", feat.optString("id", ""))
                val event = props.optString("event", "Weather Alert")
                val headline = props.optString("headline", "")
                val description = props.optString("description", "")
                // NWS sends "instruction": null for alerts without one; optString would give "null".
                val instruction = if (props.isNull("instruction")) "" else props.optString("instruction", "")
                val severity = props.optString("severity", "Unknown")
                val sent = props.optString("sent", Instant.now().toString())
                
                // A blank headline falls back to the event name, which itself defaults to "Weather
                // Alert".
                val cleanHead = unescapeHtml(headline.ifBlank { event })
                val cleanDesc = unescapeHtml(description)
                val cleanInst = unescapeHtml(instruction)
                
                // Priority classification
                val priority = when {
                    // The first true branch wins, and severity is matched case-sensitively. For
                    // example, event "Tornado Watch" with severity "Moderate" becomes FLASH
                    // through the TORNADO rule before the Moderate check is reached.
                    severity in listOf("Extreme", "Severe") -> OsintPriority.FLASH
                    event.uppercase().contains("TORNADO") -> OsintPriority.FLASH
                    event.uppercase().contains("FLASH FLOOD") -> OsintPriority.FLASH
                    // For example, "Winter Weather Advisory" with severity "Minor" becomes
                    // PRIORITY through the ADVISORY keyword.
                    severity == "Moderate" || 
                    event.uppercase().contains("WARNING") || 
                    event.uppercase().contains("ADVISORY") || 
                    event.uppercase().contains("WATCH") -> OsintPriority.PRIORITY
                    else -> OsintPriority.ROUTINE
                }
                
                // Construct short BLUF
                var shortBluf = cleanHead
                // The BLUF keeps only the first 150 characters of the instruction; the full text
                // below keeps all of it.
                if (cleanInst.isNotBlank()) {
                    shortBluf += " Directive: ${cleanInst.take(150)}"
                }
                
                // Full report text
                val fullText = buildString {
                    // The full text has Headline and Description sections every time, but the
                    // Instructions section appears only when there is an instruction.
                    append("NWS ACTIVE ALERT: $event\n")
                    append("Severity: $severity\n")
                    append("Headline: $cleanHead\n\n")
                    append("Description:\n$cleanDesc\n")
                    if (cleanInst.isNotBlank()) {
                        append("\nInstructions:\n$cleanInst\n")
                    }
                }
                
                dispatches.add(
                    OsintDispatch(
                        source = OsintSource.CIVIL_EMERGENCY,
                        dispatchId = "NWS_ALERT_${featId.takeLast(40)}", // Keep IDs short
                        title = "NWS Alert: $event (Anne Arundel / 21122)",
                        publishedAt = sent,
                        precedence = priority,
                        bluf = shortBluf,
                        fullText = fullText,
                        sourceUrl = props.optString("@id", "https://api.weather.gov/alerts/$featId"),
                        tags = "CIVIL_EMERGENCY,WEATHER,LOCAL_MONITOR,21122,ANNE_ARUNDEL,MDZ014"
                    )
                )
            }
        }
    } finally {
        conn.disconnect()
    }
    
    // The list has one dispatch per feature that has properties, in feed order, and is empty for
    // an empty feed.
    dispatches
}
