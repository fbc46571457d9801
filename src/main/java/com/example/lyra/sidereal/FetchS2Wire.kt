/*
 * Downloads the public web preview of one message channel, cuts its HTML into per-message blocks
 * and turns each into a RawPost holding the post id, timestamp and unescaped text. Consecutive
 * posts are then merged when an open report has not reached its end marker, so a report split over
 * several messages becomes one record. Each merged record gets a precedence, a title, a
 * bottom-line summary and comma-joined tags from uppercase substring checks, and becomes an
 * OsintDispatch. The finally block disconnects whether parsing finishes or throws.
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
import java.util.regex.Pattern

internal fun fetchS2Wire(): List<OsintDispatch> {
    val list = mutableListOf<OsintDispatch>()
    val url = URL("https://t.me/s/S2undergroundWire")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 12000
    conn.readTimeout = 12000
    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")
    
    try {
        // Any status other than 200 yields an empty list rather than an error, and the finally
        // block still disconnects.
        if (conn.responseCode != 200) return emptyList()
        val html = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        
        val rawPosts = mutableListOf<RawPost>()
        // Splitting on the wrapper class name leaves everything before the first message in
        // blocks[0], which the loop skips by starting at index 1.
        val blocks = html.split("class=\"tgme_widget_message_wrap")
        for (i in 1 until blocks.size) {
            val block = blocks[i]
            val postMatcher = Pattern.compile("data-post=\"([^\"]+)\"").matcher(block)
            val timeMatcher = Pattern.compile("<time[^>]*datetime=\"([^\"]+)\"").matcher(block)
            val textMatcher = Pattern.compile("<div class=\"tgme_widget_message_text[^\"]*\"[^>]*>(.*?)</div>", Pattern.DOTALL).matcher(block)
            
            // A block needs both a post id and a text div to be kept, while the time tag is
            // optional.
            if (postMatcher.find() && textMatcher.find()) {
                val dispatchId = postMatcher.group(1)?.trim() ?: continue
                // Without a time tag the fetch moment is used, so such posts carry the scrape time
                // rather than the posting time.
                val publishedAt = if (timeMatcher.find()) timeMatcher.group(1)?.trim() ?: "" else Instant.now().toString()
                
                var cleanContent = textMatcher.group(1) ?: continue
                // Line breaks become newlines before unescaping, so the later lines() split and
                // the BLUF pattern's blank-line and dash stops can see paragraph structure.
                cleanContent = cleanContent.replace(Regex("(?i)<br\\s*/?>"), "\n")
                val unescapedText = OsintCollector.unescapeHtml(cleanContent)
                if (unescapedText.isNotBlank()) {
                    rawPosts.add(RawPost(dispatchId, publishedAt, unescapedText))
                }
            }
        }

        // Stitch together multi-part reports
        val stitchedPosts = mutableListOf<RawPost>()
        for (p in rawPosts) {
            // A post joins the previous merged record only if that record looks like a report
            // ("The Wire" in its first 120 chars or //BLUF: anywhere), lacks //END REPORT//, and
            // the current post does not open a new report. For example, a BLUF post without the
            // end marker followed by a plain paragraph becomes one record.
            val isContinuation = if (stitchedPosts.isNotEmpty()) {
                val prev = stitchedPosts.last()
                val prevIsWire = prev.clean.take(120).contains("The Wire", ignoreCase = true) || prev.clean.contains("//BLUF:", ignoreCase = true)
                val prevIsComplete = prev.clean.contains("//END REPORT//")
                val currIsNewWire = p.clean.take(120).contains("The Wire", ignoreCase = true) || p.clean.take(120).contains("//BLUF:", ignoreCase = true)
                
                prevIsWire && !prevIsComplete && !currIsNewWire
            } else false
            
            if (isContinuation) {
                val prev = stitchedPosts.last()
                // Appending mutates the last record in place, so the merged record keeps the id
                // and timestamp of its first part.
                prev.clean += "\n\n" + p.clean
            } else {
                stitchedPosts.add(p)
            }
        }

        val criticalEnergyKeywords = listOf("OIL EXECUTIVES", "FUEL CRISIS", "PRICE HIKE", "GASOLINE", "DIESEL", "REFINERY OFFLINE", "YANBU", "OIL TERMINAL", "SHANGHAI OIL")
        
        // Energy, kinetic and infrastructure keywords that raise a dispatch to priority
        val criticalKineticSpikes = listOf("FIGHTER AIRCRAFT", "SHOOT DOWN", "MISSILE STRIKE", "STRAIT OF HORMUZ", "DRONE STRIKE", "HOUTHI")
        val criticalInfrastructureSpikes = listOf("POWER OUTAGE", "GRID FAILURE", "SABOTAGE ATTACK", "FLOCK SENSORS")
        
        val allPriorityKeywords = criticalEnergyKeywords + criticalKineticSpikes + criticalInfrastructureSpikes

        for (p in stitchedPosts) {
            val dispatchId = p.dispatchId
            val publishedAt = p.publishedAt
            val clean = p.clean
            val cleanUpper = clean.uppercase()
            
            // Checks run top to bottom, so explicit FLASH markers beat PRIORITY markers, which
            // beat the keyword list. Matching runs on uppercased text, so it ignores case.
            val priority = when {
                cleanUpper.contains("//FLASH//") || cleanUpper.contains("PRIORITY: FLASH") || cleanUpper.contains("PRECEDENCE: FLASH") -> OsintPriority.FLASH
                cleanUpper.contains("//PRIORITY//") || cleanUpper.contains("PRIORITY: IMMEDIATE") -> OsintPriority.PRIORITY
                allPriorityKeywords.any { cleanUpper.contains(it) } -> OsintPriority.PRIORITY
                else -> OsintPriority.ROUTINE
            }
            
            val lines = clean.lines().map { it.trim() }.filter { it.isNotEmpty() }
            
            var title = "S2 Underground - The Wire Dispatch"
            // The first of the first four non-blank lines that matches becomes the title. For
            // example, "//The Wire//" becomes "The Wire", because the slashes turn into spaces and
            // the ends are trimmed.
            for (line in lines.take(4)) {
                if (line.startsWith("//") || line.contains("The Wire", ignoreCase = true) || line.contains("Z ")) {
                    title = line.replace("//", " ").trim()
                    break
                }
            }
            // If no candidate line was found, the default title is replaced by the first line, cut
            // to 80 chars.
            if (title == "S2 Underground - The Wire Dispatch" && lines.isNotEmpty()) {
                title = lines[0].take(80)
            }
            
            var bluf = ""
            // The lazy group stops at the next //, a blank line, a newline followed by a dash, or
            // the end of the text. For example, "//BLUF: Fuel stocks fall.\n- detail" gives "Fuel
            // stocks fall.".
            val blufPattern = Pattern.compile("//BLUF:\\s*(.*?)(?://|\\n\\n|\\n-|$)", Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
            val blufMatcher = blufPattern.matcher(clean)
            if (blufMatcher.find()) {
                bluf = (blufMatcher.group(1) ?: "").replace('\n', ' ').trim()
                if (bluf.endsWith("//")) bluf = bluf.removeSuffix("//").trim()
            } else {
                // Without a BLUF marker, the summary is the first later line that is not a //
                // header or dash bullet and is longer than 20 chars, capped at 200.
                for (line in lines.drop(1)) {
                    if (!line.startsWith("//") && !line.startsWith("-") && line.length > 20) {
                        bluf = line.take(200)
                        break
                    }
                }
            }
            // As a last resort the first line is used, uncapped.
            if (bluf.isBlank() && lines.isNotEmpty()) {
                bluf = lines[0]
            }
            
            // Every dispatch gets the two base tags, and each matching group adds its tags once,
            // with the energy group adding two.
            val tags = mutableListOf("S2_THE_WIRE", "DEFENSE")
            if (listOf("PIPELINE", "GRID", "POWER", "INFRASTRUCTURE", "DIESEL", "GASOLINE", "ENERGY", "REFINERY").any { cleanUpper.contains(it) }) {
                tags.add("INFRASTRUCTURE")
            }
            if (listOf("COMMUNICATIONS", "INTERNET", "RADIO", "TELECOM").any { cleanUpper.contains(it) }) {
                tags.add("COMMS")
            }
            if (listOf("MISSILE", "STRIKE", "HOUTHI", "IRAN", "COLLAPSE", "COMBAT", "WAR", "SHOOT DOWN").any { cleanUpper.contains(it) }) {
                tags.add("KINETIC")
            }
            if (listOf("OIL EXECUTIVES", "FUEL CRISIS", "PRICE HIKE", "DIESEL", "GASOLINE", "REFINERY", "YANBU").any { cleanUpper.contains(it) }) {
                tags.add("ENERGY_CRISIS")
                tags.add("STRATEGIC_ALERT")
            }

            // The source link is built from the post's data-post value.
            list.add(
                OsintDispatch(
                    source = OsintSource.S2_WIRE,
                    dispatchId = dispatchId,
                    title = title,
                    publishedAt = publishedAt,
                    precedence = priority,
                    bluf = bluf,
                    fullText = clean,
                    sourceUrl = "https://t.me/$dispatchId",
                    tags = tags.joinToString(",")
                )
            )
        }
    } finally {
        // Disconnecting here runs on the normal path and on any exception thrown while reading or
        // parsing.
        conn.disconnect()
    }
    return list
}
