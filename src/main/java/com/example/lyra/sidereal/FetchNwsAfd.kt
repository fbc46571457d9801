/*
 * Fetches the newest LWX Area Forecast Discussion from the weather.gov API and turns it into at
 * most one OsintDispatch. A first GET lists products of that type. Only the first entry of its
 * @graph array is used, and that entry's id drives a second GET for the product body. The body
 * goes through unescapeHtml, a short BLUF is cut from a named section or from the opening lines,
 * and hazard keywords raise the priority. A non-200 status, missing array, blank id or blank text
 * yields an empty list, and finally blocks disconnect both connections.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.OsintSource
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The work runs on Dispatchers.IO because HttpURLConnection blocks the calling thread. Network and
 * JSON exceptions are not caught here and propagate to the caller.
 */
suspend fun OsintCollector.fetchNwsAfd(): List<OsintDispatch> = withContext(Dispatchers.IO) {
    val dispatches = mutableListOf<OsintDispatch>()
    val url = URL("https://api.weather.gov/products/types/AFD/locations/LWX")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 10000
    conn.readTimeout = 10000
    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")

    try {
        if (conn.responseCode == 200) {
            val jsonText = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(jsonText)
            // Returning early from withContext still runs the outer finally, so conn is
            // disconnected on this path too.
            val graph = json.optJSONArray("@graph") ?: return@withContext emptyList()
            
            if (graph.length() == 0) return@withContext emptyList()
            
            // Index 0 is treated as the latest product; no sorting is done, so this depends on the
            // order the API lists products in.
            val latest = graph.getJSONObject(0)
            val prodId = latest.optString("id", "")
            // If issuanceTime is absent, the current instant in ISO-8601 form is used, and that
            // value feeds both the title and publishedAt.
            val issuance = latest.optString("issuanceTime", Instant.now().toString())
            
            if (prodId.isBlank()) return@withContext emptyList()
            
            // Fetch product text
            val prodUrl = URL("https://api.weather.gov/products/$prodId")
            val prodConn = prodUrl.openConnection() as HttpURLConnection
            prodConn.requestMethod = "GET"
            prodConn.connectTimeout = 10000
            prodConn.readTimeout = 10000
            prodConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")
            
            try {
                if (prodConn.responseCode == 200) {
                    val prodJsonText = prodConn.inputStream.bufferedReader().use { it.readText() }
                    val prodJson = JSONObject(prodJsonText)
                    val rawText = prodJson.optString("productText", "")
                    val productText = unescapeHtml(rawText)
                    
                    if (productText.isNotBlank()) {
                        // Try to extract key message section as the short BLUF
                        val pattern = Pattern.compile("\\.(?:KEY MESSAGES|WHAT HAS CHANGED|SYNOPSIS)\\.\\.\\.(.*?)(?:\\n\\n\\.\\.|\\n&&|\\n\\.[A-Z]|\\z)", Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
                        // The regex takes the first of the KEY MESSAGES, WHAT HAS CHANGED or
                        // SYNOPSIS headers in text order. It lazily captures up to a blank line
                        // plus "..", a "&&" line, a line starting with a dot and a capital letter,
                        // or the end of the text. DOTALL lets the capture cross newlines.
                        val matcher = pattern.matcher(productText)
                        // Both branches are capped at 300 characters: a 450-character section
                        // becomes its first 297 characters plus "...".
                        val shortBluf = if (matcher.find()) {
                            // Runs of whitespace collapse to one space, so "Rain\n   ends" becomes
                            // "Rain ends".
                            matcher.group(1)?.replace(Regex("\\s+"), " ")?.trim() ?: ""
                        } else {
                            // fallback to first 3 clean lines
                            val lines = productText.lines()
                                .map { it.trim() }
                                .filter { it.isNotEmpty() && !it.startsWith("000") && !it.startsWith("FXUS") }
                            // Blank lines and lines starting with "000" or "FXUS" are dropped, and
                            // the first three remaining lines are joined with spaces.
                            lines.take(3).joinToString(" ")
                        }.let { if (it.length > 300) it.take(297) + "..." else it }
                        
                            // take(16) keeps the "YYYY-MM-DDTHH:MM" part of an ISO timestamp, and
                            // the T becomes a space before "Z" is appended.
                            val title = "NWS Baltimore/DC: Area Forecast Discussion (${issuance.take(16).replace("T", " ")}Z)"
                        
                        // Check for hazard priority words
                        val hazardWords = listOf("SEVERE THUNDERSTORM", "TORNADO", "GALE WARNING", "STORM WARNING", "FLASH FLOOD")
                        val upperText = productText.uppercase()
                        // The check is a plain substring match on the upper-cased text, so
                        // "TORNADOES" also hits "TORNADO". Any hit gives PRIORITY; this function
                        // never assigns FLASH.
                        val priority = if (hazardWords.any { upperText.contains(it) }) OsintPriority.PRIORITY else OsintPriority.ROUTINE
                        
                        // The dispatchId comes only from prodId, so fetching the same product
                        // again gives the same id.
                        dispatches.add(
                            OsintDispatch(
                                source = OsintSource.NWS_REGIONAL_WX,
                                dispatchId = "NWS_AFD_$prodId",
                                title = title,
                                publishedAt = issuance,
                                precedence = priority,
                                bluf = shortBluf,
                                fullText = productText,
                                sourceUrl = "https://api.weather.gov/products/$prodId",
                                tags = "NWS_REGIONAL_WX,WEATHER,LOCAL_MONITOR,21122,ANNE_ARUNDEL,LWX"
                            )
                        )
                    }
                }
            } finally {
                prodConn.disconnect()
            }
        }
    } finally {
        conn.disconnect()
    }
    
    // The result is empty unless every check passed, and then it holds exactly one dispatch.
    dispatches
}
