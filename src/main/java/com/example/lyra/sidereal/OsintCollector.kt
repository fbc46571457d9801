package com.example.lyra.sidereal

import android.util.Log
import com.example.lyra.data.models.OsintDispatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Direct OSINT ingest: runs the five feed fetchers (S2 wire, NOAA SWPC, USGS, NWS AFD, NWS alerts)
 * side by side on the IO dispatcher. A source that fails contributes nothing; the others' results
 * are still returned, in that source order.
 */
object OsintCollector {
    private const val TAG = "OsintCollector"

    suspend fun fetchAll(): List<OsintDispatch> = withContext(Dispatchers.IO) {
        coroutineScope {
            listOf(
                async { isolated("S2 wire") { fetchS2Wire() } },
                async { isolated("NOAA SWPC") { fetchNoaaSpaceWeather() } },
                async { isolated("USGS") { fetchUsgsEarthquakes() } },
                async { isolated("NWS AFD") { fetchNwsAfd() } },
                async { isolated("NWS alerts") { fetchNwsCountyAlerts() } }
            ).flatMap { it.await() }
        }
    }

    private suspend fun isolated(name: String, fetch: suspend () -> List<OsintDispatch>): List<OsintDispatch> =
        try {
            fetch()
        } catch (e: Exception) {
            Log.w(TAG, "$name fetch failed: ${e.message}")
            emptyList()
        }

    /**
     * Turns an HTML fragment into plain text: tags are dropped and character entities decoded
     * (named ones and &#NN; / &#xNN;). &amp; is decoded last, so "&amp;lt;" stays "&lt;".
     */
    fun unescapeHtml(html: String): String {
        val noTags = html.replace(Regex("</?[A-Za-z][^>]*>"), "")
        val numeric = Regex("&#(x[0-9A-Fa-f]+|[0-9]+);").replace(noTags) { m ->
            val v = m.groupValues[1]
            val code = if (v.startsWith("x")) v.drop(1).toIntOrNull(16) else v.toIntOrNull()
            if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else m.value
        }
        return numeric
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .trim()
    }
}
