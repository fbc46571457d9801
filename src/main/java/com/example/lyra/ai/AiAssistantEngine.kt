package com.example.lyra.ai

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

// Date normalisation and the JSON extraction helpers used to read assistant replies.
object AiAssistantEngine {

    private val easternZone: ZoneId =
        ZoneId.of("America/New_York")

    /**
     * Order matters: the strict ISO check runs before the flexible one, and the month-name search
     * is unanchored, so it runs last to avoid catching text the numeric forms should handle.
     */
    fun normalizeDate(
        raw: String?,
        defaultDateStr: String,
        referenceYear: Int = 2026
    ): String {
        // Null, blank and unrecognised input all fall back to defaultDateStr, so callers always
        // get a string back.
        if (raw.isNullOrBlank()) return defaultDateStr
        val name = raw.trim()

        if (name.equals("today", ignoreCase = true)) return defaultDateStr
        if (name.equals("tomorrow", ignoreCase = true)) {
            // Relative words are resolved against defaultDateStr, which must be ISO (yyyy-MM-dd).
            // Otherwise it is returned unchanged.
            return try {
                LocalDate.parse(defaultDateStr).plusDays(1).toString()
            } catch (_: Exception) {
                defaultDateStr
            }
        }
        if (name.equals("yesterday", ignoreCase = true)) {
            return try {
                LocalDate.parse(defaultDateStr).minusDays(1).toString()
            } catch (_: Exception) {
                defaultDateStr
            }
        }

        if (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(name)) {
            return name
        }

        // Flexible ISO: 2026-06-5 or 2026-6-05
        val flexIso = Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$").find(name)
        if (flexIso != null) {
            val y = flexIso.groupValues[1].toInt()
            val m = flexIso.groupValues[2].toInt()
            val d = flexIso.groupValues[3].toInt()
            // Pads to fixed width, e.g. "2026-6-5" becomes "2026-06-05".
            return "%04d-%02d-%02d".format(y, m, d)
        }

        // Handle bare numeric dates like "6/5", "6-5", "06.5"
        val mdMatch = Regex("^(\\d{1,2})[/.-](\\d{1,2})$").find(name)
        if (mdMatch != null) {
            val m = mdMatch.groupValues[1].toInt()
            val d = mdMatch.groupValues[2].toInt()
            // With no year given, referenceYear is used: "6/5" becomes "2026-06-05" with the
            // default.
            return "%04d-%02d-%02d".format(referenceYear, m, d)
        }

        // Also handle MM-DD-YYYY and MM/DD/YYYY
        val mdyMatch = Regex("^(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})$").find(name)
        if (mdyMatch != null) {
            val m = mdyMatch.groupValues[1].toInt()
            val d = mdyMatch.groupValues[2].toInt()
            val y = mdyMatch.groupValues[3].toInt()
            return "%04d-%02d-%02d".format(y, m, d)
        }

        // Parse "June 5", "Jun 5th, 2026", etc.
        val monthNameMatch = Regex(
            "(?i)(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:tember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+(\\d{1,2})(?:st|nd|rd|th)?(?:,?\\s*(\\d{4}))?"
        ).find(name)
        if (monthNameMatch != null) {
            val monStr = monthNameMatch.groupValues[1].lowercase()
            val day = monthNameMatch.groupValues[2].toInt()
            val year = monthNameMatch.groupValues[3]
            // The regex only admits these twelve prefixes, so the else branch is never taken.
            val mon = when {
                monStr.startsWith("jan") -> 1
                monStr.startsWith("feb") -> 2
                monStr.startsWith("mar") -> 3
                monStr.startsWith("apr") -> 4
                monStr.startsWith("may") -> 5
                monStr.startsWith("jun") -> 6
                monStr.startsWith("jul") -> 7
                monStr.startsWith("aug") -> 8
                monStr.startsWith("sep") -> 9
                monStr.startsWith("oct") -> 10
                monStr.startsWith("nov") -> 11
                monStr.startsWith("dec") -> 12
                else -> 1
            }
            val yr = if (year.isNotBlank()) year.toInt() else referenceYear
            return "%04d-%02d-%02d".format(yr, mon, day)
        }

        return defaultDateStr
    }

    /**
     * Tries the whole text, then the first fenced code block, then the span from the first '{' to
     * the last '}'. Returns null only when all three fail to parse.
     */
    fun extractJsonObject(text: String): JSONObject? {
        val clean = text.trim()
        try {
            return JSONObject(clean)
        } catch (_: Exception) {
        }

        val codeBlockRegex = Regex("```(?:json|JSON)?\\s*([\\s\\S]*?)\\s*```")
        val match = codeBlockRegex.find(clean)
        if (match != null) {
            try {
                return JSONObject(match.groupValues[1].trim())
            } catch (_: Exception) {
            }
        }

        // A stray brace in the surrounding prose widens this span, and the parse then fails.
        val start = clean.indexOf('{')
        val end = clean.lastIndexOf('}')
        if (start >= 0 && end > start) {
            try {
                val sub = clean.substring(start, end + 1).trim()
                return JSONObject(sub)
            } catch (_: Exception) {
            }
        }

        return null
    }

    /**
     * Never returns null. Keys are tried in a fixed priority order and the first one present wins.
     * A single object is wrapped in a one-element array. An empty array means no known key was
     * found.
     */
    fun extractActionsArray(json: JSONObject): JSONArray {
        val actionsArray = json.optJSONArray("actions")
        if (actionsArray != null) return actionsArray

        val actionsObj = json.optJSONObject("actions")
        if (actionsObj != null) {
            return JSONArray().apply { put(actionsObj) }
        }

        json.optJSONArray("action")?.let { return it }
        json.optJSONObject("action")?.let {
            return JSONArray().apply { put(it) }
        }

        json.optJSONArray("todos")?.let { return it }
        json.optJSONObject("todos")?.let {
            return JSONArray().apply { put(it) }
        }

        json.optJSONArray("todo")?.let { return it }
        json.optJSONObject("todo")?.let {
            return JSONArray().apply { put(it) }
        }

        json.optJSONArray("tasks")?.let { return it }
        json.optJSONObject("tasks")?.let {
            return JSONArray().apply { put(it) }
        }
        json.optJSONArray("task")?.let { return it }
        json.optJSONObject("task")?.let {
            return JSONArray().apply { put(it) }
        }

        // From here on only array values are accepted. An object under these keys is ignored.
        json.optJSONArray("actions_taken")?.let { return it }
        json.optJSONArray("system_actions")?.let { return it }

        json.optJSONArray("events")?.let { return it }
        json.optJSONArray("executed_actions")?.let { return it }

        json.optJSONArray("items")?.let { return it }


        return JSONArray()
    }

}
