/*
 * Turns one chat message into app data changes through a language model. processUserMessage lists
 * active records with their ids in a system prompt, sends the prompt with the chat history, and
 * reads a JSON reply. Each entry in that reply's action list goes to executeAction, which maps
 * loose type names onto canonical ones and writes through LyraDatabaseHelper. When no action ran,
 * dynamicInterpretIntentsViaLlm asks a second model call for actions only.
 * performIntentRecoveryAndShield then applies regular expressions to the message and reply, adding
 * deletes, events, notes, completions or tasks that are still missing. Every step appends to one
 * shared executed list, and the recovery rules skip any kind of action already recorded there.
 */
package com.example.lyra.ai

import android.content.Context
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.data.models.AttentionCategory
import com.example.lyra.data.models.AttentionScope
import com.example.lyra.data.models.BillingCycle
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.EventCategory
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.PermitCategory
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.SubscriptionCategory
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.perigee.RentCalculator
import com.example.lyra.sidereal.GeocodingService
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * AiAssistantEngine
 * Backend of Lyra's AI Copilot.
 * Handles:
 * - Intelligent context collation from DB (Chores, Habits, Todos, Medications, Supplies, Inventory Items, and Budgets)
 * - OpenAI ChatCompletion API request body and response JSON processing.
 * - Medication, Supply Inventory, inventory ledger, and calendar scheduler state-reconciliation/rollovers
 */
// Date normalisation and the JSON extraction helpers used to read assistant replies.
object AiAssistantEngine {

    /**
     * Fixed zone for the current time in processUserMessage and for turning reminder instants back
     * into date and time strings. It ignores the device's own zone, so a device set elsewhere
     * still stores and shows Eastern wall-clock values. A reminder time such as 09:00 means 09:00
     * in this zone.
     */
    private val easternZone: ZoneId =
        ZoneId.of("America/New_York")

    /**
     * Turns loose date text into a yyyy-MM-dd string by trying fixed patterns in order and
     * returning the first match. Null, blank or unrecognised text returns defaultDateStr
     * unchanged. Relative words are resolved against defaultDateStr rather than the clock, so
     * callers pass the current date there. Examples with referenceYear 2030: "6/5" gives
     * 2030-06-05, "June 5th, 2031" gives 2031-06-05, "2030-6-5" gives 2030-06-05, and "next
     * Monday" gives defaultDateStr.
     */
    fun normalizeDate(
        raw: String?,
        defaultDateStr: String,
        referenceYear: Int = 2026
    ): String {
        // Null and blank share the fallback, so a model action with no date quietly lands on the
        // default, which executeAction sets to the current date.
        if (raw.isNullOrBlank()) return defaultDateStr
        val dateText = raw.trim()

        if (dateText.equals("today", ignoreCase = true)) return defaultDateStr
        // Parsing defaultDateStr fails when a caller passes a default that is not ISO. The catch
        // then returns that default as it is, so "tomorrow" and "yesterday" never throw out of
        // this method.
        if (dateText.equals("tomorrow", ignoreCase = true)) {
            return try {
                LocalDate.parse(defaultDateStr).plusDays(1).toString()
            } catch (_: Exception) {
                defaultDateStr
            }
        }
        if (dateText.equals("yesterday", ignoreCase = true)) {
            return try {
                LocalDate.parse(defaultDateStr).minusDays(1).toString()
            } catch (_: Exception) {
                defaultDateStr
            }
        }

        // Strict ISO text is returned exactly as typed. No branch checks that the month and day
        // exist, so text such as 2030-13-40 passes through. Code that needs a real date, such as
        // the snooze and reminder branches, parses the result and catches the failure.
        if (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(dateText)) {
            return dateText
        }

        // Flexible ISO: 2026-06-5 or 2026-6-05
        val flexIso = Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$").find(dateText)
        // Single-digit parts are zero-padded so results compare correctly as strings: "2030-6-5"
        // becomes "2030-06-05". Callers compare stored dates with == and, in the recovery path,
        // with >, which only orders this padded form correctly.
        if (flexIso != null) {
            val y = flexIso.groupValues[1].toInt()
            val m = flexIso.groupValues[2].toInt()
            val d = flexIso.groupValues[3].toInt()
            return "%04d-%02d-%02d".format(y, m, d)
        }

        // Handle bare numeric dates like "6/5", "6-5", "06.5"
        val mdMatch = Regex("^(\\d{1,2})[/.-](\\d{1,2})$").find(dateText)
        // Two numbers with no year are read month first, so "6/5" means June 5 and "5/6" means May
        // 6. The year is referenceYear, not the year of defaultDateStr.
        if (mdMatch != null) {
            val m = mdMatch.groupValues[1].toInt()
            val d = mdMatch.groupValues[2].toInt()
            return "%04d-%02d-%02d".format(referenceYear, m, d)
        }

        // Also handle MM-DD-YYYY and MM/DD/YYYY
        val mdyMatch = Regex("^(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})$").find(dateText)
        // The three-part form is also month first: "12/31/2030" gives 2030-12-31. Both numeric
        // regexes are anchored at both ends, so a two-part date cannot match here and this branch
        // cannot overlap the one above.
        if (mdyMatch != null) {
            val m = mdyMatch.groupValues[1].toInt()
            val d = mdyMatch.groupValues[2].toInt()
            val y = mdyMatch.groupValues[3].toInt()
            return "%04d-%02d-%02d".format(y, m, d)
        }

        // Parse "June 5", "Jun 5th, 2026", etc.
        val monthNameMatch = Regex(
            "(?i)(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:tember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+(\\d{1,2})(?:st|nd|rd|th)?(?:,?\\s*(\\d{4}))?"
        ).find(dateText)
        // Unlike the numeric patterns, this regex is not anchored. It finds a month name inside
        // longer text such as "dinner on June 5 at noon", and the first such name wins. An ordinal
        // suffix after the day is skipped, and the year is optional, with or without a comma.
        if (monthNameMatch != null) {
            val monStr = monthNameMatch.groupValues[1].lowercase()
            val day = monthNameMatch.groupValues[2].toInt()
            val year = monthNameMatch.groupValues[3]
            // Each alternative in the regex begins with one of these three-letter prefixes, so any
            // match maps to a month and a regex match never reaches the else branch.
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
            // Without a year the reference year is used: "Jun 5th" with referenceYear 2030 gives
            // 2030-06-05.
            val yr = if (year.isNotBlank()) year.toInt() else referenceYear
            return "%04d-%02d-%02d".format(yr, mon, day)
        }

        return defaultDateStr
    }

    /**
     * Finds one JSON object in model output by trying three parses of growing leniency: the whole
     * trimmed text, then the body of the first fenced code block (tagged json, JSON or untagged),
     * then the span from the first '{' to the last '}'. Each failure is swallowed and the next try
     * runs; null means nothing parsed. Example: "Sure! {"reply":"ok"} Thanks" fails the first two
     * tries, and the span {"reply":"ok"} parses.
     */
    fun extractJsonObject(text: String): JSONObject? {
        val clean = text.trim()
        try {
            return JSONObject(clean)
        } catch (_: Exception) {
        }

        // The lazy body match stops at the first closing fence, so only the first fenced block is
        // tried; later blocks in the same text are not.
        val codeBlockRegex = Regex("```(?:json|JSON)?\\s*([\\s\\S]*?)\\s*```")
        val match = codeBlockRegex.find(clean)
        if (match != null) {
            try {
                return JSONObject(match.groupValues[1].trim())
            } catch (_: Exception) {
            }
        }

        // Taking the last closing brace keeps nested objects whole. Text holding two separate
        // objects yields a span that is not one valid object, so that parse fails and null is
        // returned.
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

    fun extractActionsArray(json: JSONObject): JSONArray {
        val actionsArray = json.optJSONArray("actions")
        // An array under "actions" wins even when it is empty, so a reply with "actions": []
        // beside a filled "tasks" array yields no actions.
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

        // From here only array values count. An object stored under one of these keys is passed
        // over and the search continues.
        json.optJSONArray("actions_taken")?.let { return it }
        json.optJSONArray("system_actions")?.let { return it }

        // Entries under "events" or "items" are treated as actions too. An entry without a type,
        // action, action_type or suitable name field reaches executeAction as an empty type,
        // matches no branch, and nothing is written.
        json.optJSONArray("events")?.let { return it }
        json.optJSONArray("executed_actions")?.let { return it }

        json.optJSONArray("items")?.let { return it }


        // This empty array is new and belongs to no JSON object.
        return JSONArray()
    }


    /**
     * Builds a one-day calendar event from the user message and assistant reply using regular
     * expressions only, or returns null; performIntentRecoveryAndShield does the insert. Negation
     * words in the message stop it first, then the lack of a scheduling phrase in both texts.
     * Date, location and time are looked for in the message before the reply. The title comes from
     * the reply's "event for X", then the message's "party for X", then a keyword fallback, with
     * any found location appended.
     */
    fun extractEventDetailsFromText(
        userMessage: String,
        replyText: String,
        defaultDateStr: String,
        referenceYear: Int
    ): MultiDayEvent? {
        // Skip creation if user explicitly negated or canceled planning
        val isNegation = Regex(
            "(?i)\\b(don't|do\\s+not|didn't|did\\s+not|no\\s+need|not\\s+need|don't\\s+need|cancel|remove|delete|never\\s+mind|stop|not\\s+an?\\s+(event|calendar))\\b"
        ).containsMatchIn(userMessage)
        
        // Only the user message is tested, so an assistant reply saying it will not create
        // anything does not stop this method; the caller checks the reply separately. A negation
        // word anywhere blocks creation: "stop by the bakery, then add dinner to the calendar"
        // returns null.
        if (isNegation) return null

        // Look for intent to schedule, plan, or book
        val intentMatch = Regex(
            "(?i)\\b(add(\\s+[a-z0-9\\s'-]{0,25}?)?\\s+to\\s+(the\\s+)?(calendar|system|schedule)|" +
            "put(\\s+[a-z0-9\\s'-]{0,25}?)?\\s+on\\s+(the\\s+)?(calendar|schedule)|" +
            "schedule(\\s+(an?|the))?\\s+(event|party|trip|vacation|appointment|meeting|celebration|dinner)|" +
            "create(\\s+(an?|the))?\\s+(event|party|trip|vacation|appointment|meeting|celebration)|" +
            "book(\\s+(an?|the))?\\s+(event|party|trip|vacation|flight|appointment)|" +
            "set(\\s+)?up(\\s+(an?|the))?\\s+(event|party|trip|celebration)|" +
            "(setting|organizing|throwing|hosting)\\s+up?\\s*a\\s+(party|celebration|trip|dinner)|" +
            "(birthday|anniversary|graduation|retirement)\\s+(party|dinner|celebration|gathering))\\b"
        ).find("$userMessage\n$replyText")

        if (intentMatch == null) return null

        // Extract parameters
        val dateRegex = Regex("(?i)\\b(\\d{4}-\\d{2}-\\d{2}|\\d{1,2}/\\d{1,2}(?:/\\d{4})?|(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:tember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+\\d{1,2}(?:st|nd|rd|th)?(?:,?\\s*\\d{4})?)\\b")
        // The first date-shaped text wins, message before reply. Relative words such as "tomorrow"
        // and weekday names are not in this regex, so such events fall to defaultDateStr.
        val eventDate = normalizeDate(dateRegex.find(userMessage)?.value ?: dateRegex.find(replyText)?.value, defaultDateStr, referenceYear)

        // Extract location
        val locationRegex = Regex("(?i)\\bat\\s+([A-Za-z0-9\\s.'&-]+?)(?:\\s+on|\\s+from|\\s+for|\\s+between|\\s*[,.]|$)")
        // The location is the shortest text after the word "at", up to " on", " from", " for", "
        // between", a comma, a period or the end. The message is searched before the reply.
        // Example: "dinner at the lake house on 6/5" gives "the lake house".
        val locationMatch = locationRegex.find(userMessage)?.groupValues?.get(1)?.trim() ?: locationRegex.find(replyText)?.groupValues?.get(1)?.trim()
        // Capped at 60 characters before it is used both as the location and in the title.
        val extractedLocation = locationMatch?.take(60)

        // Extract times
        val timeRegex = Regex("(?i)\\b(\\d{1,2}(?::\\d{2})?\\s*(?:am|pm|a\\.m\\.|p\\.m\\.)?\\s*(?:to|-|through)\\s*\\d{1,2}(?::\\d{2})?\\s*(?:am|pm|a\\.m\\.|p\\.m\\.))\\b")
        // Only ranges match, because the end time needs am or pm. "6 to 8pm" and "6:30pm - 9pm"
        // match, while a lone "7pm" does not, and then the notes hold no time.
        val timeMatch = timeRegex.find(userMessage)?.value ?: timeRegex.find(replyText)?.value

        // Build a descriptive title
        var eventTitle = ""
        val summaryMatch = Regex("(?i)(?:event\\s+for|creating\\s+an?\\s+event\\s+for|create\\s+an?\\s+event\\s+for)\\s+([A-Za-z0-9\\s.'&-]+?)(?:\\s+on|\\s+from|\\s*\\.|$)").find(replyText)?.groupValues?.get(1)?.trim()
        if (!summaryMatch.isNullOrBlank()) {
            // Remove leading 'Your'/'The' if present
            eventTitle = summaryMatch.replace(Regex("(?i)^(your|the)\\s+"), "")
            if (eventTitle.isNotEmpty()) {
                eventTitle = eventTitle[0].titlecase() + eventTitle.substring(1)
            }
        }
        if (eventTitle.isBlank()) {
            // Fallback from the user's own "party for X", "dinner for X" or similar wording,
            // stopping at " at", " on", " from" or the end. The suffix is always "'s Party",
            // whichever noun matched. Example: "dinner for my dad at noon" gives "dad", then
            // "Dad's Party".
            val userEventMatch = Regex("(?i)(?:party|event|celebration|dinner|appointment|meeting)\\s+for\\s+([A-Za-z0-9\\s.'&-]+?)(?:\\s+at|\\s+on|\\s+from|$)").find(userMessage)?.groupValues?.get(1)?.trim()
            if (!userEventMatch.isNullOrBlank()) {
                val entity = userEventMatch.replace(Regex("(?i)^(my|the)\\s+"), "").trim()
                eventTitle = "${entity}'s Party"
                if (eventTitle.isNotEmpty()) {
                    eventTitle = eventTitle[0].titlecase() + eventTitle.substring(1)
                }
            }
        }
        if (eventTitle.isBlank()) {
            // Last-resort titles depend only on keywords in the user message. The birthday test
            // comes before the plain "party" test, so a birthday party keeps the more specific
            // title.
            eventTitle = when {
                userMessage.contains(Regex("(?i)\\bbirthday\\s+(party|celebration|dinner)\\b")) -> "Birthday Celebration"
                userMessage.contains("party", ignoreCase = true) -> "Family Party"
                userMessage.contains("trip", ignoreCase = true) || userMessage.contains("vacation", ignoreCase = true) -> "Trip / Vacation"
                else -> "Scheduled Event"
            }
        }

        // Incorporate location into title
        if (!extractedLocation.isNullOrBlank() && !eventTitle.contains(extractedLocation, ignoreCase = true)) {
            // The location is appended only when the title does not already contain it (ignoring
            // case), so a title that already names the place is not suffixed again.
            eventTitle += " at $extractedLocation"
        }

        // Description /notes
        val noteParts = mutableListOf<String>()
        // A matched time range is kept only in the notes, upper-cased, e.g. "6 TO 8PM"; the event
        // record built here has no separate time.
        if (!timeMatch.isNullOrBlank()) {
            noteParts.add(timeMatch.uppercase())
        }
        // Note parts are joined with " | ", so a time plus this fixed note reads "6 TO 8PM |
        // Organized by sister".
        if (userMessage.contains("sister", ignoreCase = true)) {
            noteParts.add("Organized by sister")
        }

        // The first matching keyword group decides. A message mentioning both a trip and a flight
        // is VACATION, and anything without these words is PERSONAL.
        val category = when {
            userMessage.contains("vacation", ignoreCase = true) || userMessage.contains("trip", ignoreCase = true) -> EventCategory.VACATION
            userMessage.contains("flight", ignoreCase = true) || userMessage.contains("travel", ignoreCase = true) -> EventCategory.TRAVEL
            userMessage.contains("work", ignoreCase = true) || userMessage.contains("meeting", ignoreCase = true) -> EventCategory.WORK
            else -> EventCategory.PERSONAL
        }

        // Start and end are the same date, so every event built here spans one day.
        return MultiDayEvent(
            title = eventTitle,
            startDate = eventDate,
            endDate = eventDate,
            category = category,
            location = extractedLocation,
            notes = noteParts.joinToString(" | ")
        )
    }

    /**
     * Builds a one-off checklist item from the message and reply with regular expressions, or
     * returns null; nothing is written here. Negation in the user message stops it first. Any of
     * three signals then lets it proceed: a request for a to-do, a "created/added a task" phrase
     * in either text, or an incident or report code in the message. Codes give a fixed "Submit ...
     * Report" title; otherwise the title comes from the reply or from the message with request
     * words stripped.
     */
    fun extractTodoCreationFromText(
        userMessage: String,
        replyText: String,
        defaultDateStr: String,
        referenceYear: Int
    ): ChecklistItem? {
        val isNegation = Regex(
            "(?i)\\b(don't|do\\s+not|didn't|did\\s+not|no\\s+need|not\\s+need|don't\\s+need|cancel|remove|delete|never\\s+mind|stop|not\\s+an?\\s+(task|todo|checklist))\\b"
        ).containsMatchIn(userMessage)

        // Same negation rule as event extraction, with task words in place of event words, and
        // applied to the user message only.
        if (isNegation) return null

        // 1. Resolve if the intent is to create a task/todo
        val intentRegex = Regex(
            "(?i)\\b(make(\\s+me)?|create|add|put|schedule|set\\s+up|need|have\\s+to\\s+have\\s+it\\s+done)\\s+(a\\s+)?(to-?do|task|checklist(\\s+item)?)\\b|" +
            "\\b(can\\s+you\\s+(make|create|add)\\s+a\\s+to-?do)\\b|" +
            "\\b(make\\s+a\\s+to-?do\\s+please)\\b|" +
            "\\b(add\\s+(this|it)\\s+to\\s+(my\\s+)?(to-?do|tasks?|checklist))\\b"
        )
        
        val actionIntent = Regex("(?i)(create|created|creating|add|added|make|making)\\s+(a\\s+)?(to-?do|task|checklist(\\s+item)?)|(created\\s+the\\s+to-?do)|(to-?do\\s+item\\s+for)").find("$userMessage\n$replyText")

        // Codes are looked for in the user message only: IR or MS followed by digits,
        // late-to-close with or without hyphens, or the words incident report. Any one of them
        // alone starts creation.
        val specialOperatorIntent = Regex("(?i)\\b(IR\\s*#?\\s*[0-9-]+|MS\\s*[0-9]+|late-?to-?close|incident\\s+report)\\b").containsMatchIn(userMessage)

        if (intentRegex.containsMatchIn("$userMessage\n$replyText") || actionIntent != null || specialOperatorIntent) {
            // Extract date
            val dateRegex = Regex("(?i)\\b(today|tomorrow|yesterday|\\d{4}-\\d{2}-\\d{2}|\\d{1,2}/\\d{1,2}(?:/\\d{4})?|(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:tember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+\\d{1,2}(?:st|nd|rd|th)?(?:,?\\s*\\d{4})?)\\b")
            // Unlike the event extractor, this date regex includes today, tomorrow and yesterday,
            // which normalizeDate resolves from defaultDateStr. With no date found, the task lands
            // on defaultDateStr.
            val dateFound = dateRegex.find(userMessage)?.value ?: dateRegex.find(replyText)?.value
            val taskDate = normalizeDate(dateFound, defaultDateStr, referenceYear)

            // Construct title
            var taskTitle = ""
            // Defaults for the code branch. The other branch replaces the category from keywords
            // and leaves the notes empty.
            var taskCategory = "OPERATIONAL"
            var taskNotes = ""
            
            // Special handler for operators (incident reports/MS numbers)
            if (specialOperatorIntent) {
                taskCategory = "OPERATIONAL"
                // Spaces are removed from the IR code only. "IR # 12-3" is stored as "IR#12-3",
                // while the MS and Rm codes keep their spacing.
                val irMatch = Regex("(?i)\\b(IR\\s*#?\\s*[0-9-]+)\\b").find(userMessage)?.value?.replace(" ", "")
                val msMatch = Regex("(?i)\\b(MS\\s*[0-9]+)\\b").find(userMessage)?.value
                // The Rm code is collected when present but is not one of the triggers, so an Rm
                // code alone does not start creation.
                val rmMatch = Regex("(?i)\\b(Rm(?:\\.|\\s)*[0-9-]+)\\b").find(userMessage)?.value
                
                val detailStrings = listOfNotNull(msMatch, rmMatch, irMatch)
                // Example: "MS 4 Rm 12 IR 55" gives the details " (MS 4, Rm 12, IR55)" and the
                // title "Submit Incident Report (MS 4, Rm 12, IR55)". With no codes the title is
                // just "Submit Incident Report".
                val details = if (detailStrings.isNotEmpty()) " (" + detailStrings.joinToString(", ") + ")" else ""
                val reportType = if (Regex("(?i)late-?to-?close").containsMatchIn(userMessage)) "Late-to-Close Report" else "Incident Report"
                
                taskTitle = "Submit $reportType$details"
                // The notes list the same codes without parentheses; when no code was found, the
                // list part is empty.
                taskNotes = "$reportType details: ${listOfNotNull(msMatch, rmMatch, irMatch).joinToString(", ")}. Extracted from operator report."
            } else {
                // Extract title:
                // 1. extract from replyText action: "Created a to-do item for Submit Monthly P&L Report"
                val actionTaskExtract = Regex("(?i)(?:to-?do\\s+item\\s+for|task\\s+for|create\\s+a\\s+to-?do\\s+for)\\s+([A-Za-z0-9\\s.'&-]+?)(?:\\s+due|\\s+for|\\s+tomorrow|\\s*\\.|$)").find(replyText)?.groupValues?.get(1)?.trim()
                // Title from the reply's "to-do item for X", "task for X" or "create a to-do for
                // X", stopping at " due", " for", " tomorrow", a period or the end. A leading
                // your, the or a is dropped and the first letter is capitalised.
                if (!actionTaskExtract.isNullOrBlank()) {
                    taskTitle = actionTaskExtract.replace(Regex("(?i)^(your|the|a)\\s+"), "")
                    if (taskTitle.isNotEmpty()) {
                        taskTitle = taskTitle[0].titlecase() + taskTitle.substring(1)
                    }
                }
                
                // 2. Fallback: strip slang commands from userMessage: "can you please make a to-do for rent tomorrow"
                if (taskTitle.isBlank()) {
                    // Fallback: remove request phrases and filler words from the user message and
                    // keep what is left. Example: "can you please make a to-do for rent tomorrow"
                    // loses "make a to-do" to intentRegex, then "can you", "please" and
                    // "tomorrow", leaving "for rent". The lines below turn that into "For rent".
                    taskTitle = userMessage
                        .replace(intentRegex, "")
                        .replace(Regex("(?i)\\b(can\\s+you\\s+(please\\s+)?make\\s+a\\s+to-?do(\\s+please)?|please|can\\s+you|tomorrow|today|yesterday|have\\s+to\\s+have\\s+it\\s+done)\\b"), "")
                        .trim()
                        .trim(',', '.', '!', '?')
                        .trim()
                    if (taskTitle.isNotBlank()) {
                        // Capped at 60 characters, then trimmed again in case the cut left
                        // trailing space.
                        taskTitle = taskTitle.take(60).trim()
                        if (taskTitle.isNotEmpty()) {
                            // Only a lowercase first letter is changed; everything after it keeps
                            // its case.
                            taskTitle = if (taskTitle[0].isLowerCase()) taskTitle[0].titlecase() + taskTitle.substring(1) else taskTitle[0] + taskTitle.substring(1)
                        }
                    } else {
                        // Reached when the message held only request words, e.g. "make a to-do
                        // please".
                        taskTitle = "Pending Task"
                    }
                }

                // 3. Category assignment
                taskCategory = when {
                    // Keyword groups are checked in order, so a message with both "pay" and
                    // "doctor" is FINANCIAL. With none of the keywords, the task stays
                    // OPERATIONAL.
                    userMessage.contains("rent", ignoreCase = true) || userMessage.contains("pay", ignoreCase = true) -> "FINANCIAL"
                    userMessage.contains("health", ignoreCase = true) || userMessage.contains("doctor", ignoreCase = true) || userMessage.contains("medicine", ignoreCase = true) -> "HEALTH"
                    userMessage.contains("personal", ignoreCase = true) || userMessage.contains("nora", ignoreCase = true) -> "PERSONAL"
                    else -> "OPERATIONAL"
                }
            }

            // Always a SPECIFIC_DATE item on taskDate with no time of day. The caller checks for a
            // duplicate before inserting it.
            return ChecklistItem(
                title = taskTitle,
                recurrenceType = RecurrenceType.SPECIFIC_DATE,
                specificDate = taskDate,
                category = taskCategory,
                notes = taskNotes,
                isActive = true
            )
        }

        return null
    }

    /**
     * Heuristic intent matcher. Extracts if the assistant's conversation or user's statement implies 
     * completing a specific todo item (e.g. "mark complete", "check off", "done with").
     * Returns the matched [ChecklistItem] if found, or null if none matches.
     */
    fun extractTodoCompletionFromText(
        userMessage: String,
        replyText: String,
        todos: List<ChecklistItem>,
        currentDateStr: String
    ): ChecklistItem? {
        // The trigger and keyword checks run on both texts joined, so the assistant writing
        // "marked as complete" is enough to pass the gate.
        val combinedText = "$userMessage\n$replyText"
        
        // Filler groups allow up to 30 characters between the verb and its ending, e.g. "mark the
        // laundry task as done" or "paid this week's rent". The bare words finished and completed
        // also count, so passing this gate does not by itself name an item.
        val completionTriggerRegex = Regex(
            "(?i)\\b(" +
                "mark\\s+(?:[a-z0-9\\s'-]{0,30}?\\s+)?(as\\s+)?(complete|completed|done)|" +
                "check(ed)?\\s+(?:[a-z0-9\\s'-]{0,30}?\\s+)?off|" +
                "check(ed)?\\s+off|" +
                "took\\s+my\\s+(medicine|meds)|" +
                "take\\s+(medicine|meds)|" +
                "done\\s+with|" +
                "finished|" +
                "completed|" +
                "check\\s+the\\s+box|" +
                "sent\\s+(?:[a-z0-9\\s'-]{0,30}?\\s+)?rent|" +
                "paid\\s+(?:[a-z0-9\\s'-]{0,30}?\\s+)?rent" +
            ")\\b"
        )
        if (!completionTriggerRegex.containsMatchIn(combinedText)) {
            return null
        }

        // An unparsable date falls back to the date in the device's default zone, not the Eastern
        // zone used elsewhere.
        val currentLd = try {
            LocalDate.parse(currentDateStr)
        } catch (e: Exception) {
            LocalDate.now()
        }

        // 1. Keyword-specific rapid-resolution rules
        val hasMedicine = Regex("(?i)\\b(medicine|meds?)\\b").containsMatchIn(combinedText)
        // Keyword rules come first. Each returns the first list item whose title has the keyword,
        // with no date or status check. Medicine is tested first, so a message naming both
        // medicine and rent completes the medicine item when one exists.
        if (hasMedicine) {
            val medItem = todos.find { it.title.contains("medicine", ignoreCase = true) || it.title.contains("med", ignoreCase = true) }
            if (medItem != null) return medItem
        }

        val hasLaundry = Regex("(?i)\\b(laundry)\\b").containsMatchIn(combinedText)
        if (hasLaundry) {
            val laundryItem = todos.find { it.title.contains("laundry", ignoreCase = true) }
            if (laundryItem != null) return laundryItem
        }

        // A vacation mention only selects an item whose title contains time-off or time off; a
        // title containing vacation is not picked by this rule.
        val hasTimeOff = Regex("(?i)\\b(time[- ]off|vacation)\\b").containsMatchIn(combinedText)
        if (hasTimeOff) {
            val timeOffItem = todos.find { it.title.contains("time-off", ignoreCase = true) || it.title.contains("time off", ignoreCase = true) }
            if (timeOffItem != null) return timeOffItem
        }

        val hasRent = Regex("(?i)\\b(rent)\\b").containsMatchIn(combinedText)
        if (hasRent) {
            val rentItem = todos.find { it.title.contains("rent", ignoreCase = true) }
            if (rentItem != null) return rentItem
        }

        // 2. Items due on the current date and not yet done first, then the rest due on it
        val sortedTodos = todos.sortedWith(
            TodoCompletionThenByDescendingComparator(TodoCompletionDescendingComparator(currentLd), currentLd)
        )

        // 3. Full title mentioned in either message
        for (item in sortedTodos) {
            // Tests the whole title as a substring of either text. The sort order above decides
            // which of two mentioned titles wins.
            if (userMessage.contains(item.title, ignoreCase = true) || 
                replyText.contains(item.title, ignoreCase = true)) {
                return item
            }
        }

        // 4. Every longer word of the title mentioned in either message
        for (item in sortedTodos) {
            // Every title word longer than three letters, after splitting on space, hyphen,
            // underscore and comma, must appear in either text, in any order. Example: "Submit
            // Time-Off Request" gives submit, time and request ("off" is too short), so "done with
            // the time request, submitted it" matches.
            val itemWords = item.title.split(" ", "-", "_", ",")
                .map { it.trim().lowercase() }
                .filter { it.length > 3 }
            // Titles made only of short words have nothing to test and are skipped here, so a
            // title like "Mop" can only match through the earlier steps.
            if (itemWords.isNotEmpty()) {
                val matchesAll = itemWords.all { word ->
                    userMessage.contains(word, ignoreCase = true) || replyText.contains(word, ignoreCase = true)
                }
                if (matchesAll) {
                    return item
                }
            }
        }

        return null
    }

    /**
     * Marks one checklist item done for compDate. For rent-like items it then records or updates
     * the rent payment for that date. Finally it appends a COMPLETE_TODO entry to executed and,
     * when actionsArr is given, a matching JSON action. The rent block and the JSON block each
     * swallow their own exceptions, so the completion write and the executed entry stand even if
     * those blocks fail. userMessage is only searched for a confirmation code, payment app and
     * recipient.
     */
    fun executeCompleteChecklistItem(
        dbHelper: LyraDatabaseHelper,
        targetItem: ChecklistItem,
        compDate: String,
        executed: MutableList<ExecutedAiAction>,
        actionsArr: JSONArray? = null,
        userMessage: String? = null
    ) {
        // Written before any rent handling, so a failure in the steps below still leaves the item
        // completed for compDate.
        dbHelper.toggleChecklistItemCompletion(targetItem.id, compDate)

        // Auto-sync rent weeks if an item represents a weekly rent/Thursday payment
        val isRentOrThursday = targetItem.title.contains("rent", ignoreCase = true) ||
                (targetItem.recurrenceType == RecurrenceType.DAYS_OF_WEEK && 
                 (targetItem.daysOfWeek?.contains("THU", ignoreCase = true) == true))

        // Shared by the rent block and the generic parse below; the generic parse runs only while
        // this is still null.
        var confirmationNum: String? = null
        // Rent handling covers titles containing "rent" and DAYS_OF_WEEK items whose days text
        // contains THU.
        if (isRentOrThursday) {
            try {
                val ld = LocalDate.parse(compDate)
                // The month's Thursdays are used with contains, indexOf and date comparisons; only
                // indexOf depends on their order.
                val thursdays = RentCalculator.getThursdaysInMonth(ld.year, ld.monthValue)
                
                // Week number example, with Thursdays on the 2nd, 9th, 16th, 23rd and 30th:
                // completing on the 16th gives 3 by position. Completing on the 18th counts three
                // Thursdays on or before it, which is also 3. A date before the 2nd gives 1.
                val weekNum = if (thursdays.contains(ld)) {
                    thursdays.indexOf(ld) + 1
                } else {
                    val thursdaysSoFar = thursdays.filter { it.isBefore(ld) || it.isEqual(ld) }
                    if (thursdaysSoFar.isNotEmpty()) thursdaysSoFar.size else 1
                }

                // Parse details from userMessage if provided
                val confRegex = Regex(
                    "(?i)\\b(?:confirmation\\s*(?:number|no|#)?|conf(?:irmation)?\\s*#?|txn\\s*#?|ref(?:erence)?\\s*#?)\\s*[:=]?\\s*([a-z0-9]+)\\b"
                )
                // The code is the first run of letters and digits after confirmation, confirmation
                // number, conf #, txn, ref or reference, with an optional colon or equals sign.
                // Example: "confirmation number: ab12cd" gives "ab12cd".
                if (!userMessage.isNullOrBlank()) {
                    val match = confRegex.find(userMessage)
                    if (match != null) {
                        confirmationNum = match.groupValues.getOrNull(1)?.trim()
                    }
                }

                // Payment app names are tested in this order and the first found wins. The label
                // on the right is what the payment notes show.
                val platform = when {
                    userMessage?.contains("BofA", ignoreCase = true) == true || 
                    userMessage?.contains("Bank of America", ignoreCase = true) == true -> "BofA app"
                    userMessage?.contains("Zelle", ignoreCase = true) == true -> "Zelle"
                    userMessage?.contains("Venmo", ignoreCase = true) == true -> "Venmo"
                    userMessage?.contains("PayPal", ignoreCase = true) == true -> "PayPal"
                    userMessage?.contains("Cash App", ignoreCase = true) == true -> "Cash App"
                    else -> null
                }

                // The recipient is filled only for one fixed keyword and is otherwise null, which
                // removes the "Paid to" wording below.
                val recipient = when {
                    userMessage?.contains("dad", ignoreCase = true) == true -> "dad"
                    else -> null
                }

                // The notes take the fullest form the found details allow. An app and code "ab12"
                // without a recipient give "Paid via <app> • Conf #ab12". A code and recipient
                // without an app give "Payment confirmed • Conf #ab12", because every form that
                // names a recipient also needs an app.
                val paymentNotes = when {
                    !confirmationNum.isNullOrBlank() && platform != null && recipient != null -> {
                        "Paid to $recipient via $platform • Conf #$confirmationNum"
                    }
                    !confirmationNum.isNullOrBlank() && platform != null -> {
                        "Paid via $platform • Conf #$confirmationNum"
                    }
                    !confirmationNum.isNullOrBlank() -> {
                        "Payment confirmed • Conf #$confirmationNum"
                    }
                    platform != null && recipient != null -> {
                        "Paid to $recipient via $platform"
                    }
                    platform != null -> {
                        "Paid via $platform"
                    }
                    else -> {
                        "Marked complete via AI Copilot"
                    }
                }

                // A payment is matched by exact paymentDate string only; year, month and week are
                // not compared. The first record with that date is the one updated.
                val allPayments = dbHelper.getAllRentPayments()
                val existingPayment = allPayments.find { it.paymentDate == compDate }
                
                if (existingPayment != null) {
                    // Existing notes are kept when no new code was found and the notes are
                    // non-blank and lack the text "AI Copilot". Hand-written notes are therefore
                    // not replaced by a generic line, but a new code always replaces them.
                    val finalNotes = if (confirmationNum.isNullOrBlank() && 
                                         existingPayment.notes.isNotBlank() && 
                                         !existingPayment.notes.contains("AI Copilot", ignoreCase = true)) {
                        existingPayment.notes
                    } else {
                        paymentNotes
                    }
                    // weekNumber is overwritten with the recomputed value even when the notes are
                    // kept.
                    dbHelper.updateRentPayment(existingPayment.copy(weekNumber = weekNum, notes = finalNotes))
                } else {
                    // A new record is stored as PAID, with year and month taken from the
                    // completion date.
                    val rp = RentPayment(
                        year = ld.year,
                        month = ld.monthValue,
                        paymentDate = compDate,
                        weekNumber = weekNum,
                        status = "PAID",
                        notes = paymentNotes
                    )
                    dbHelper.recordRentPayment(rp)
                }
            } catch (e: Exception) {}
        }

        // Parse confirmation numbers for non-rent tasks
        if (confirmationNum == null) {
            // For rent items this repeats the same search only when the rent block threw before
            // reaching it or found no code. For other items it is the only search.
            val confRegex = Regex(
                "(?i)\\b(?:confirmation\\s*(?:number|no|#)?|conf(?:irmation)?\\s*#?|txn\\s*#?|ref(?:erence)?\\s*#?)\\s*[:=]?\\s*([a-z0-9]+)\\b"
            )
            if (!userMessage.isNullOrBlank()) {
                val match = confRegex.find(userMessage)
                if (match != null) {
                    confirmationNum = match.groupValues.getOrNull(1)?.trim()
                }
            }
        }

        // The summary shows the confirmation code when one was found, otherwise the item's id.
        val actionDetails = if (!confirmationNum.isNullOrBlank()) {
            "Marked complete for $compDate (Conf #$confirmationNum)"
        } else {
            "Marked complete for $compDate (ID #${targetItem.id})"
        }

        executed.add(
            ExecutedAiAction(
                type = "COMPLETE_TODO",
                title = targetItem.title,
                details = actionDetails
            )
        )

        // executeAction passes null because the model's own action is already in its array. The
        // recovery path passes its array, so the synthesised action appears in the returned JSON
        // with id, date and any code.
        if (actionsArr != null) {
            try {
                val synthObj = JSONObject().apply {
                    put("type", "COMPLETE_TODO")
                    put("title", targetItem.title)
                    put("id", targetItem.id)
                    put("date", compDate)
                    if (!confirmationNum.isNullOrBlank()) {
                        put("confirmationNumber", confirmationNum)
                    }
                }
                actionsArr.put(synthObj)
            } catch (e: Exception) {}
        }
    }


    /**
     * Audits generated assistant chat summaries for unlisted or unverified internal mutations,
     * parsing keywords dynamically as a runtime protection shield.
     */
    fun performIntentRecoveryAndShield(
        userMessage: String,
        reply: String,
        currentDateStr: String,
        currentNow: LocalDateTime,
        dbHelper: LyraDatabaseHelper,
        events: List<MultiDayEvent>,
        todos: List<ChecklistItem>,
        reminders: List<ReminderItem>,
        executed: MutableList<com.example.lyra.ai.ExecutedAiAction>,
        actionsArr: JSONArray,
        context: Context?
    ) {
        // Any negation word anywhere in the message switches the whole call into delete-only mode;
        // "don't forget" and "do not forget" are not treated as negations.
        val isNegationOrCancellation = Regex("(?i)\\b(don't(?!\\s+forget)|do\\s+not(?!\\s+forget)|didn't|did\\s+not|no\\s+need|not\\s+need|don't\\s+need|cancel|remove|delete|never\\s+mind|stop|not\\s+an?\\s+(event|note|task|reminder))\\b").containsMatchIn(userMessage)
        // In delete-only mode, events, tasks and reminders are handled in that order. Each kind is
        // handled at most once, and only when the model did not already delete one of that kind.
        // The method then returns without running any create, note or completion rule.
        if (isNegationOrCancellation) {
            // An event is deleted only when the message also names an event kind, e.g. "cancel the
            // birthday party"; a negation word alone deletes nothing.
            val mentionsEvent = Regex("(?i)\\b(event|calendar|birthday|celebration|appointment|meeting|party|gathering|trip|vacation)\\b").containsMatchIn(userMessage)
            if (mentionsEvent && executed.none { it.type == "DELETE_EVENT" }) {
                // Lookups run in order: an exact title found in the message wins, then an upcoming
                // birthday or celebration when the message names one. Dates compare as strings,
                // which only orders correctly for zero-padded yyyy-MM-dd values.
                val targetEvent = events.find { it.title.isNotBlank() && userMessage.contains(it.title, true) }
                    ?: events.find { e ->
                        (userMessage.contains("birthday", true) || userMessage.contains("celebration", true)) &&
                        (e.title.contains("Birthday", true) || e.title.contains("Celebrat", true)) &&
                        (e.startDate == currentDateStr || e.startDate > currentDateStr)
                    }
                // Deletion uses the id from the list passed in, which also goes into the JSON
                // action; the database is not re-read first.
                if (targetEvent != null) {
                    dbHelper.deleteEvent(targetEvent.id)
                    executed.add(ExecutedAiAction("DELETE_EVENT", targetEvent.title, "Removed event from calendar (ID #${targetEvent.id})"))
                    try {
                        val evObj = JSONObject()
                        evObj.put("type", "DELETE_EVENT")
                        evObj.put("title", targetEvent.title)
                        evObj.put("id", targetEvent.id)
                        actionsArr.put(evObj)
                    } catch (e: Exception) {}
                }
            }
            
            // Tasks match only when a full title appears in the message, with no fuzzy fallback.
            // "delete the laundry task" finds a task titled "Laundry" but not one titled "Do
            // Laundry".
            val mentionsTask = Regex("(?i)\\b(task|todo|checklist)\\b").containsMatchIn(userMessage)
            if (mentionsTask && executed.none { it.type == "DELETE_TODO" }) {
                val targetTodo = todos.find { it.title.isNotBlank() && userMessage.contains(it.title, true) }
                if (targetTodo != null) {
                    dbHelper.deleteChecklistItem(targetTodo.id)
                    executed.add(ExecutedAiAction("DELETE_TODO", targetTodo.title, "Deleted task (ID #${targetTodo.id})"))
                    try {
                        val todoObj = JSONObject()
                        todoObj.put("type", "DELETE_TODO")
                        todoObj.put("title", targetTodo.title)
                        todoObj.put("id", targetTodo.id)
                        actionsArr.put(todoObj)
                    } catch (e: Exception) {}
                }
            }
            
            val mentionsReminder = Regex("(?i)\\b(reminder|alarm|timer)\\b").containsMatchIn(userMessage)
            if (mentionsReminder && executed.none { it.type == "DELETE_REMINDER" }) {
                val targetRem = reminders.find { it.title.isNotBlank() && userMessage.contains(it.title, true) }
                if (targetRem != null) {
                    dbHelper.deleteReminder(targetRem.id)
                    // Without a context, only the database row is removed here and no alarm cancel
                    // call is made.
                    if (context != null) {
                        LyraAlarmScheduler.cancelAlarm(context, targetRem.id)
                    }
                    executed.add(ExecutedAiAction("DELETE_REMINDER", targetRem.title, "Deleted reminder (ID #${targetRem.id})"))
                    try {
                        val reminderObj = JSONObject()
                        reminderObj.put("type", "DELETE_REMINDER")
                        reminderObj.put("title", targetRem.title)
                        reminderObj.put("id", targetRem.id)
                        actionsArr.put(reminderObj)
                    } catch (e: Exception) {}
                }
            }
            return
        }

        // Same scheduling phrases as extractEventDetailsFromText, tested on the user message
        // alone; the next line holds the reply's looser check.
        val messageMentionsEvent = Regex("(?i)\\b(add(\\s+[a-z0-9\\s'-]{0,25}?)?\\s+to\\s+(the\\s+)?(calendar|system|schedule)|put(\\s+[a-z0-9\\s'-]{0,25}?)?\\s+on\\s+(the\\s+)?(calendar|schedule)|schedule(\\s+(an?|the))?\\s+(event|party|trip|vacation|appointment|meeting|celebration|dinner)|create(\\s+(an?|the))?\\s+(event|party|trip|vacation|appointment|meeting|celebration)|book(\\s+(an?|the))?\\s+(event|party|trip|vacation|flight|appointment)|set(\\s+)?up(\\s+(an?|the))?\\s+(event|party|trip|celebration)|(setting|organizing|throwing|hosting)\\s+up?\\s*a\\s+(party|celebration|trip|dinner)|(birthday|anniversary|graduation|retirement)\\s+(party|dinner|celebration|gathering))\\b").containsMatchIn(userMessage)
        val replyMentionsCreation = Regex("(?i)(create\\s+(an?\\s+)?event|created\\s+(an?\\s+)?event|add(ed)?\\s+to\\s+(the\\s+)?calendar|schedule(d)?\\s+(an?\\s+)?event|event\\s+for)").containsMatchIn(reply)
        // isCancelled reads the reply only. It blocks reply-driven event creation, reply-driven
        // notes, and the receipt and incident note rules. It does not block the user's own event
        // or note wording.
        val isCancelled = Regex("(?i)\\b(will\\s+not|not\\s+create|won't\\s+create|didn't\\s+create|cancelled|removed|deleted)\\b").containsMatchIn(reply)

        // Any event action already executed, including an update or delete, turns this fallback
        // off. When only the reply's looser wording passed, extractEventDetailsFromText can still
        // return null, because it needs one of the stricter scheduling phrases in either text.
        if (executed.none { it.type == "CREATE_EVENT" || it.type == "UPDATE_EVENT" || it.type == "DELETE_EVENT" }) {
            if (messageMentionsEvent || (replyMentionsCreation && !isCancelled)) {
                val parsedEvent = extractEventDetailsFromText(userMessage, reply, currentDateStr, currentNow.year)
                if (parsedEvent != null) {
                    // The returned id only feeds the summary text; the JSON action carries no id.
                    val inserted = dbHelper.insertEvent(parsedEvent)
                    executed.add(ExecutedAiAction("CREATE_EVENT", parsedEvent.title, "${parsedEvent.startDate} through ${parsedEvent.endDate} (ID #$inserted)"))
                    try {
                        val evObj = JSONObject()
                        evObj.put("type", "CREATE_EVENT")
                        evObj.put("title", parsedEvent.title)
                        evObj.put("startDate", parsedEvent.startDate)
                        evObj.put("endDate", parsedEvent.endDate)
                        evObj.put("category", parsedEvent.category.name)
                        if (parsedEvent.location != null) evObj.put("location", parsedEvent.location)
                        evObj.put("notes", parsedEvent.notes)
                        actionsArr.put(evObj)
                    } catch (e: Exception) {}
                }
            }
        }
        // Also reused below to strip request words out of general note titles.
        val noteRequestRegex = Regex("(?i)\\b(take\\s+note|make\\s+a\\s+note|note\\s+that|record\\s+a\\s+note|log\\s+a\\s+note|note\\s+down|keep\\s+a\\s+note|take\\s+a\\s+note|take\\s+note\\s+of|for\\s+(the\\s+)?record|note\\s+for\\s+(the\\s+)?record|record\\s+this|record\\s+that|log\\s+this|log\\s+that)\\b")
        val messageMentionsNote = noteRequestRegex.containsMatchIn(userMessage)
        val replyMentionsNote = Regex("(?i)(record\\s+(the|a)\\s+note|taking\\s+note|take\\s+note|logged\\s+to\\s+(field\\s+)?notes|added\\s+to\\s+(field\\s+)?notes)").containsMatchIn(reply)
        // Needs both a relative or message-source phrase and the word party or trip. "my sister
        // told me she's setting up a party" qualifies; "my sister called" does not.
        val looksLikeThirdPartyIntel = Regex("(?i)\\b(my\\s+sister|my\\s+brother|my\\s+mom|my\\s+dad|my\\s+family|text\\s+from|email\\s+from|told\\s+me|setting\\s+up\\s+a\\s+party)\\b").containsMatchIn(userMessage) && (userMessage.contains("party", true) || userMessage.contains("trip", true))
        val looksLikeFinancialReceipt = (!isCancelled) && ((Regex("(?i)\\b(?:confirmation\\s*(?:number|no|#)?|conf(?:irmation)?\\s*#?|txn\\s*#?|ref(?:erence)?\\s*#?)\\s*[:=]?\\s*([a-z0-9]+)\\b").containsMatchIn(userMessage)) || (Regex("(?i)\\b(sent|paid|transferred|zelle|bofa|venmo|cash\\s+app|paypal)\\b").containsMatchIn(userMessage) && (userMessage.contains("rent", true) || userMessage.contains("confirmation", true))))

        // Same codes as in extractTodoCreationFromText, so one incident message can yield both a
        // note here and a task further down.
        val looksLikeWorkIncident = !isCancelled && Regex("(?i)\\b(IR\\s*#?\\s*[0-9-]+|MS\\s*[0-9]+|late-?to-?close|incident\\s+report)\\b").containsMatchIn(userMessage)

        // A note action from the model (record, update or delete) turns this off. Otherwise one
        // note is written when any of the five signals holds.
        if (executed.none { it.type == "RECORD_NOTE" || it.type == "UPDATE_NOTE" || it.type == "DELETE_NOTE" }) {
            if (messageMentionsNote || (replyMentionsNote && !isCancelled) || looksLikeThirdPartyIntel || looksLikeFinancialReceipt || looksLikeWorkIncident) {
                // Extract confirmation number
                val confMatch = Regex("(?i)\\b(?:confirmation\\s*(?:number|no|#)?|conf(?:irmation)?\\s*#?|txn\\s*#?|ref(?:erence)?\\s*#?)\\s*[:=]?\\s*([a-z0-9]+)\\b").find(userMessage)
                // confNumber is null when no code phrase is present; the titles, bodies and tags
                // below test it with isNullOrBlank.
                val confNumber = confMatch?.groupValues?.getOrNull(1)?.trim()

                // Order decides overlaps: an incident code beats a rent mention, a money word
                // beats a health word, and intel words come last before GENERAL.
                val category = when {
                    looksLikeWorkIncident -> "OPERATIONAL"
                    looksLikeFinancialReceipt || userMessage.contains("rent", true) || userMessage.contains("dollar", true) || userMessage.contains("price", true) || userMessage.contains("money", true) -> "FINANCIAL"
                    userMessage.contains("Wren", true) || userMessage.contains("ovulat", true) -> "PERSONAL"
                    userMessage.contains("health", true) || userMessage.contains("medicine", true) || userMessage.contains("doctor", true) -> "HEALTH"
                    userMessage.contains("text", true) || userMessage.contains("call", true) || userMessage.contains("email", true) || looksLikeThirdPartyIntel -> "INTEL"
                    else -> "GENERAL"
                }

                // Titles follow the same precedence. For incidents, the MS and Rm codes are joined
                // by a space and the IR code goes in parentheses. "MS 4 Rm 12 IR 55" with
                // late-to-close wording gives "[OPERATIONAL] Late-to-Close Report - MS 4 Rm 12
                // (IR55)".
                val title = when {
                    looksLikeWorkIncident -> {
                        val irNum = Regex("(?i)\\b(IR\\s*#?\\s*[0-9-]+)\\b").find(userMessage)?.value?.replace(" ", "")
                        val msNum = Regex("(?i)\\b(MS\\s*[0-9]+)\\b").find(userMessage)?.value
                        val rmNum = Regex("(?i)\\b(Rm(?:\\.|\\s)*[0-9-]+)\\b").find(userMessage)?.value
                        
                        val reportType = if (Regex("(?i)late-?to-?close").containsMatchIn(userMessage)) {
                            "Late-to-Close Report"
                        } else {
                            "Work Incident Report"
                        }
                        
                        val rooms = listOfNotNull(msNum, rmNum).joinToString(" ")
                        val irPart = if (irNum != null) " ($irNum)" else ""
                        "[OPERATIONAL] $reportType - $rooms$irPart".trim()
                    }
                    // A FINANCIAL category reached through a money word alone also lands here, so
                    // "take note that the price went up" is titled "[FINANCIAL] Financial
                    // Transaction Record".
                    looksLikeFinancialReceipt || category == "FINANCIAL" -> {
                        when {
                            userMessage.contains("rent", true) -> if (!confNumber.isNullOrBlank()) "[FINANCIAL] Rent Payment Confirmation #$confNumber" else "[FINANCIAL] Rent Payment Record"
                            else -> if (!confNumber.isNullOrBlank()) "[FINANCIAL] Payment Confirmation #$confNumber" else "[FINANCIAL] Financial Transaction Record"
                        }
                    }
                    // The following titles are fixed texts chosen by keyword tests on the message.
                    // The general title is built from the message only when none of them applies.
                    category == "PERSONAL" && userMessage.contains("Wren", true) && userMessage.contains("ovulat", true) -> "[PERSONAL] Wren - Ovulation Cycle Update"
                    category == "PERSONAL" && userMessage.contains("ovulat", true) -> "[PERSONAL] Ovulation Cycle Update"
                    category == "PERSONAL" && userMessage.contains("Wren", true) -> "[PERSONAL] Note regarding Wren"
                    userMessage.contains("Ansel", true) -> "[INTEL] Ansel's Party Logistics (via Sister)"
                    userMessage.contains("birthday", true) && (userMessage.contains("wished", true) || userMessage.contains("tess", true)) -> "[PERSONAL] Birthday wish to Tess Varga"
                    else -> {
                        // General titles are the message without request phrases, cut to 45
                        // characters and prefixed by the category. "please take note that the
                        // boiler was serviced" becomes "[GENERAL] That the boiler was serviced".
                        val strippedTitle = userMessage.replace(noteRequestRegex, "").replace(Regex("(?i)can you please|please|can you"), "").trim()
                        val cleanTitle = strippedTitle.take(45).trim()
                        if (cleanTitle.isNotBlank()) {
                            "[$category] " + cleanTitle.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                        } else {
                            "[$category] Field Note"
                        }
                    }
                }

                // Every body starts with the full message; the block after it follows the same
                // precedence as the title.
                val contentBody = when {
                    looksLikeWorkIncident -> buildString {
                        append(userMessage).append("\n\n")
                        append("[OPERATIONAL INCIDENT DETAILS]:").append("\n")
                        append("• Incident Type: Work Late-to-Close Report").append("\n")
                        
                        // Here the IR code keeps its spacing, unlike in the title, where spaces
                        // are removed.
                        val irNum = Regex("(?i)\\b(IR\\s*#?\\s*[0-9-]+)\\b").find(userMessage)?.value
                        if (irNum != null) append("• Incident Report #: ").append(irNum).append("\n")
                        
                        val msNum = Regex("(?i)\\b(MS\\s*[0-9]+)\\b").find(userMessage)?.value
                        if (msNum != null) append("• Facility / Location: ").append(msNum).append("\n")
                        
                        val rmNum = Regex("(?i)\\b(Rm(?:\\.|\\s)*[0-9-]+)\\b").find(userMessage)?.value
                        if (rmNum != null) append("• Rooms: ").append(rmNum).append("\n")
                        
                        append("• Date Logged: ").append(currentDateStr).append("\n\n")
                        append("[PROVENANCE]: Direct operator operational dispatch logged to Field Notes.")
                    }
                    looksLikeFinancialReceipt || category == "FINANCIAL" -> buildString {
                        append(userMessage).append("\n\n")
                        append("[FINANCIAL AUDIT RECORD]:").append("\n")
                        if (userMessage.contains("rent", true)) {
                            append("• Transaction Type: Weekly Rent Payment").append("\n")
                            // Try to extract schedule week
                            try {
                                val d = LocalDate.parse(currentDateStr)
                                val thursdays = RentCalculator.getThursdaysInMonth(d.year, d.monthValue)
                                // The week index is today's position among the month's Thursdays.
                                // On any other weekday indexOf gives -1 and the line shows Week 1,
                                // unlike the counting used when a rent task is completed. Example:
                                // on the 16th, with Thursdays on 2, 9, 16, 23 and 30, it prints
                                // "Week 3 of 5".
                                val weekIdx = thursdays.indexOf(d) + 1
                                append("• Schedule: ").append(d.month.name.lowercase().replaceFirstChar { it.titlecase() }).append(" ").append(d.year).append(" • Week ").append(if (weekIdx > 0) weekIdx else 1).append(" of ").append(thursdays.size).append("\n")
                            } catch (e: Exception) {}
                        } else {
                            append("• Transaction Type: Financial Payment").append("\n")
                        }
                        
                        if (userMessage.contains("dad", true)) append("• Recipient: Dad (Owen Talbot)").append("\n")
                        // App labels are tested in the same order as in
                        // executeCompleteChecklistItem, though one label is worded differently
                        // there.
                        val channel = when {
                            userMessage.contains("bofa", true) || userMessage.contains("bank of america", true) -> "Bank of America Mobile App"
                            userMessage.contains("zelle", true) -> "Zelle"
                            userMessage.contains("venmo", true) -> "Venmo"
                            userMessage.contains("paypal", true) -> "PayPal"
                            userMessage.contains("cash app", true) -> "Cash App"
                            else -> null
                        }
                        if (channel != null) append("• Channel: ").append(channel).append("\n")
                        
                        if (!confNumber.isNullOrBlank()) append("• Confirmation Number: ").append(confNumber).append("\n")
                        append("• Date Logged: ").append(currentDateStr).append("\n\n")
                        append("[PROVENANCE]: Direct operator payment receipt logged to Field Notes.")
                    }
                    else -> buildString {
                        append(userMessage).append("\n\n")
                        append("[PROVENANCE]: Direct operator communication logged on ").append(currentDateStr).append(".")
                    }
                }

                // Tags are comma-joined. Incident, financial and a few fixed keyword cases get
                // tags; every other note gets an empty string.
                val tags = when {
                    looksLikeWorkIncident -> "OPERATIONAL,WORK,REPORT"
                    // FINANCIAL tags grow with each detail found. With rent and a code, for
                    // example, the list is FINANCIAL,RENT,CONFIRMATION,RECEIPT.
                    category == "FINANCIAL" -> {
                        val list = mutableListOf("FINANCIAL")
                        if (userMessage.contains("rent", true)) list.add("RENT")
                        if (userMessage.contains("bofa", true) || userMessage.contains("bank of america", true)) list.add("BOFA")
                        if (userMessage.contains("zelle", true)) list.add("ZELLE")
                        if (!confNumber.isNullOrBlank()) {
                            list.add("CONFIRMATION")
                            list.add("RECEIPT")
                        }
                        list.joinToString(",")
                    }
                    category == "PERSONAL" -> "PERSONAL,WREN"
                    userMessage.contains("Ansel", true) -> "FAMILY,ANSEL"
                    else -> ""
                }

                // The zone text in the pattern is a literal label; the clock value is currentNow
                // as given.
                val timestamp = currentNow.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'EDT'"))
                // Positional arguments depend on FieldNote's constructor order. The RECORD_NOTE
                // branch of executeAction builds the same type with named arguments.
                val noteItem = FieldNote(
                    0L,
                    timestamp,
                    currentDateStr,
                    title,
                    contentBody,
                    category,
                    tags,
                    false
                )
                val insertedId = dbHelper.insertFieldNote(noteItem)
                executed.add(ExecutedAiAction("RECORD_NOTE", title, "Logged to Field Notes (ID #$insertedId)"))
                try {
                    val actObj = JSONObject()
                    actObj.put("type", "RECORD_NOTE")
                    actObj.put("title", title)
                    actObj.put("category", category)
                    actObj.put("date", currentDateStr)
                    actionsArr.put(actObj)
                } catch (e: Exception) {}
            }
        }

        // Completion is tried only when the model completed nothing; at most one item is completed
        // by this step.
        if (executed.none { it.type == "COMPLETE_TODO" }) {
            val parsedComplete = extractTodoCompletionFromText(userMessage, reply, todos, currentDateStr)
            if (parsedComplete != null) {
                executeCompleteChecklistItem(dbHelper, parsedComplete, currentDateStr, executed, actionsArr, userMessage)
            }
        }

        // A created or updated task from the model turns this off.
        if (executed.none { it.type == "CREATE_TODO" || it.type == "UPDATE_TODO" }) {
            val parsedTodo = extractTodoCreationFromText(userMessage, reply, currentDateStr, currentNow.year)
            if (parsedTodo != null) {
                val tTitle = parsedTodo.title.trim()
                // A duplicate has the same title (ignoring case) and the same date, or no date
                // when the new task is for today. A duplicate is updated instead of a new task
                // being inserted.
                val duplicate = todos.find {
                    it.title.equals(tTitle, ignoreCase = true) &&
                    (it.specificDate == parsedTodo.specificDate || (it.specificDate == null && parsedTodo.specificDate == currentDateStr))
                }

                if (duplicate != null) {
                    val merged = duplicate.copy(
                        timeOfDay = parsedTodo.timeOfDay ?: duplicate.timeOfDay,
                        category = parsedTodo.category,
                        notes = if (parsedTodo.notes.isNotBlank()) parsedTodo.notes else duplicate.notes,
                        isActive = true
                    )
                    // The merge keeps the old time when the parsed item has none, replaces the
                    // category, keeps the old notes when the new ones are blank, and reactivates
                    // the item.
                    dbHelper.updateChecklistItem(merged)
                    executed.add(ExecutedAiAction("UPDATE_TODO", merged.title, "Updated existing task for ${parsedTodo.specificDate ?: currentDateStr} (ID #${merged.id})"))
                    // This is the last step of the method, so the return only skips the insert
                    // below.
                    return
                }

                // insertChecklistItem's return is used as the id in the summary text.
                val inserted = dbHelper.insertChecklistItem(parsedTodo)
                val targetDate = parsedTodo.specificDate ?: currentDateStr
                executed.add(ExecutedAiAction("CREATE_TODO", parsedTodo.title, "Scheduled for $targetDate (ID #$inserted)"))
                try {
                    val actionObj = JSONObject()
                    actionObj.put("type", "CREATE_TODO")
                    actionObj.put("title", parsedTodo.title)
                    actionObj.put("date", targetDate)
                    actionObj.put("category", parsedTodo.category)
                    if (parsedTodo.notes.isNotBlank()) actionObj.put("notes", parsedTodo.notes)
                    actionsArr.put(actionObj)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Applies one model action to the database. The type comes from type, action, action_type or a
     * suitable name; it is reduced to a canonical name that selects a branch. Title, category,
     * date, time and notes are read first under several alternative keys. Title lookups for
     * events, tasks and reminders search the lists passed in, which processUserMessage loads
     * before any action runs, so items created earlier in the same reply are not found. Each
     * branch adds at most one executed entry; unknown types do nothing.
     */
    suspend fun executeAction(
        act: JSONObject,
        dbHelper: LyraDatabaseHelper,
        events: List<MultiDayEvent>,
        todos: List<ChecklistItem>,
        reminders: List<ReminderItem>,
        currentDateStr: String,
        currentNow: LocalDateTime,
        context: Context? = null,
        userMessage: String = "",
        executed: MutableList<ExecutedAiAction>
    ) {
        // Key precedence is type, action, action_type, then name only when it starts with CREATE_
        // or ADD_ (ignoring case). The result is trimmed and upper-cased, so "create_event "
        // becomes "CREATE_EVENT".
        val rawType = when {
            act.has("type") && !act.isNull("type") -> act.optString("type")
            act.has("action") && !act.isNull("action") -> act.optString("action")
            act.has("action_type") && !act.isNull("action_type") -> act.optString("action_type")
            act.has("name") && act.optString("name").startsWith("CREATE_", true) -> act.optString("name")
            act.has("name") && act.optString("name").startsWith("ADD_", true) -> act.optString("name")
            else -> ""
        }.trim().uppercase()
        
        val actionType = when {
            rawType in listOf("CREATE_EVENT", "ADD_EVENT", "EVENT", "CREATE_CALENDAR_EVENT", "ADD_CALENDAR_EVENT", "CALENDAR_EVENT", "SCHEDULE_EVENT", "CREATE_CALENDAR", "SCHEDULE_CALENDAR", "PARTY", "APPOINTMENT", "MEETING") -> "CREATE_EVENT"
            rawType.contains("EVENT") && !rawType.contains("DELETE") && !rawType.contains("UPDATE") && !rawType.contains("REMOVE") && !rawType.contains("CANCEL") && !rawType.contains("EDIT") && !rawType.contains("MODIFY") -> "CREATE_EVENT"
            rawType in listOf("UPDATE_EVENT", "EDIT_EVENT", "MODIFY_EVENT") -> "UPDATE_EVENT"
            rawType in listOf("DELETE_EVENT", "REMOVE_EVENT", "CANCEL_EVENT", "DELETE_CALENDAR_EVENT", "REMOVE_CALENDAR_EVENT") -> "DELETE_EVENT"
            rawType in listOf("COMPLETE_TODO", "COMPLETE_TASK", "MARK_COMPLETE", "CHECK_TODO", "CHECK_OFF_TODO", "FINISH_TODO", "DONE_TODO", "COMPLETE", "CHECK", "CHECK_TASK", "MARK_TODO_COMPLETE", "MARK_TODO") || (rawType.contains("COMPLETE") && (rawType.contains("TODO") || rawType.contains("TASK") || rawType.contains("ITEM"))) -> "COMPLETE_TODO"
            rawType in listOf("REOPEN_TODO", "UNCHECK_TODO", "UNCOMPLETE_TODO", "REOPEN_TASK", "UNCHECK_TASK") -> "REOPEN_TODO"
            rawType in listOf("SNOOZE_TODO", "POSTPONE_TODO", "DELAY_TODO", "RESCHEDULE_TODO") -> "SNOOZE_TODO"
            rawType in listOf("DELETE_TODO", "REMOVE_TODO", "DELETE_TASK", "REMOVE_TASK", "CANCEL_TASK", "CANCEL_TODO") -> "DELETE_TODO"
            rawType in listOf("UPDATE_TODO", "EDIT_TODO", "MODIFY_TODO", "UPDATE_TASK", "EDIT_TASK", "MODIFY_TASK") -> "UPDATE_TODO"
            rawType in listOf("CREATE_TODO", "ADD_TODO", "TODO", "NEW_TODO", "ADD_TASK", "CREATE_TASK", "TASK", "NEW_TASK", "MAKE_TODO", "MAKE_TASK", "ADD_CHECKLIST_ITEM", "CREATE_CHECKLIST_ITEM", "CHECKLIST_ITEM", "CHECKLIST") || rawType.contains("TODO") || rawType.contains("TASK") || rawType.contains("CHECKLIST") -> "CREATE_TODO"
            rawType in listOf("CREATE_REMINDER", "ADD_REMINDER", "REMINDER", "SET_REMINDER", "SET_ALARM", "ALARM") || (rawType.contains("REMINDER") && !rawType.contains("DELETE") && !rawType.contains("UPDATE") && !rawType.contains("SNOOZE") && !rawType.contains("REMOVE") && !rawType.contains("CANCEL") && !rawType.contains("DISMISS") && !rawType.contains("EDIT")) -> "CREATE_REMINDER"
            rawType in listOf("UPDATE_REMINDER", "EDIT_REMINDER") -> "UPDATE_REMINDER"
            rawType in listOf("DELETE_REMINDER", "REMOVE_REMINDER", "CANCEL_REMINDER", "DISMISS_REMINDER") -> "DELETE_REMINDER"
            rawType in listOf("RECORD_NOTE", "CREATE_NOTE", "ADD_NOTE", "NOTE", "LOG_NOTE", "FIELD_NOTE") || (rawType.contains("NOTE") && !rawType.contains("DELETE") && !rawType.contains("UPDATE") && !rawType.contains("EDIT")) -> "RECORD_NOTE"
            rawType in listOf("UPDATE_NOTE", "EDIT_NOTE") -> "UPDATE_NOTE"
            rawType == "DELETE_NOTE" -> "DELETE_NOTE"
            else -> rawType
        }

        var title = when {
            act.has("title") && !act.isNull("title") && act.optString("title").isNotBlank() -> act.optString("title")
            act.has("name") && !act.isNull("name") && act.optString("name").isNotBlank() -> act.optString("name")
            act.has("task") && !act.isNull("task") && act.optString("task").isNotBlank() -> act.optString("task")
            act.has("todo") && !act.isNull("todo") && act.optString("todo").isNotBlank() -> act.optString("todo")
            act.has("item") && !act.isNull("item") && act.optString("item").isNotBlank() -> act.optString("item")
            else -> "Task"
        }
        // Defaults to OPERATIONAL. The event and other enum branches parse this string themselves
        // and fall back when it names no value.
        val category = act.optString("category", "OPERATIONAL")
        // Date keys in order: date, dueDate, due_date, targetDate, due. With none present, the
        // current date is used.
        val rawDate = when {
            act.has("date") && !act.isNull("date") && act.optString("date").isNotBlank() -> act.optString("date")
            act.has("dueDate") && !act.isNull("dueDate") && act.optString("dueDate").isNotBlank() -> act.optString("dueDate")
            act.has("due_date") && !act.isNull("due_date") && act.optString("due_date").isNotBlank() -> act.optString("due_date")
            act.has("targetDate") && !act.isNull("targetDate") && act.optString("targetDate").isNotBlank() -> act.optString("targetDate")
            act.has("due") && !act.isNull("due") && act.optString("due").isNotBlank() -> act.optString("due")
            else -> currentDateStr
        }
        // Normalised with the current date as fallback, so dateStr is always non-blank.
        val dateStr = normalizeDate(rawDate, currentDateStr, currentNow.year)
        // The time is kept as raw text; only the reminder branch parses it.
        val timeStr = if (act.has("time") && !act.isNull("time")) act.optString("time") else null
        val notesRaw = when {
            act.has("notes") && !act.isNull("notes") -> act.optString("notes")
            act.has("details") && !act.isNull("details") -> act.optString("details")
            act.has("description") && !act.isNull("description") -> act.optString("description")
            else -> ""
        }
        // With blank or absent notes, a given time is kept as "Time: <time>", so it is not lost
        // for records that have no time field.
        val notes = if (notesRaw.isBlank() && timeStr != null && timeStr.isNotBlank()) {
            "Time: $timeStr"
        } else {
            notesRaw
        }

        when (actionType) {
            "CREATE_EVENT" -> {
                // Start prefers startDate, then start, then date. End prefers endDate, then end,
                // then the raw start, so an action with one date makes a one-day event.
                val rawStart = if (act.has("startDate") && !act.isNull("startDate")) act.optString("startDate")
                              else if (act.has("start") && !act.isNull("start")) act.optString("start")
                              else if (act.has("date") && !act.isNull("date")) act.optString("date")
                              else dateStr
                val rawEnd = if (act.has("endDate") && !act.isNull("endDate")) act.optString("endDate")
                             else if (act.has("end") && !act.isNull("end")) act.optString("end")
                             else rawStart
                
                val start = normalizeDate(rawStart, currentDateStr, currentNow.year)
                // An unrecognised end falls back to the normalised start rather than to today, so
                // a bad end cannot land before a future start.
                val end = normalizeDate(rawEnd, start, currentNow.year)
                
                // Deduplication logic: check if event with same title and dates already exists
                val existingEvent = events.find { it.title.equals(title.trim(), true) && it.startDate == start && it.endDate == end }
                // An event with the same title (ignoring case) and the same dates is updated
                // instead of duplicated, and reported as UPDATE_EVENT; only location and notes
                // change.
                if (existingEvent != null) {
                    val updated = existingEvent.copy(
                        location = if (act.has("location") && !act.isNull("location")) act.optString("location") else existingEvent.location,
                        notes = if (notes.isNotBlank()) notes else existingEvent.notes
                    )
                    dbHelper.updateEvent(updated)
                    executed.add(ExecutedAiAction("UPDATE_EVENT", updated.title, "Updated existing event $start to $end (ID #${updated.id})"))
                } else {
                    // When the model sent no category, the default string OPERATIONAL is looked up
                    // in EventCategory. Any name the enum lacks gives VACATION.
                    val cat = try {
                        EventCategory.valueOf(category.uppercase())
                    } catch (e: Exception) {
                        EventCategory.VACATION
                    }
                    val loc = if (act.has("location") && !act.isNull("location")) act.optString("location") else null
                    val newEvent = MultiDayEvent(
                        title = title,
                        startDate = start,
                        endDate = end,
                        category = cat,
                        location = loc,
                        notes = notes
                    )
                    val id = dbHelper.insertEvent(newEvent)
                    executed.add(ExecutedAiAction("CREATE_EVENT", title, "$start through $end (ID #$id)"))
                }
            }
            "CREATE_TODO" -> {
                // Deduplication: check if task with identical title exists for date or recurrence
                val existingToDo = todos.find { 
                    // Same duplicate rule as the recovery path: same title ignoring case and same
                    // date, or an undated item when the action is for today.
                    it.title.equals(title.trim(), true) && 
                    (it.specificDate == dateStr || (it.specificDate == null && dateStr == currentDateStr))
                }
                if (existingToDo != null) {
                    val updated = existingToDo.copy(
                        timeOfDay = timeStr ?: existingToDo.timeOfDay,
                        category = category,
                        notes = if (notes.isNotBlank()) notes else existingToDo.notes,
                        isActive = true
                    )
                    dbHelper.updateChecklistItem(updated)
                    executed.add(ExecutedAiAction("UPDATE_TODO", title, "Updated existing task for $dateStr (ID #${updated.id})"))
                } else {
                    // New tasks are always one-off SPECIFIC_DATE items; this branch cannot create
                    // a repeating task.
                    val newItem = ChecklistItem(
                        title = title,
                        recurrenceType = RecurrenceType.SPECIFIC_DATE,
                        specificDate = dateStr,
                        timeOfDay = timeStr,
                        category = category,
                        notes = notes
                    )
                    val id = dbHelper.insertChecklistItem(newItem)
                    executed.add(ExecutedAiAction("CREATE_TODO", title, "Scheduled for $dateStr${if (timeStr != null) " at $timeStr" else ""} (ID #$id)"))
                }
            }
            "UPDATE_EVENT" -> {
                // Without an id, the first loaded event whose title contains the action title is
                // used, or 0 when none does. With an id, the list is searched for that id only.
                val targetId = if (!act.has("id")) {
                    events.find { it.title.contains(title, true) }?.id ?: 0L
                } else {
                    act.optLong("id")
                }
                val existing = events.find { it.id == targetId }
                if (existing != null) {
                    val newTitle = if (act.has("title") && act.optString("title").isNotBlank()) act.optString("title") else existing.title
                    // Dates are stored as sent, without normalizeDate, unlike in creation.
                    val newStart = if (act.has("startDate")) act.optString("startDate") else existing.startDate
                    val newEnd = if (act.has("endDate")) act.optString("endDate") else existing.endDate
                    val newCategory = if (act.has("category")) {
                        try { EventCategory.valueOf(act.optString("category").uppercase()) } catch (e: Exception) { existing.category }
                    } else existing.category
                    val newLocation = if (act.has("location")) act.optString("location") else existing.location
                    val newNotes = if (act.has("notes")) act.optString("notes") else existing.notes
                    
                    val updated = existing.copy(
                        title = newTitle,
                        startDate = newStart,
                        endDate = newEnd,
                        category = newCategory,
                        location = newLocation,
                        notes = newNotes
                    )
                    dbHelper.updateEvent(updated)
                    executed.add(ExecutedAiAction("UPDATE_EVENT", updated.title, "Updated event dates/notes (ID #${updated.id})"))
                }
            }
            "DELETE_EVENT" -> {
                // Resolve target event ID: prioritize LLM-provided ID; otherwise fuzzy match by title + date
                val targetId = if (act.has("id") && act.optLong("id") > 0L) {
                    act.optLong("id")
                } else {
                    // Gather possible date indicators from the action
                    val actionDate = when {
                        // date is preferred over startDate. Either one narrows the candidates to
                        // events starting or ending on that exact string.
                        act.has("date") -> act.optString("date")
                        act.has("startDate") -> act.optString("startDate")
                        else -> null
                    }
                    // Candidates filtered by date if provided
                    val dateMatches = actionDate?.let { d ->
                        events.filter { it.startDate == d || it.endDate == d }
                    } ?: events
                    // Exact title, then partial title either way among candidates, then partial title across all events
                    val searchTitle = title.trim()
                    // Example: searching "Dinner" checks for an exact title among the candidates,
                    // then candidate titles containing it, then candidate titles contained in it,
                    // and last any loaded event containing it. The first hit wins, and 0 means
                    // none.
                    dateMatches.find { it.title.equals(searchTitle, true) }?.id
                        ?: dateMatches.find { it.title.contains(searchTitle, true) }?.id
                        ?: dateMatches.find { searchTitle.contains(it.title, true) }?.id
                        ?: events.find { it.title.contains(searchTitle, true) }?.id
                        ?: 0L
                }

                // A model-supplied id is deleted even when no loaded event has it; the summary
                // then shows the action title.
                if (targetId > 0L) {
                    val matchedEvent = events.find { it.id == targetId }
                    val displayTitle = matchedEvent?.title ?: title
                    dbHelper.deleteEvent(targetId)
                    executed.add(ExecutedAiAction("DELETE_EVENT", displayTitle, "Removed event from calendar (ID #$targetId)"))
                } else {
                    executed.add(ExecutedAiAction("DELETE_EVENT", title, "Event not found: '$title'"))
                }
            }
            "DELETE_TODO" -> {
                // Resolve target checklist item ID: by explicit ID, then fuzzy match by cleaned title
                val targetId = if (act.has("id") && act.optLong("id") > 0L) {
                    act.optLong("id")
                } else {
                    val searchTitle = title.trim()
                    // Same order as for events, without the date filter: exact title, then a title
                    // containing the search, then a title contained in the search.
                    todos.find { it.title.equals(searchTitle, true) }?.id
                        ?: todos.find { it.title.contains(searchTitle, true) }?.id
                        ?: todos.find { searchTitle.contains(it.title, true) }?.id
                        ?: 0L
                }

                if (targetId > 0L) {
                    val matchedTodo = todos.find { it.id == targetId }
                    val displayTitle = matchedTodo?.title ?: title
                    dbHelper.deleteChecklistItem(targetId)
                    executed.add(ExecutedAiAction("DELETE_TODO", displayTitle, "Deleted task (ID #$targetId)"))
                } else {
                    executed.add(ExecutedAiAction("DELETE_TODO", title, "Task not found: '$title'"))
                }
            }
            "UPDATE_TODO" -> {
                // Same target rule as UPDATE_EVENT: title containment without an id, the given id
                // otherwise.
                val targetId = if (!act.has("id")) {
                    todos.find { it.title.contains(title, true) }?.id ?: 0L
                } else {
                    act.optLong("id")
                }
                val existing = todos.find { it.id == targetId }
                if (existing != null) {
                    val newTitle = if (act.has("title") && act.optString("title").isNotBlank()) act.optString("title") else existing.title
                    val newCategory = if (act.has("category") && act.optString("category").isNotBlank()) act.optString("category") else existing.category
                    // date and time are stored as sent, without normalizeDate, unlike in
                    // CREATE_TODO.
                    val newDate = if (act.has("date")) act.optString("date") else existing.specificDate
                    val newTime = if (act.has("time")) act.optString("time") else existing.timeOfDay
                    val newNotes = if (act.has("notes")) act.optString("notes") else existing.notes
                    
                    val updated = existing.copy(
                        title = newTitle,
                        category = newCategory,
                        specificDate = newDate,
                        timeOfDay = newTime,
                        notes = newNotes
                    )
                    dbHelper.updateChecklistItem(updated)
                    executed.add(ExecutedAiAction("UPDATE_TODO", updated.title, "Updated task record (ID #${updated.id})"))
                }
            }
            "COMPLETE_TODO" -> {
                // Determine target checklist item id and title
                val targetId: Long? = if (act.has("id")) act.optLong("id") else null
                val searchTitle: String = if (act.has("title")) act.optString("title").trim() else title.trim()
                // Try resolve by explicit ID, then exact/contains name either way, then token overlap (OR-match)
                val targetTodo = when {
                    targetId != null && targetId > 0 -> todos.find { it.id == targetId }
                    else -> {
                        // The chain tries exact title, containment either way, and last any shared
                        // word of three or more letters matched as a substring either way. Example
                        // for that last step: "laundry done" gives laundry and done; a task "Do
                        // Laundry" gives laundry and is chosen.
                        todos.find { it.title.equals(searchTitle, true) }
                             ?: todos.find { it.title.contains(searchTitle, true) }
                             ?: todos.find { searchTitle.contains(it.title, true) }
                             ?: todos.find { todo ->
                                 val searchTokens = searchTitle.split(" ", "-", "_", ",").map { it.trim().lowercase() }.filter { it.length > 2 }
                                 val todoTokens = todo.title.split(" ", "-", "_", ",").map { it.trim().lowercase() }.filter { it.length > 2 }
                                 searchTokens.any { st -> todoTokens.any { tt -> tt.contains(st) || st.contains(tt) } }
                             }
                    }
                }
                if (targetTodo != null) {
                    // Determine completion date: use the resolved date, else the current date
                    val completionDate: String = if (dateStr.isNotBlank()) dateStr else currentDateStr
                    executeCompleteChecklistItem(dbHelper, targetTodo, completionDate, executed, actionsArr = null, userMessage = userMessage)
                } else {
                    executed.add(ExecutedAiAction("COMPLETE_TODO", searchTitle, "Task not found: '$searchTitle'"))
                }
            }
            "REOPEN_TODO" -> {
                // Reopen (uncheck) items: unmark completion
                val targetId: Long? = if (act.has("id")) act.optLong("id") else null
                val searchTitle: String = if (act.has("title")) act.optString("title").trim() else title.trim()
                val targetTodo = when {
                    targetId != null && targetId > 0 -> todos.find { it.id == targetId }
                    else -> {
                        todos.find { it.title.equals(searchTitle, true) }
                             ?: todos.find { it.title.contains(searchTitle, true) }
                             ?: todos.find { searchTitle.contains(it.title, true) }
                    }
                }
                if (targetTodo != null) {
                    // Called with a null date, where completion passes a date string.
                    dbHelper.toggleChecklistItemCompletion(targetTodo.id, null)
                    executed.add(ExecutedAiAction("REOPEN_TODO", targetTodo.title, "Marked pending / reopened (ID #${targetTodo.id})"))
                }
            }
            "SNOOZE_TODO" -> {
                // Postpone a task to the resolved date, optionally shifting its repeating schedule
                val targetId: Long? = if (act.has("id")) act.optLong("id") else null
                val searchTitle: String = if (act.has("title")) act.optString("title").trim() else title.trim()
                
                // Find matching task by ID or title
                val targetTodo = when {
                    targetId != null && targetId > 0 -> todos.find { it.id == targetId }
                    else -> {
                        todos.find { it.title.equals(searchTitle, true) }
                             ?: todos.find { it.title.contains(searchTitle, true) }
                             ?: todos.find { searchTitle.contains(it.title, true) }
                    }
                }
                
                if (targetTodo != null) {
                    try {
                        // Parse target date
                        val targetDate = java.time.LocalDate.parse(dateStr)
                        // shiftSchedule defaults to false, so only this instance moves unless the
                        // model asks otherwise.
                        val shiftRecurring = act.optBoolean("shiftSchedule", false)
                        dbHelper.snoozeTodoItem(targetTodo.id, targetDate, shiftRecurring)
                        val summaryMsg = if (shiftRecurring) {
                            "Postponed to $dateStr & shifted repeating schedule (ID #${targetTodo.id})"
                        } else {
                            "Postponed instance until $dateStr (ID #${targetTodo.id})"
                        }
                        executed.add(ExecutedAiAction("SNOOZE_TODO", targetTodo.title, summaryMsg))
                    } catch (e: Exception) {
                    }
                }
            }
            "CREATE_REMINDER" -> {
                // Calculate exact targetTimestamp (millis) from durationSeconds or fallback date/time
                val durationSeconds = if (act.has("durationSeconds")) {
                    act.optLong("durationSeconds")
                } else if (act.has("durationMinutes")) {
                    act.optLong("durationMinutes") * 60
                } else if (act.has("durationHours")) {
                    (act.optDouble("durationHours") * 3600).toLong()
                } else {
                    null
                }

                // Relative durations count from the device clock, not from currentNow, so an
                // overridden time does not move them: 15 minutes gives now plus 900000 ms.
                val computedEpochMs = if (durationSeconds != null && durationSeconds > 0) {
                    System.currentTimeMillis() + (durationSeconds * 1000L)
                } else if (act.has("targetTimestamp") && act.optLong("targetTimestamp") > 0) {
                    act.optLong("targetTimestamp")
                } else {
                    try {
                        // Date and time are read as Eastern wall-clock, with 09:00 when no time is
                        // given. A time LocalTime cannot parse, such as "6pm", makes the alarm
                        // fire one minute from now.
                        val localDate = java.time.LocalDate.parse(dateStr)
                        val localTime = if (timeStr != null) java.time.LocalTime.parse(timeStr) else java.time.LocalTime.of(9, 0)
                        val ldt = java.time.LocalDateTime.of(localDate, localTime)
                        ldt.atZone(easternZone).toInstant().toEpochMilli()
                    } catch (e: Exception) {
                        System.currentTimeMillis() + 60000L
                    }
                }

                // Derive matching date and time strings in the Eastern time zone
                val targetInstant = java.time.Instant.ofEpochMilli(computedEpochMs).atZone(easternZone)
                // Both strings are derived back from the final instant, so they agree with
                // targetTimestamp whichever source set it.
                val effectiveDate = targetInstant.toLocalDate().toString()
                val effectiveTime = targetInstant.toLocalTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))
                
                val triggerTypeStr = act.optString("triggerType", "EXACT_TIME").uppercase()
                val parsedTriggerType = try {
                    ReminderTriggerType.valueOf(triggerTypeStr)
                } catch (e: Exception) {
                    ReminderTriggerType.EXACT_TIME
                }
                
                val locationName = if (act.has("locationName")) act.optString("locationName") else null
                val conditionDesc = if (act.has("conditionDesc")) act.optString("conditionDesc") else null
                // A reminder is an alarm unless isAlarm is present and false.
                val isAlarmMode = if (act.has("isAlarm")) act.optBoolean("isAlarm", true) else true

                // Look up coordinates for the named location; lookup failures leave them unset
                var latitude: Double? = null
                var longitude: Double? = null
                if (!locationName.isNullOrBlank()) {
                    try {
                        // Coordinates come from GeocodingService with the possibly null context.
                        // An exception or null result leaves both unset, and the reminder is still
                        // saved.
                        val coords = GeocodingService.resolveCoordinates(context, locationName)
                        if (coords != null) {
                            latitude = coords.first
                            longitude = coords.second
                        }
                    } catch (e: Exception) {
                    }
                }
                
                val newReminder = ReminderItem(
                    title = title,
                    description = notes,
                    targetDate = effectiveDate,
                    targetTime = effectiveTime,
                    category = category,
                    triggerType = parsedTriggerType,
                    locationName = locationName,
                    latitude = latitude,
                    longitude = longitude,
                    isAlarm = isAlarmMode,
                    targetTimestamp = computedEpochMs,
                    conditionDesc = conditionDesc,
                    createdAt = currentNow.toString(),
                    updatedAt = currentNow.toString()
                )
                val id = dbHelper.insertReminder(newReminder)
                // The inserted id is copied in before scheduling, so the alarm is keyed by the
                // stored id that DELETE_REMINDER later cancels.
                val createdReminder = newReminder.copy(id = id)
                context?.let { LyraAlarmScheduler.scheduleAlarm(it, createdReminder) }
                
                // Seconds until firing, floored at 0 for instants already past.
                val diffSec = ((computedEpochMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0L)
                // Used as a value, this when must name every ReminderTriggerType, so adding a
                // trigger type needs a message here.
                val triggerMsg = when (parsedTriggerType) {
                    ReminderTriggerType.EXACT_TIME -> "Alarm set for $effectiveDate $effectiveTime (in ${diffSec}s)"
                    ReminderTriggerType.LOCATION_ENTER -> "Dynamic alarm set upon arriving at ${locationName ?: "destination"}"
                    ReminderTriggerType.LOCATION_LEAVE -> "Dynamic alarm set upon leaving ${locationName ?: "departure area"}"
                    ReminderTriggerType.COMPOSITE_OR -> "Dynamic alarm set (OR): ${conditionDesc ?: "$effectiveTime or location departure"}"
                    ReminderTriggerType.COMPOSITE_AND -> "Dynamic alarm set (AND): ${conditionDesc ?: "$effectiveTime and location arrival"}"
                }
                executed.add(ExecutedAiAction("CREATE_REMINDER", title, "$triggerMsg (ID #$id)"))
            }
            "UPDATE_REMINDER" -> {
                val targetId = if (!act.has("id")) {
                    reminders.find { it.title.contains(title, true) }?.id ?: 0L
                } else {
                    act.optLong("id")
                }
                val existing = reminders.find { it.id == targetId }
                if (existing != null) {
                    val durationSeconds = if (act.has("durationSeconds")) {
                        act.optLong("durationSeconds")
                    } else if (act.has("durationMinutes")) {
                        act.optLong("durationMinutes") * 60
                    } else if (act.has("durationHours")) {
                        (act.optDouble("durationHours") * 3600).toLong()
                    } else {
                        null
                    }

                    // The old timestamp stays unless a positive duration or a targetTimestamp key
                    // is given; the duration keys are tried in the same seconds, minutes, hours
                    // order as creation.
                    val updatedTarget = if (durationSeconds != null && durationSeconds > 0) {
                        System.currentTimeMillis() + (durationSeconds * 1000L)
                    } else if (act.has("targetTimestamp")) {
                        act.optLong("targetTimestamp")
                    } else {
                        existing.targetTimestamp
                    }
                    
                    // Defaults to the existing type's name, so a missing key keeps the existing
                    // type and an unknown name falls back to it too.
                    val triggerTypeStr = act.optString("triggerType", existing.triggerType.name).uppercase()
                    val parsedTriggerType = try {
                        ReminderTriggerType.valueOf(triggerTypeStr)
                    } catch (e: Exception) {
                        existing.triggerType
                    }
                    
                    val locationName = if (act.has("locationName")) act.optString("locationName") else existing.locationName
                    val conditionDesc = if (act.has("conditionDesc")) act.optString("conditionDesc") else existing.conditionDesc
                    val isAlarmMode = if (act.has("isAlarm")) act.optBoolean("isAlarm") else existing.isAlarm
                    
                    val newTitle = if (act.has("title")) {
                        val t = act.optString("title")
                        if (t.isNotBlank()) t else existing.title
                    } else existing.title
                    val newDate = if (act.has("date")) act.optString("date") else existing.targetDate
                    val newTime = if (act.has("time")) act.optString("time") else existing.targetTime
                    val newCategory = if (act.has("category")) act.optString("category") else existing.category
                    val newNotes = if (act.has("notes")) act.optString("notes") else existing.description
                    
                    val updated = existing.copy(
                        title = newTitle,
                        description = newNotes,
                        targetDate = newDate,
                        targetTime = newTime,
                        category = newCategory,
                        targetTimestamp = updatedTarget,
                        triggerType = parsedTriggerType,
                        locationName = locationName,
                        conditionDesc = conditionDesc,
                        isAlarm = isAlarmMode,
                        updatedAt = currentNow.toString()
                    )
                    dbHelper.updateReminder(updated)
                    // Scheduled again after every update when a context exists, keyed by the same
                    // id.
                    context?.let { LyraAlarmScheduler.scheduleAlarm(it, updated) }
                    executed.add(ExecutedAiAction("UPDATE_REMINDER", updated.title, "Updated reminder record (ID #${updated.id})"))
                }
            }
            "DELETE_REMINDER" -> {
                val targetId = if (act.has("id") && act.optLong("id") > 0L) {
                    act.optLong("id")
                } else {
                    val searchTitle = title.trim()
                    reminders.find { it.title.equals(searchTitle, true) }?.id
                        ?: reminders.find { it.title.contains(searchTitle, true) }?.id
                        ?: reminders.find { searchTitle.contains(it.title, true) }?.id
                        ?: 0L
                }
                
                if (targetId > 0L) {
                    val matchedReminder = reminders.find { it.id == targetId }
                    val displayTitle = matchedReminder?.title ?: title
                    dbHelper.deleteReminder(targetId)
                    // The alarm cancel runs only for an id found in the loaded list. A model id
                    // not in the list is deleted from the database with no cancel call.
                    context?.let { if (matchedReminder != null) LyraAlarmScheduler.cancelAlarm(it, matchedReminder.id) }
                    executed.add(ExecutedAiAction("DELETE_REMINDER", displayTitle, "Deleted reminder (ID #$targetId)"))
                } else {
                    executed.add(ExecutedAiAction("DELETE_REMINDER", title, "Reminder not found: '$title'"))
                }
            }
            "SNOOZE_REMINDER" -> {
                val targetId: Long? = if (act.has("id")) act.optLong("id") else null
                val searchTitle: String = if (act.has("title")) act.optString("title").trim() else title.trim()
                // Title lookup stops at containment; unlike the other branches, there is no
                // reverse containment step here.
                val targetReminder = when {
                    targetId != null && targetId > 0 -> reminders.find { it.id == targetId }
                    else -> {
                        reminders.find { it.title.equals(searchTitle, true) }
                             ?: reminders.find { it.title.contains(searchTitle, true) }
                    }
                }
                if (targetReminder != null) {
                    // Only durationMinutes is read for snoozing; seconds and hours keys are
                    // ignored.
                    val durationMinutes = if (act.has("durationMinutes")) act.optLong("durationMinutes") else null
                    // Without a positive duration, the existing targetTimestamp is kept.
                    val computedSnooze = if (durationMinutes != null && durationMinutes > 0) {
                        System.currentTimeMillis() + (durationMinutes * 60 * 1000L)
                    } else {
                        targetReminder.targetTimestamp
                    }
                    
                    // The display strings come from that instant, or from ten minutes from now
                    // when it is 0 or less. Date and time keys override only the strings, not
                    // targetTimestamp.
                    val matchedSnoozeInstant = java.time.Instant.ofEpochMilli(if (computedSnooze > 0) computedSnooze else System.currentTimeMillis() + 10 * 60 * 1000L).atZone(easternZone)
                    val effDate = if (act.has("date")) act.optString("date") else matchedSnoozeInstant.toLocalDate().toString()
                    val effTime = if (act.has("time")) act.optString("time") else matchedSnoozeInstant.toLocalTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))
                    
                    val updated = targetReminder.copy(
                        status = ReminderStatus.SNOOZED,
                        snoozedUntilDate = effDate,
                        snoozedUntilTime = effTime,
                        targetTimestamp = computedSnooze,
                        updatedAt = currentNow.toString()
                    )
                    dbHelper.updateReminder(updated)
                    context?.let { LyraAlarmScheduler.scheduleAlarm(it, updated) }
                    executed.add(ExecutedAiAction("SNOOZE_REMINDER", targetReminder.title, "Reminder snoozed until $effDate $effTime (ID #${targetReminder.id})"))
                }
            }
            "CREATE_FINANCIAL_ASSET" -> {
                // The symbol is the symbol key or else the title, trimmed and upper-cased; the
                // name defaults to the symbol.
                val symbolValue = if (act.has("symbol")) act.optString("symbol") else title
                val symbol = symbolValue.trim().uppercase()
                val name = if (act.has("name")) { val n = act.optString("name"); if (n.isNotBlank()) n.trim() else symbol } else symbol
                // The string "$0.00" serves as the no-price marker, and 0.0 as the no-change
                // marker, so updating an existing asset never overwrites its values with these
                // defaults.
                val price = if (act.has("price")) act.optString("price").trim() else "\$0.00"
                val change24h = if (act.has("change24h")) act.optDouble("change24h") else 0.0
                val assetNotes = if (act.has("notes")) act.optString("notes").trim() else notes
                // Check if asset already exists by symbol
                val existing = dbHelper.getAllFinancialAssets().find { it.symbol.equals(symbol, true) }
                // An existing asset with the same symbol (ignoring case) is updated and
                // reactivated instead of duplicated.
                if (existing != null) {
                    val updated = existing.copy(
                        name = if (name != symbol) name else existing.name,
                        currentPrice = if (price != "\$0.00") price else existing.currentPrice,
                        change24hPercent = if (change24h != 0.0) change24h else existing.change24hPercent,
                        notes = if (assetNotes.isNotBlank()) assetNotes else existing.notes,
                        isActive = true
                    )
                    dbHelper.updateFinancialAsset(updated)
                    executed.add(ExecutedAiAction("UPDATE_FINANCIAL_ASSET", updated.symbol, "Updated ${updated.symbol} (ID #${updated.id})"))
                } else {
                    val newAsset = TrackedFinancialAsset(symbol = symbol, name = name, currentPrice = price, change24hPercent = change24h, notes = assetNotes)
                    val id = dbHelper.insertFinancialAsset(newAsset)
                    executed.add(ExecutedAiAction("CREATE_FINANCIAL_ASSET", symbol, "Added $symbol to watchlist (ID #$id)"))
                }
            }
            "UPDATE_FINANCIAL_ASSET" -> {
                val symbolValue = if (act.has("symbol")) act.optString("symbol") else title
                val symbol = symbolValue.trim().uppercase()
                val assets = dbHelper.getAllFinancialAssets()
                // Matches by symbol or by a name containing the symbol text, so "copper" can find
                // an asset named Copper whose symbol differs.
                val existing = assets.find { it.symbol.equals(symbol, true) || it.name.contains(symbol, true) }
                if (existing != null) {
                    val newPrice = if (act.has("price")) act.optString("price").trim() else existing.currentPrice
                    val newChange = if (act.has("change24h")) act.optDouble("change24h") else existing.change24hPercent
                    val newNotes = if (act.has("notes")) act.optString("notes").trim() else existing.notes
                    val updated = existing.copy(currentPrice = newPrice, change24hPercent = newChange, notes = newNotes)
                    dbHelper.updateFinancialAsset(updated)
                    // A plus sign is added for zero and positive changes; negatives already carry
                    // a minus.
                    executed.add(ExecutedAiAction("UPDATE_FINANCIAL_ASSET", updated.symbol, "Updated ${updated.symbol} to $newPrice (${if (newChange >= 0) "+" else ""}$newChange%)"))
                }
            }
            "CREATE_PERMIT" -> {
                val catStr = act.optString("category", "OTHER")
                val permitCategory = try { PermitCategory.valueOf(catStr.uppercase()) } catch (e: Exception) { PermitCategory.OTHER }
                val newNumber = if (act.has("number")) act.optString("number") else if (act.has("identifyingNumber")) act.optString("identifyingNumber") else null
                val newAuthority = if (act.has("authority")) act.optString("authority") else if (act.has("issuingAuthority")) act.optString("issuingAuthority") else null
                val newIssueDate = if (act.has("issueDate")) act.optString("issueDate") else null
                // Without expirationDate the permit expires on the action's date, which is today
                // when no date was given. The renewal window defaults to 60 days.
                val newExpiration = act.optString("expirationDate", dateStr)
                val newWindow = act.optInt("renewalWindowDays", 60)
                val newCost = if (act.has("cost")) act.optString("cost") else null
                val newRequirements = if (act.has("requirements")) act.optString("requirements") else null
                val permit = PermitLicenseItem(title = title, category = permitCategory, identifyingNumber = newNumber, issuingAuthority = newAuthority, issueDate = newIssueDate, expirationDate = newExpiration, renewalWindowDays = newWindow, cost = newCost, requirements = newRequirements, notes = notes, isActive = true)
                val id = dbHelper.savePermit(permit)
                executed.add(ExecutedAiAction("CREATE_PERMIT", title, "Expires ${permit.expirationDate} (ID #$id)"))
            }
            "DELETE_PERMIT" -> {
                val permits = dbHelper.getAllPermits()
                // Without an id, the first permit whose title contains the action title is
                // deleted; the summary shows the action title.
                val targetId = if (!act.has("id")) permits.find { it.title.contains(title, true) }?.id ?: 0L else act.optLong("id")
                if (targetId > 0L) {
                    dbHelper.deletePermit(targetId)
                    executed.add(ExecutedAiAction("DELETE_PERMIT", title, "Deleted credential (ID #$targetId)"))
                }
            }
            "UPDATE_PERMIT" -> {
                val permits = dbHelper.getAllPermits()
                val targetId = if (!act.has("id")) permits.find { it.title.contains(title, true) }?.id ?: 0L else act.optLong("id")
                val existing = permits.find { it.id == targetId }
                if (existing != null) {
                    val newCategory = if (act.has("category")) {
                        try { PermitCategory.valueOf(act.optString("category").uppercase()) } catch (e: Exception) { existing.category }
                    } else existing.category
                    val newTitle = if (act.has("title")) { val t = act.optString("title"); if (t.isNotBlank()) t else existing.title } else existing.title
                    val newNumber = if (act.has("number")) act.optString("number") else existing.identifyingNumber
                    val newAuthority = if (act.has("authority")) act.optString("authority") else existing.issuingAuthority
                    // Expiration is stored as sent, without normalizeDate.
                    val newExpiration = if (act.has("expirationDate")) act.optString("expirationDate") else existing.expirationDate
                    val newWindow = if (act.has("renewalWindowDays")) act.optInt("renewalWindowDays") else existing.renewalWindowDays
                    val newCost = if (act.has("cost")) act.optString("cost") else existing.cost
                    val newRequirements = if (act.has("requirements")) act.optString("requirements") else existing.requirements
                    val newNotes = if (act.has("notes")) act.optString("notes") else existing.notes
                    val updated = existing.copy(title = newTitle, category = newCategory, identifyingNumber = newNumber, issuingAuthority = newAuthority, expirationDate = newExpiration, renewalWindowDays = newWindow, cost = newCost, requirements = newRequirements, notes = newNotes, isActive = if (act.has("isActive")) act.optBoolean("isActive") else existing.isActive)
                    dbHelper.savePermit(updated)
                    executed.add(ExecutedAiAction("UPDATE_PERMIT", updated.title, "Updated credential details (ID #${updated.id})"))
                }
            }
            "CREATE_SUBSCRIPTION" -> {
                val catStr = if (act.has("category")) act.optString("category").uppercase() else "DIGITAL_SERVICES"
                val subCategory = try { SubscriptionCategory.valueOf(catStr) } catch (e: Exception) { SubscriptionCategory.DIGITAL_SERVICES }
                val cycleStr = if (act.has("billingCycle")) act.optString("billingCycle").uppercase() else "MONTHLY"
                val newCycle = try { BillingCycle.valueOf(cycleStr) } catch (e: Exception) { BillingCycle.MONTHLY }
                val newCost = act.optDouble("cost", 0.0)
                val newCurrency = act.optString("currency", "USD")
                // The next billing date is normalised with the action's date as fallback.
                val newNextBilling = normalizeDate(if (act.has("nextBillingDate")) act.optString("nextBillingDate") else dateStr, dateStr, currentNow.year)
                val newVendor = if (act.has("vendor")) act.optString("vendor") else null
                val newFirstBilling = if (act.has("firstBillingDate")) act.optString("firstBillingDate") else null
                val newPaymentMethod = if (act.has("paymentMethod")) act.optString("paymentMethod") else null
                val newAutoRenew = act.optBoolean("autoRenew", true)
                val newReminderDays = act.optInt("reminderDaysBefore", 3)
                val newCancelInfo = if (act.has("cancellationUrlOrInfo")) act.optString("cancellationUrlOrInfo") else null
                val sub = SubscriptionItem(title = title, vendor = newVendor, category = subCategory, cost = newCost, currency = newCurrency, billingCycle = newCycle, firstBillingDate = newFirstBilling, nextBillingDate = newNextBilling, paymentMethod = newPaymentMethod, autoRenew = newAutoRenew, reminderDaysBefore = newReminderDays, cancellationUrlOrInfo = newCancelInfo, notes = notes, isActive = true)
                val id = dbHelper.saveSubscription(sub)
                // Cost is shown with two decimals in US format. The cycle shown is the upper-cased
                // text as sent, even when it fell back to MONTHLY.
                executed.add(ExecutedAiAction("CREATE_SUBSCRIPTION", title, "$newCurrency ${String.format(Locale.US, "%.2f", newCost)} ($cycleStr) next: $newNextBilling (ID #$id)"))
            }
            "DELETE_SUBSCRIPTION" -> {
                val subs = dbHelper.getAllSubscriptions()
                val targetId = if (!act.has("id")) subs.find { it.title.contains(title, true) }?.id ?: 0L else act.optLong("id")
                if (targetId > 0L) {
                    dbHelper.deleteSubscription(targetId)
                    executed.add(ExecutedAiAction("DELETE_SUBSCRIPTION", title, "Deleted subscription (ID #$targetId)"))
                }
            }
            "UPDATE_SUBSCRIPTION" -> {
                val subs = dbHelper.getAllSubscriptions()
                val targetId = if (!act.has("id")) subs.find { it.title.contains(title, true) }?.id ?: 0L else act.optLong("id")
                val existing = subs.find { it.id == targetId }
                if (existing != null) {
                    val newCategory = if (act.has("category")) {
                        try { SubscriptionCategory.valueOf(act.optString("category").uppercase()) } catch (e: Exception) { existing.category }
                    } else existing.category
                    val newCycle = if (act.has("billingCycle")) {
                        try { BillingCycle.valueOf(act.optString("billingCycle").uppercase()) } catch (e: Exception) { existing.billingCycle }
                    } else existing.billingCycle
                    // A new next billing date is normalised with the existing one as fallback, so
                    // unreadable text keeps the old date.
                    val newNextBilling = if (act.has("nextBillingDate")) normalizeDate(act.optString("nextBillingDate"), existing.nextBillingDate, currentNow.year) else existing.nextBillingDate
                    val newTitle = if (act.has("title")) { val t = act.optString("title"); if (t.isNotBlank()) t else existing.title } else existing.title
                    val newVendor = if (act.has("vendor")) act.optString("vendor") else existing.vendor
                    val newCost = if (act.has("cost")) act.optDouble("cost") else existing.cost
                    val newCurrency = if (act.has("currency")) act.optString("currency") else existing.currency
                    val newPaymentMethod = if (act.has("paymentMethod")) act.optString("paymentMethod") else existing.paymentMethod
                    val newAutoRenew = if (act.has("autoRenew")) act.optBoolean("autoRenew") else existing.autoRenew
                    val newReminderDays = if (act.has("reminderDaysBefore")) act.optInt("reminderDaysBefore") else existing.reminderDaysBefore
                    val newCancelInfo = if (act.has("cancellationUrlOrInfo")) act.optString("cancellationUrlOrInfo") else existing.cancellationUrlOrInfo
                    val newNotes = if (act.has("notes")) act.optString("notes") else existing.notes
                    val updated = existing.copy(title = newTitle, vendor = newVendor, category = newCategory, cost = newCost, currency = newCurrency, billingCycle = newCycle, nextBillingDate = newNextBilling, paymentMethod = newPaymentMethod, autoRenew = newAutoRenew, reminderDaysBefore = newReminderDays, cancellationUrlOrInfo = newCancelInfo, notes = newNotes, isActive = if (act.has("isActive")) act.optBoolean("isActive") else existing.isActive)
                    dbHelper.saveSubscription(updated)
                    executed.add(ExecutedAiAction("UPDATE_SUBSCRIPTION", updated.title, "Updated subscription details (ID #${updated.id})"))
                }
            }
            "DELETE_NOTE" -> {
                // This local list shadows the notes string read above, so inside this branch notes
                // means field notes.
                val notes = dbHelper.getAllFieldNotes()
                val targetId = if (!act.has("id")) notes.find { it.title.contains(title, true) }?.id ?: 0L else act.optLong("id")
                if (targetId > 0L) {
                    dbHelper.deleteFieldNote(targetId)
                    executed.add(ExecutedAiAction("DELETE_NOTE", title, "Deleted Field Note (ID #$targetId)"))
                }
            }
            "UPDATE_NOTE" -> {
                val notes = dbHelper.getAllFieldNotes()
                val targetId = if (!act.has("id")) notes.find { it.title.contains(title, true) }?.id ?: 0L else act.optLong("id")
                val existing = notes.find { it.id == targetId }
                if (existing != null) {
                    val newContent = if (act.has("content")) act.optString("content") else existing.content
                    val newTitle = if (act.has("title")) { val t = act.optString("title"); if (t.isNotBlank()) t else existing.title } else existing.title
                    val newCategory = if (act.has("category")) act.optString("category") else existing.category
                    // updatedAt here is epoch milliseconds from the device clock, while reminders
                    // store currentNow as text.
                    val updated = existing.copy(title = newTitle, content = newContent, category = newCategory, updatedAt = System.currentTimeMillis())
                    dbHelper.updateFieldNote(updated)
                    executed.add(ExecutedAiAction("UPDATE_NOTE", updated.title, "Updated Field Note (ID #${updated.id})"))
                }
            }
            "RECORD_NOTE" -> {
                // content wins when present; otherwise notes, or the title when notes are blank.
                val contentVal = act.optString("content", if (notes.isBlank()) title else notes)
                // The time is currentNow with a literal zone label, while the note's date is the
                // action's date, which may differ.
                val nowInET = currentNow.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'EDT'"))
                val newNote = FieldNote(timestamp = nowInET, date = dateStr, title = title, content = contentVal, category = category)
                val id = dbHelper.insertFieldNote(newNote)
                executed.add(ExecutedAiAction("RECORD_NOTE", title, "Logged to Field Notes (ID #$id)"))
            }
            "CREATE_SPECIAL_ATTENTION" -> {
                val nameToAdd = if (act.has("name")) act.optString("name") else title
                val cleanName = nameToAdd.trim()
                val scopeStr = act.optString("scope", "BOTH").uppercase()
                val scopeEnum = try { AttentionScope.valueOf(scopeStr) } catch (e: Exception) { AttentionScope.BOTH }
                val categoryStr = act.optString("category", "TOPIC").uppercase()
                val categoryEnum = try { AttentionCategory.valueOf(categoryStr) } catch (e: Exception) { AttentionCategory.TOPIC }
                val locationQueryStr = if (act.has("locationQuery") && act.optString("locationQuery").isNotBlank()) act.optString("locationQuery").trim() else null
                val exitConditionStr = if (act.has("exitCondition") && act.optString("exitCondition").isNotBlank()) act.optString("exitCondition").trim() else null
                // Notes come from a non-blank notes key, else the shared notes value, else the
                // name.
                val sourceNotesStr = if (act.has("notes") && act.optString("notes").isNotBlank()) act.optString("notes").trim() else if (notes.isBlank()) cleanName else notes
                
                // Names match exactly, ignoring case. A match is updated and reactivated instead
                // of duplicated, keeping the old location and exit text when the action has none.
                val existingAttention = dbHelper.getAllSpecialAttention().find { it.name.equals(cleanName, true) }
                if (existingAttention != null) {
                    val updated = existingAttention.copy(scope = scopeEnum, category = categoryEnum, locationQuery = locationQueryStr ?: existingAttention.locationQuery, exitCondition = exitConditionStr ?: existingAttention.exitCondition, notes = if (sourceNotesStr.isNotBlank()) sourceNotesStr else existingAttention.notes, isActive = true)
                    dbHelper.updateSpecialAttention(updated)
                    executed.add(ExecutedAiAction("UPDATE_SPECIAL_ATTENTION", cleanName, "Updated Watchlist item (ID #${updated.id})"))
                } else {
                    val today = currentDateStr
                    val newEntry = SpecialAttentionItem(name = cleanName, scope = scopeEnum, category = categoryEnum, locationQuery = locationQueryStr, startDate = today, exitCondition = exitConditionStr, notes = if (sourceNotesStr.isNotBlank()) sourceNotesStr else cleanName, isActive = true)
                    val id = dbHelper.insertSpecialAttention(newEntry)
                    executed.add(ExecutedAiAction("CREATE_SPECIAL_ATTENTION", cleanName, "Added to Strategic Watchlist (ID #$id)"))
                }
            }
            "UPDATE_SPECIAL_ATTENTION" -> {
                val targetId: Long? = if (act.has("id")) act.optLong("id") else null
                val searchTitle: String = if (act.has("name")) act.optString("name").trim() else title.trim()
                val targetAttention = when {
                    // Each lookup reads the full list from the database. Without an id, the first
                    // name containing the search text wins.
                    targetId != null && targetId > 0 -> dbHelper.getAllSpecialAttention().find { it.id == targetId }
                    else -> dbHelper.getAllSpecialAttention().find { it.name.contains(searchTitle, true) }
                }
                if (targetAttention != null) {
                    val newNotes = if (act.has("notes")) act.optString("notes").trim() else targetAttention.notes
                    val newExitCondition = if (act.has("exitCondition")) act.optString("exitCondition").trim() else targetAttention.exitCondition
                    val updated = targetAttention.copy(notes = newNotes, exitCondition = newExitCondition, isActive = if (act.has("isActive")) act.optBoolean("isActive") else targetAttention.isActive)
                    dbHelper.updateSpecialAttention(updated)
                    executed.add(ExecutedAiAction("UPDATE_SPECIAL_ATTENTION", updated.name, "Updated Watchlist item (ID #${updated.id})"))
                }
            }
        }
    }

    /**
     * Runs one chat turn: checks settings, lists active records in a system prompt, asks the model
     * for a JSON reply, executes its actions and runs the fallbacks. It returns the reply, the
     * executed actions and a JSON string of reply plus actions. The events, tasks and reminders
     * loaded here are passed unchanged to every action and fallback. A failed model call returns
     * Result.failure; exceptions raised in the main block instead return a success built from what
     * ran or from the raw model text.
     */
    suspend fun processUserMessage(
        settings: AiSettings,
        overrideDateTime: LocalDateTime? = null,
        dbHelper: LyraDatabaseHelper,
        currentHistory: List<AiChatMessage>,
        activePrompt: String,
        context: Context
    ): Result<AiAssistantResponse> {
        // All three settings must hold; otherwise the turn fails before any database read.
        if (!settings.isEnabled || settings.provider == AiProvider.NONE || settings.apiKey.isBlank()) {
            return Result.failure(Exception("AI Copilot is not configured. Please check AI settings."))
        }

        // overrideDateTime replaces the clock for dates, the prompt and note timestamps, but
        // reminder durations still count from the device clock.
        val currentNow = overrideDateTime ?: LocalDateTime.now(easternZone)
        val currentDateStr = currentNow.toLocalDate().toString()
        val currentLd = currentNow.toLocalDate()
        // Human-readable time for the prompt, with a literal zone label.
        val formattedNowStr = currentNow.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy 'at' HH:mm 'EDT'"))

        // 1. Gather tactical system ground truth context
        val allEvents = dbHelper.getAllEvents().filter { it.isActive }
        // Every record line carries its id in a bracket tag, which lets the model send ids back in
        // actions. All active events are listed, with no cap.
        val eventsContext = if (allEvents.isNotEmpty()) {
            allEvents.joinToString("\n") { ev ->
                "- [EVENT id=${ev.id}] ${ev.title}: ${ev.startDate} through ${ev.endDate} (Category: ${ev.category.name}, Location: ${ev.location ?: "Unspecified"})${if (ev.notes.isNotBlank()) " | Notes: ${ev.notes}" else ""}"
            }
        } else "None scheduled."

        val allTodos = dbHelper.getAllChecklistItems().filter { it.isActive }
        val todosContext = if (allTodos.isNotEmpty()) {
            // Only the first 25 active tasks appear in the prompt, but all of them stay in
            // allTodos, so actions can still match a task the prompt did not show.
            allTodos.take(25).joinToString("\n") { t ->
                val isDoneToday = t.isCompletedOn(currentLd)
                val isDueToday = t.isDueOn(currentLd, currentLd)
                // Done today is tested before due today, so a due item that is already completed
                // shows COMPLETED.
                val statusStr = when {
                    isDoneToday -> "COMPLETED for $currentDateStr"
                    isDueToday -> "DUE / PENDING for $currentDateStr"
                    t.isSnoozedOn(currentLd) -> "SNOOZED until ${t.snoozedUntilDate}"
                    else -> "NOT SCHEDULED TODAY"
                }
                "- [TODO id=${t.id}] ${t.title} (Status: $statusStr, Category: ${t.category}, Recurrence: ${t.recurrenceSummary()}${if (!t.specificDate.isNullOrBlank()) ", Scheduled: ${t.specificDate}" else ""}${if (!t.timeOfDay.isNullOrBlank()) ", Time: ${t.timeOfDay}" else ""}, Last Done: ${t.lastCompletedDate ?: "Never"})${if (t.notes.isNotBlank()) " | Notes: ${t.notes}" else ""}"
            }
        } else "None currently active."

        // Active and snoozed reminders are both loaded for matching; the prompt shows the first
        // 15.
        val allReminders = dbHelper.getAllReminders().filter { it.status == ReminderStatus.ACTIVE || it.status == ReminderStatus.SNOOZED }
        val remindersContext = if (allReminders.isNotEmpty()) {
            allReminders.take(15).joinToString("\n") { r ->
                "- [REMINDER id=${r.id}] ${r.title} (Target: ${r.targetDate}${if (!r.targetTime.isNullOrBlank()) " ${r.targetTime}" else ""}, Category: ${r.category}, Status: ${r.status})${if (r.description.isNotBlank()) " | Details: ${r.description}" else ""}"
            }
        } else "None active."

        // The first 15 notes in the order the helper returns them; the other context lists use the
        // same take-then-list pattern.
        val recentNotes = dbHelper.getAllFieldNotes().take(15)
        val notesContext = if (recentNotes.isNotEmpty()) {
            recentNotes.joinToString("\n") { n ->
                "- [NOTE id=${n.id} date=${n.date}] ${n.title} (Category: ${n.category}): ${n.content}"
            }
        } else "None recorded."

        // Each entry is a pair of a person and one of their dates; the year part is omitted when
        // null.
        val contactsList = dbHelper.getAllPeopleWithDates().take(15)
        val contactsContext = if (contactsList.isNotEmpty()) {
            contactsList.joinToString("\n") { p ->
                "- [CONTACT id=${p.first.id}] ${p.first.displayName} (${p.first.relationshipClass.name}) - ${p.second.dateType}: ${p.second.month}/${p.second.day}${if (p.second.year != null) "/${p.second.year}" else ""}"
            }
        } else "None recorded."

        val watchlistList = dbHelper.getAllSpecialAttention().filter { it.isActive }.take(20)
        val watchlistContext = if (watchlistList.isNotEmpty()) {
            watchlistList.joinToString("\n") { a ->
                "- [WATCHLIST id=${a.id} scope=${a.scope}] ${a.name} (Cat: ${a.category})${if (!a.locationQuery.isNullOrBlank()) " Loc: ${a.locationQuery}" else ""}: ${a.notes}${if (!a.exitCondition.isNullOrBlank()) " | Exit: ${a.exitCondition}" else ""}"
            }
        } else "None tracked."

        val assetsList = dbHelper.getAllFinancialAssets().filter { it.isActive }.take(15)
        val assetsContext = if (assetsList.isNotEmpty()) {
            assetsList.joinToString("\n") { f ->
                "- [ASSET id=${f.id}] ${f.symbol} (${f.name}): ${f.currentPrice} (${if (f.change24hPercent >= 0) "+" else ""}${f.change24hPercent}% 24h) | ${f.notes}"
            }
        } else "None tracked."

        val latestUpmaRec = dbHelper.getLatestUpmaRate()
        // Formats use Locale.US, so decimal points stay dots whatever the device locale. With no
        // record, the section reads "None recorded.".
        val upmaContext = if (latestUpmaRec != null) {
            """
                - Fix Date: ${latestUpmaRec.rateDate} (${latestUpmaRec.dayOfRate}) [Pending Fix: ${latestUpmaRec.isFixPending()}]
                - Spot Gold: $${String.format(Locale.US, "%.2f", latestUpmaRec.goldSpot)} | Spot Silver: $${String.format(Locale.US, "%.2f", latestUpmaRec.silverSpot)}
                - COMEX GSR (Spot Gold/Silver): ${String.format(Locale.US, "%.2f", latestUpmaRec.wmGsr)}:1
                - UPMA GeSeR (Gold Eagle / Silver Eagle): ${String.format(Locale.US, "%.2f", latestUpmaRec.upmaGeser)}:1
                - Specie Arbitrage Spread (Δ): ${String.format(Locale.US, "%+.2f", latestUpmaRec.spread)}
                - UPMA Gold Dollar (1/50 oz Au): $${String.format(Locale.US, "%.2f", latestUpmaRec.goldRate)} (Gold Ounce: $${String.format(Locale.US, "%.2f", latestUpmaRec.goldOunceRate)})
                - UPMA Silver Dollar (1.0 oz Ag): $${String.format(Locale.US, "%.2f", latestUpmaRec.silverRate)}
                - Goldback Rate (1/1000 oz Au): $${String.format(Locale.US, "%.2f", latestUpmaRec.goldbackRate)} (Official AER: $${String.format(Locale.US, "%.2f", latestUpmaRec.goldbackOfficialPrice)})
                - Premiums: Silver Eagle ${String.format(Locale.US, "%+.1f%%", latestUpmaRec.silverDollarPremiumPercent)} | Gold Eagle ${String.format(Locale.US, "%+.1f%%", latestUpmaRec.goldOuncePremiumPercent)} | Goldbacks/Au oz: ${String.format(Locale.US, "%.0f", latestUpmaRec.goldbacksPerGoldOunce)}
                """.trimIndent()
        } else "None recorded."

        val allPermits = dbHelper.getAllPermits().filter { it.isActive }
        val permitsContext = if (allPermits.isNotEmpty()) {
            allPermits.joinToString("\n") { p ->
                val daysLeft = p.daysUntilExpiration()
                val statusStr = when {
                    p.isExpired() -> "EXPIRED ($daysLeft days ago)"
                    p.isExpiringSoon() -> "EXPIRING SOON ($daysLeft days remaining)"
                    else -> "ACTIVE ($daysLeft days remaining)"
                }
                "- [PERMIT id=${p.id}] ${p.title} (Category: ${p.category.name}, Status: $statusStr, Expires: ${p.expirationDate}${if (!p.identifyingNumber.isNullOrBlank()) ", #: ${p.identifyingNumber}" else ""}${if (!p.issuingAuthority.isNullOrBlank()) ", Authority: ${p.issuingAuthority}" else ""})${if (p.notes.isNotBlank()) " | Notes: ${p.notes}" else ""}"
            }
        } else "None tracked."

        // Twelve dispatches are requested. Each line shows the bluf text when present, else the
        // first 140 characters of the full text.
        val recentOsint = dbHelper.getAllOsintDispatches(12)
        val osintContext = if (recentOsint.isNotEmpty()) {
            recentOsint.joinToString("\n") { d ->
                "- [${d.precedence.name}] [${d.source.name}] ${d.title} (Published: ${d.publishedAt}): ${if (!d.bluf.isNullOrBlank()) d.bluf else d.fullText.take(140)}"
            }
        } else "None recorded."

        // 2. Formulate highly intelligent conversational system instruction
        val systemInstruction = """
                You are the LYRA Operations Copilot & Autonomous Field Assistant.
                You assist the operator with schedule orchestration, daily checklist items, notifications & reminders, field logbook records, strategic watchlist items, and situational intelligence.

                OPERATIONAL TIME REFERENCE:
                Current reference time: $formattedNowStr (Date: $currentDateStr).

                GROUND TRUTH SYSTEM DATA:
                SCHEDULED CALENDAR EVENTS, TRIPS & APPOINTMENTS:
                $eventsContext

                ACTIVE DAILY TODOS & CHECKLIST:
                $todosContext

                ACTIVE NOTIFICATIONS & REMINDERS:
                $remindersContext

                TRACKED PERMITS, COMMISSIONS & LICENSES:
                $permitsContext

                RECENT FIELD NOTES & LOGBOOK ENTRIES:
                $notesContext

                SIGNIFICANT DATES & CONTACTS:
                $contactsContext

                STRATEGIC WATCHLIST & SPECIAL ATTENTION TOPICS:
                $watchlistContext

                TRACKED FINANCIAL ASSETS & VALUATIONS:
                $assetsContext

                UPMA SOUND MONEY & SPECIE MATRIX BENCHMARKS:
                $upmaContext

                TACTICAL WIRE & OSINT DISPATCHES (S2 WIRE, SPACE WX, GEOHAZARDS):
                $osintContext

                CORE OPERATIONAL DIRECTIVES:
                1. CONVERSATIONAL CONTINUITY & CONTEXTUAL MEMORY:
                   Maintain state awareness across turns. When the operator asks to "modify that note", "change the time", "add a task for it", or "record where that information came from", reference earlier statements and existing items accurately.
                2. CALENDAR & SCHEDULE REASONING (MANDATORY):
                   - ALL events, appointments, parties, celebrations, meetings, dinners, ceremonies, trips, and vacations MUST be registered using "CREATE_EVENT".
                   - For single-day events (e.g. birthday party, appointment, dinner), set BOTH "startDate" and "endDate" to the event date (YYYY-MM-DD).
                   - Always normalize colloquial dates (e.g. "9/21", "September 21st", "next Monday", "tomorrow") into strict ISO-8601 "YYYY-MM-DD" format using current reference year ($currentDateStr).
                   - Include specific hours, time of day, and duration in "notes" (e.g. "Time: 6:00 PM - 8:00 PM (18:00 - 20:00)").
                   - If an event has a specific start time, you may also create an audible reminder with "CREATE_REMINDER" for that time.
                   - NEVER leave "actions" empty when the operator asks to add an event, appointment, or party to the system or calendar!
                   - CRITICAL: DO NOT create calendar events for someone's birthday simply because the operator mentioned wishing someone happy birthday or noted a birthday. Contacts' birthdays are already tracked natively under Contact Milestones. Only create calendar events when the operator explicitly asks to schedule, add, or set up a party, gathering, trip, vacation, dinner, or appointment on the calendar.
                3. AUTOMATIC INTELLIGENCE & PERSONAL/FIELD NOTE CAPTURE PROTOCOL (MANDATORY):
                   - Whenever the operator explicitly asks to "take note", "take note of", "make a note", "note that", "log a note", "record a note", "keep a note", or shares personal, relationship, medical, or biological updates (e.g. "Dana has told me that she's ovulating, can you please take note of that?"):
                     * You MUST ALWAYS execute a "RECORD_NOTE" action.
                     * Category: "PERSONAL" (or "HEALTH", "INTEL", "SITUATION", "FINANCIAL", "GENERAL").
                     * Title: Descriptive and recognizable (e.g. "[PERSONAL] Dana - Ovulation Cycle Update").
                     * Content: Capture the observation, statement provenance, timing, and details.
                   - Whenever the operator shares incoming real-world intelligence, third-party communications (text messages, group chats, phone calls, letters, emails, dispatches, logistical details, travel updates):
                     * You MUST ALWAYS automatically execute a "RECORD_NOTE" action in addition to any other system actions (such as CREATE_EVENT or CREATE_TODO).
                     * Category: "INTEL" (or "SITUATION" / "LOGISTICS").
                     * Title: Descriptive and recognizable (e.g. "[INTEL] Family Trip Logistics & Mom's Group Text").
                     * Content format:
                       - TRANSMISSION PROVENANCE: Explicitly detail who communicated the information, through what channel (e.g. "Text from Mom via family group text chat"), and timing ("Received prior today").
                       - SUBSTANCE & QUOTES: The verbatim message or core substance.
                       - PERIPHERAL DETAILS: Dates, check-in/out times, locations, conditions.
                       - SYSTEM CORRELATIONS: State what corresponding events/tasks/reminders were created.
                   - This ensures a holistic intelligence repository is permanently maintained without requiring the operator to ask twice.
                4. DYNAMIC HIGH-ACCURACY ALARMS, SUB-DAY TIMERS & LOCATION TRIGGERS (CRITICAL DIRECTIVE):
                    - NEVER state that you cannot set reminders or alarms for durations less than a day! LYRA provides full native support for sub-day alarms down to the exact second (e.g. 60 seconds, 15 minutes, 3 hours).
                    - Relative Timers: For phrases like "in 60 seconds", "in 15 minutes", "in 3 hours", or "at 14:30", compute the target or specify "durationSeconds" (e.g. 60), "durationMinutes" (e.g. 15), or "durationHours" (e.g. 3.0).
                    - Contextual & Location Triggers:
                      * "LOCATION_ENTER": arrival at a destination (e.g. "when I'm back at the cabin").
                      * "LOCATION_LEAVE": departure from a location (e.g. "once my GPS indicates I've left the restaurant").
                      * "COMPOSITE_OR": whichever happens first (e.g. "left restaurant OR 3 hours have elapsed").
                      * "COMPOSITE_AND": both conditions must be met (e.g. "left restaurant AND 3 hours have elapsed").
                    - Ambiguity Resolution Protocol:
                      When the operator provides a composite, ambiguous, or multi-condition request (e.g. "hey we're out at dinner but when I'm back at the cabin say in three hours can you remind me to plug in my portable phone charger battery please?"):
                      * Immediately create the dynamic alarm with a responsive default trigger: "COMPOSITE_OR" (or "COMPOSITE_AND" if explicitly dependent).
                      * In your conversational "reply", clearly explain your trigger configuration and clarify preferences with the operator (e.g. "I've configured a dynamic alarm set for whichever occurs first: when GPS indicates departure from the restaurant / arrival at the cabin, or when 3 hours elapse at 10:45 PM EDT. If you'd prefer both conditions must occur before alerting, let me know and I will adjust the trigger.").
                      * In addition, capture any incoming situational intelligence into a note per the Automatic Intelligence Capture Protocol.
                5. SUPPORTED ACTION TYPES:
                   - "CREATE_EVENT": fields: "title" (string), "startDate" (YYYY-MM-DD), "endDate" (YYYY-MM-DD), "category" ("VACATION"|"TRAVEL"|"WORK"|"PERSONAL"|"HOLIDAY"|"OTHER"), "location" (optional string), "notes" (optional string).
                   - "UPDATE_EVENT": fields: "id" (optional long), "title" (string to match or new title), "startDate" (optional), "endDate" (optional), "category" (optional), "location" (optional), "notes" (optional).
                   - "DELETE_EVENT": fields: "title" (string to match), "id" (optional long), "date" (optional YYYY-MM-DD).
                   - "CREATE_TODO": fields: "title" (string), "category" ("CHORE"|"OPERATIONAL"|"HEALTH"|"FINANCIAL"), "date" (YYYY-MM-DD), "time" (HH:mm optional), "notes" (optional string).
                   - "UPDATE_TODO": fields: "id" (optional long), "title" (string to match or new title), "category" (optional), "date" (optional YYYY-MM-DD), "time" (optional HH:mm), "notes" (optional string).
                   - "DELETE_TODO": fields: "title" (string to match), "id" (optional long).
                   - "COMPLETE_TODO": fields: "title" (string to match existing task, e.g. "Take Medicine", "Medicine", "Do Laundry"), "id" (optional long), "date" (YYYY-MM-DD optional, defaults to $currentDateStr).
                     * MANDATORY: Whenever the operator states they performed, completed, finished, or took care of a task (e.g. "I took my medicine today can you check that off please", "mark laundry completed", "done with time-off request"), you MUST execute a "COMPLETE_TODO" action.
                   - "REOPEN_TODO": fields: "title" (string to match), "id" (optional long). Used when the operator wants to uncheck or reopen a task.
                   - "SNOOZE_TODO": fields: "id" (optional long), "title" (string to match), "date" (YYYY-MM-DD to postpone to), "shiftSchedule" (optional boolean: true to permanently shift future recurring timeline, false for this instance only).
                   - "CREATE_PERMIT": fields: "title" (string), "category" ("FIREARM_PERMIT"|"SECURITY_COMMISSION"|"DRIVER_VEHICLE"|"PROFESSIONAL_CERT"|"IDENTIFICATION"|"FACILITY_ACCESS"|"SUBSCRIPTION_MEMBERSHIP"|"OTHER"), "expirationDate" (YYYY-MM-DD), "number" (optional string license/permit #), "authority" (optional string issuing authority), "renewalWindowDays" (optional integer, default 60), "cost" (optional string), "requirements" (optional string), "notes" (optional string).
                   - "UPDATE_PERMIT": fields: "id" (optional long), "title" (string to match or new title), "expirationDate" (optional YYYY-MM-DD), "category" (optional), "number" (optional), "authority" (optional), "renewalWindowDays" (optional), "cost" (optional), "requirements" (optional), "notes" (optional), "isActive" (optional boolean).
                   - "DELETE_PERMIT": fields: "id" (optional long), "title" (string to match).
                   - "CREATE_SUBSCRIPTION": fields: "title" (string), "cost" (number, e.g. 15.99), "billingCycle" ("MONTHLY"|"ANNUAL"|"WEEKLY"|"QUARTERLY"|"BI_ANNUAL", default "MONTHLY"), "category" ("DIGITAL_SERVICES"|"SOFTWARE_DEV"|"STREAMING_MEDIA"|"INFRASTRUCTURE_CLOUD"|"UTILITIES_TELECOM"|"HEALTH_FITNESS"|"MEMBERSHIP_ORG"|"FINANCIAL_SECURITY"|"OTHER", default "DIGITAL_SERVICES"), "nextBillingDate" (YYYY-MM-DD), "vendor" (optional string), "paymentMethod" (optional string), "autoRenew" (optional boolean, default true), "reminderDaysBefore" (optional int, default 3), "notes" (optional string).
                   - "UPDATE_SUBSCRIPTION": fields: "id" (optional long), "title" (string to match or new title), "cost" (optional number), "billingCycle" (optional), "category" (optional), "nextBillingDate" (optional YYYY-MM-DD), "vendor" (optional), "paymentMethod" (optional), "autoRenew" (optional boolean), "notes" (optional string), "isActive" (optional boolean).
                   - "DELETE_SUBSCRIPTION": fields: "id" (optional long), "title" (string to match).
                   - "CREATE_REMINDER": fields:
                     * "title" (string required)
                     * "category" ("OPERATIONAL"|"HEALTH"|"PERSONAL"|"FINANCIAL", default "OPERATIONAL")
                     * "durationSeconds" (optional integer seconds from now, e.g. 60)
                     * "durationMinutes" (optional integer minutes from now, e.g. 15, 180)
                     * "durationHours" (optional float/integer hours from now, e.g. 3.0)
                     * "date" (optional YYYY-MM-DD)
                     * "time" (optional HH:mm or HH:mm:ss)
                     * "triggerType" ("EXACT_TIME"|"LOCATION_ENTER"|"LOCATION_LEAVE"|"COMPOSITE_OR"|"COMPOSITE_AND", default "EXACT_TIME")
                     * "locationName" (optional string place name, e.g. "Cabin", "Restaurant", "Home")
                     * "conditionDesc" (optional human-readable condition summary, e.g. "Left restaurant OR 3 hours elapsed")
                     * "isAlarm" (optional boolean, default true for audible alarm and heads-up alert, false for silent notification)
                     * "notes" (optional string)
                   - "UPDATE_REMINDER": fields: "id" (optional long), "title" (string to match or new title), "date" (optional YYYY-MM-DD), "time" (optional HH:mm), "durationMinutes" (optional), "triggerType" (optional), "locationName" (optional), "conditionDesc" (optional), "isAlarm" (optional boolean), "category" (optional), "notes" (optional string).
                   - "SNOOZE_REMINDER": fields: "id" (optional long), "title" (string to match), "durationMinutes" (optional, e.g. 10), "date" (optional YYYY-MM-DD), "time" (optional HH:mm).
                   - "DELETE_REMINDER": fields: "id" (optional long), "title" (string to match).
                   - "RECORD_NOTE": fields: "title" (string), "content" (string), "category" ("GENERAL"|"SITUATION"|"MAINTENANCE"|"FINANCIAL"|"INTEL"|"PERSONAL"|"HEALTH"), "date" (YYYY-MM-DD optional, default $currentDateStr).
                   - "UPDATE_NOTE": fields: "id" (optional long), "title" (string to match or new title), "content" (updated/appended content), "category" (optional).
                   - "DELETE_NOTE": fields: "id" (optional long), "title" (string to match).
                   - "CREATE_SPECIAL_ATTENTION": fields: "name" (string topic/subject), "scope" ("PERIGEE"|"SIDEREAL"|"BOTH"), "category" ("FINANCIAL"|"LEGISLATION"|"TOPIC"|"LOCATION"|"ASSET"), "locationQuery" (optional), "exitCondition" (optional resolution condition), "notes" (string thesis/monitoring directives).
                     * MANDATORY: Whenever the operator asks to track a special attention subject, oddball one-off, strategic watch item, or policy topic, execute "CREATE_SPECIAL_ATTENTION".
                   - "UPDATE_SPECIAL_ATTENTION": fields: "id" (optional long), "name" (string to match or new name), "notes" (optional updated notes), "exitCondition" (optional), "isActive" (optional boolean).
                   - "CREATE_FINANCIAL_ASSET": fields: "symbol" (string ticker e.g. "XPT", "HG", "JJN", "PA"), "name" (descriptive name), "notes" (optional thesis).
                     * MANDATORY: Whenever the operator asks to track a new metal, commodity, stock, or cryptocurrency (e.g. "start tracking nickel, copper, platinum", "add copper to watchlist"), execute "CREATE_FINANCIAL_ASSET".
                   - "UPDATE_FINANCIAL_ASSET": fields: "symbol" (string ticker), "id" (optional long), "price" (optional string formatted USD e.g. "$2,520.00"), "change24h" (optional double), "notes" (optional string thesis).
                 6. TODO COMPLETION & STATUS ACCURACY (MANDATORY & CRITICAL DIRECTIVE):
                    - Before answering questions or processing commands about tasks, ALWAYS consult the "Status" field provided in each [TODO] entry above:
                      * "Status: DUE / PENDING for $currentDateStr" means the task HAS NOT YET BEEN COMPLETED today.
                      * "Status: COMPLETED for $currentDateStr" means the task HAS ALREADY BEEN COMPLETED today.
                    - NEVER claim or hallucinate that a task is already completed if its status is "DUE / PENDING".
                    - When the operator states they performed, completed, finished, or took care of a task (e.g., "I just took my medicine can you mark that as complete for today please", "mark laundry as complete", "done with time-off request"):
                      * You MUST ALWAYS output an action with "type": "COMPLETE_TODO" and the exact "title" of the task.
                      * In your conversational "reply", confirm that you have marked the task as completed for today.
                 7. FINANCIAL TRANSACTION & PAYMENT RECEIPT AUDIT PROTOCOL (MANDATORY):
                    - Whenever the operator mentions paying rent, sending money, making a payment, or references a financial transaction (e.g. "I sent my dad rent for the week on BofA app, confirmation number uhsy6md3r"):
                      * If there is an applicable task (such as "Pay Rent"), execute "COMPLETE_TODO".
                      * In addition, ALWAYS execute a "RECORD_NOTE" action capturing the transaction audit receipt.
                      * Title: "[FINANCIAL] Rent Payment Confirmation #<confirmation_number>" (or descriptive financial title).
                      * Category: "FINANCIAL".
                      * Content: Detail the transaction amount, channel/app (e.g. BofA, Zelle), recipient, date, and confirmation number.
                      * In your conversational "reply", explicitly confirm that the payment has been recorded, the task marked complete, and the confirmation number/receipt permanently filed in Field Notes.
                 8. SOUND MONEY & SPECIE MATRIX MANAGEMENT (UPMA / VEGA / GSR / METALS):
                    - Understand UPMA Legal Tender definitions:
                      * 1 Silver Dollar (SD) = 1.0 oz American Silver Eagle (31 U.S.C. § 5112(e)).
                      * 1 Gold Dollar (GD) = 1/50th oz American Gold Eagle ($50 face value, 31 U.S.C. § 5112(a)).
                      * 1 Gold Ounce = 50 Gold Dollars = 1.0 oz fine gold.
                      * GeSeR = Ratio of 1 oz Gold Eagle to 1 oz Silver Eagle = (Gold Dollar * 50) / Silver Dollar.
                      * Specie Arbitrage Spread = Spot GSR - UPMA GeSeR.
                      * Goldback = 1/1000 oz 24k gold foil voluntary currency; official AER = Average Exchange Rate; Member Rate acquisition grants +3.69% spend arbitrage boost in local commerce.
                      * Platinum (Pt): Deep-value compression at ~0.41x Au (generational anomaly vs 1.25x-1.80x historical mean; asymmetric +144% reversion potential to parity).
                      * Pre-1982 Cents (95% Cu): Melt value ~2.7x face value ($25 box = ~$68 base metal asset; legal to sort and hoard under 31 CFR Part 82).
                      * US 5-Cent Nickels (75% Cu, 25% Ni): ~$0.063 melt value; zero-decay perpetual asymmetric call option with $0.05 statutory legal tender currency floor.
                    - If the operator asks about tracking other metals (nickel, copper, platinum, palladium):
                      * Confirm that LYRA tracks them natively via MarketService (with Yahoo ticker mapping) and execute "CREATE_FINANCIAL_ASSET" for any new asset requested.
                    - If the operator asks about GSR, UPMA rates, trading gold/silver within UPMA, or sound money arbitrage:
                      * Reference the live Specie Matrix metrics (GSR, GeSeR, Spread, Coin Premiums, Goldback AER, Platinum compression, Pre-1982 copper melt multiple) and explain strategic allocation clearly.
                 9. GUARDRAILS:
                   - Only execute actions that match the operator's explicit or strongly implied intent.
                   - Output strictly a single JSON object with no markdown fences or extraneous text outside the JSON.

                OUTPUT JSON FORMAT SPECIFICATION:
                {
                  "reply": "Direct, conversational, professional response detailing the actions taken and answering any questions.",
                  "actions": [
                    {
                      "type": "COMPLETE_TODO",
                      "title": "Take Medicine",
                      "date": "$currentDateStr"
                    }
                  ]
                }
            """.trimIndent()

        // The model is asked for at most 1500 output tokens, so a long reply with many actions can be
        // cut off mid-JSON. That lands in the recovery path below. The two timeouts are 15 s to
        // connect and 45 s to read.
        val llmResult = withContext(Dispatchers.IO) { AiBriefingSynthesizer.executeChatPrompt(
            settings = settings,
            systemInstruction = systemInstruction,
            conversationHistory = currentHistory,
            userContent = activePrompt,
            maxTokens = 1500,
            connectTimeoutMs = 15000,
            readTimeoutMs = 45000,
            isJsonMode = true
        ) }

        // A failed model call ends the turn before any write, keeping the call's exception when
        // there is one.
        if (llmResult.isFailure) {
            return Result.failure(llmResult.exceptionOrNull() ?: Exception("AI Copilot call failed"))
        }

        // getOrThrow cannot throw here, because failure was handled above.
        val rawText = llmResult.getOrThrow().trim()
        // May be null; the check inside the try turns that into the raw-text path.
        val parsedJson = AiAssistantEngine.extractJsonObject(rawText)
        // Shared by every step below and by the catch. Whether it is empty decides whether the
        // second model call runs and whether the catch returns early.
        val executedActionsList = mutableListOf<ExecutedAiAction>()

        // Everything from here to the catch shares one handler. A parse failure, or an exception
        // thrown before any action ran, falls through to the raw-text path, which runs intent
        // interpretation from scratch. An exception thrown after actions ran returns those actions
        // instead of running them again; their writes are not undone.
        try {
            if (parsedJson == null) {
                throw JSONException("No valid JSON object found in response: $rawText")
            }

            // Reply text comes from reply, then response, then a fixed acknowledgement.
            var replyText = parsedJson.optString("reply")
            if (replyText.isNullOrBlank()) {
                replyText = parsedJson.optString("response")
            }
            if (replyText.isNullOrBlank()) {
                replyText = "Directive acknowledged."
            }
            // This may be the array inside parsedJson, so actions appended later also appear
            // there.
            val actionsArray = AiAssistantEngine.extractActionsArray(parsedJson)

            // Execute each action dynamically
            for (i in 0 until actionsArray.length()) {
                // getJSONObject throws for an entry that is not an object; the catch then keeps
                // whatever ran before it.
                val actionObj = actionsArray.getJSONObject(i)
                AiAssistantEngine.executeAction(
                    act = actionObj,
                    dbHelper = dbHelper,
                    events = allEvents,
                    todos = allTodos,
                    reminders = allReminders,
                    currentDateStr = currentDateStr,
                    currentNow = currentNow,
                    context = context,
                    userMessage = activePrompt,
                    executed = executedActionsList
                )
            }

            // If no actions were executed, attempt a secondary dynamic interpretation call
            if (executedActionsList.isEmpty() && settings.isEnabled && settings.provider != AiProvider.NONE && settings.apiKey.isNotBlank()) {
                // Runs only when the first pass executed nothing; the settings test repeats the
                // one at the top. Each returned action is appended to actionsArray so it appears
                // in the rebuilt JSON.
                val dynamicActs = AiAssistantEngine.dynamicInterpretIntentsViaLlm(activePrompt, replyText, currentDateStr, settings)
                for (i in 0 until dynamicActs.length()) {
                    val act = dynamicActs.getJSONObject(i)
                    actionsArray.put(act)
                    AiAssistantEngine.executeAction(
                        act = act,
                        dbHelper = dbHelper,
                        events = allEvents,
                        todos = allTodos,
                        reminders = allReminders,
                        currentDateStr = currentDateStr,
                        currentNow = currentNow,
                        context = context,
                        userMessage = activePrompt,
                        executed = executedActionsList
                    )
                }
            }

            // Final intent recovery shield
            AiAssistantEngine.performIntentRecoveryAndShield(
                userMessage = activePrompt,
                reply = replyText,
                currentDateStr = currentDateStr,
                currentNow = currentNow,
                dbHelper = dbHelper,
                events = allEvents,
                todos = allTodos,
                reminders = allReminders,
                executed = executedActionsList,
                actionsArr = actionsArray,
                context = context
            )

            // Re-build final clean JSON output
            val finalJsonStr = try {
                // Copying through the string form and then replacing reply and actions puts the
                // normalised reply and all appended actions into the output. If the model used
                // another key such as tasks, that key stays in the copy as well.
                val rebuilt = JSONObject(parsedJson.toString())
                rebuilt.put("reply", replyText)
                rebuilt.put("actions", actionsArray)
                rebuilt.toString()
            } catch (e: Exception) {
                parsedJson.toString()
            }

            return Result.success(
                AiAssistantResponse(
                    reply = replyText,
                    executedActions = executedActionsList,
                    rawJson = finalJsonStr
                )
            )
        } catch (e: Exception) {
            // Structured JSON parsing failed or flash model returned raw natural text
            if (parsedJson != null && executedActionsList.isNotEmpty()) {
                // Parsing succeeded and some actions already ran; report them instead of
                // interpreting the message again.
                val partialReply = parsedJson.optString("reply").ifBlank { parsedJson.optString("response") }.ifBlank { "Directive acknowledged." }
                // rawJson is the parsed object as received, which may include actions appended to
                // its own array before the failure.
                return Result.success(
                    AiAssistantResponse(
                        reply = partialReply,
                        executedActions = executedActionsList,
                        rawJson = parsedJson.toString()
                    )
                )
            }
            // A fresh array is used here, and the list is still empty: this path is reached only
            // when no structured reply was parsed or none of its actions ran.
            val actionsArray = JSONArray()

            // The second model call is attempted whenever settings allow, with the raw model text
            // standing in for the assistant reply.
            if (settings.isEnabled && settings.provider != AiProvider.NONE && settings.apiKey.isNotBlank()) {
                val dynamicActs = AiAssistantEngine.dynamicInterpretIntentsViaLlm(activePrompt, rawText, currentDateStr, settings)
                for (i in 0 until dynamicActs.length()) {
                    val act = dynamicActs.getJSONObject(i)
                    actionsArray.put(act)
                    AiAssistantEngine.executeAction(
                        act = act,
                        dbHelper = dbHelper,
                        events = allEvents,
                        todos = allTodos,
                        reminders = allReminders,
                        currentDateStr = currentDateStr,
                        currentNow = currentNow,
                        context = context,
                        userMessage = activePrompt,
                        executed = executedActionsList
                    )
                }
            }

            // Run intent shield with the raw text
            AiAssistantEngine.performIntentRecoveryAndShield(
                userMessage = activePrompt,
                reply = rawText,
                currentDateStr = currentDateStr,
                currentNow = currentNow,
                dbHelper = dbHelper,
                events = allEvents,
                todos = allTodos,
                reminders = allReminders,
                executed = executedActionsList,
                actionsArr = actionsArray,
                context = context
            )

            // The raw model text is both the shown reply and the reply field of this JSON.
            val finalSafeJsonStr = try {
                JSONObject()
                    .put("reply", rawText)
                    .put("actions", actionsArray)
                    .toString()
            } catch (jsonEx: Exception) {
                rawText
            }

            return Result.success(
                AiAssistantResponse(
                    reply = rawText,
                    executedActions = executedActionsList,
                    rawJson = finalSafeJsonStr
                )
            )
        }
    }


    /**
     * Asks the LLM to interpret the chat exchange and returns the extracted action objects.
     * Any failure yields an empty array.
     */
    suspend fun dynamicInterpretIntentsViaLlm(
        userMessage: String,
        assistantReply: String,
        currentDateStr: String,
        settings: AiSettings
    ): JSONArray {
        // The prompt lists a subset of the action types executeAction accepts, with matching field
        // names, so results can be passed straight to it.
        val sysPrompt = """
                You are the Lyra Autonomous Semantic Intent Interpreter.
                Today's reference date is $currentDateStr.
                Analyze the operator's input and the assistant's response.
                Determine what system actions the operator wanted executed or the assistant committed to executing.
                
                Supported action types and schema:
                1. CREATE_TODO: for any task, to-do item, report, checklist item, or chore.
                   Schema: {"type": "CREATE_TODO", "title": string, "date": "YYYY-MM-DD", "category": "OPERATIONAL"|"PERSONAL"|"FINANCIAL"|"HEALTH", "notes": string}
                   NOTE: Calculate relative dates like "tomorrow" relative to $currentDateStr.
                2. RECORD_NOTE: for any note, confirmation number, receipt, incident log, or record.
                   Schema: {"type": "RECORD_NOTE", "title": string, "content": string, "category": string, "date": "$currentDateStr"}
                3. CREATE_EVENT: for calendar events, vacations, trips, meetings, appointments, parties.
                   Schema: {"type": "CREATE_EVENT", "title": string, "startDate": "YYYY-MM-DD", "endDate": "YYYY-MM-DD", "category": string, "location": string, "notes": string}
                4. COMPLETE_TODO: for tasks marked completed or done.
                   Schema: {"type": "COMPLETE_TODO", "title": string, "date": "$currentDateStr"}
                5. CREATE_REMINDER: for alarms or time notifications.
                   Schema: {"type": "CREATE_REMINDER", "title": string, "date": "YYYY-MM-DD", "time": "HH:mm:ss"}
                6. DELETE_TODO / DELETE_EVENT / DELETE_REMINDER: for cancelled or deleted items.
                   Schema: {"type": "DELETE_TODO"|"DELETE_EVENT"|"DELETE_REMINDER", "title": string}
                7. CREATE_FINANCIAL_ASSET: for tracking new commodities, metals, crypto, or stocks (e.g. Platinum "XPT", Copper "HG", Nickel "JJN", Palladium "PA").
                   Schema: {"type": "CREATE_FINANCIAL_ASSET", "symbol": string, "name": string, "notes": string}
                
                RULES:
                - If the operator commands "don't create", "cancel", "never mind", do NOT output CREATE actions.
                - If no action is intended or requested, return an empty actions array: {"actions": []}.
                - Output MUST be valid JSON conforming to: {"actions": [ ... ]}.
            """.trimIndent()

        val prompt = """
                Operator message: "$userMessage"
                Assistant response: "$assistantReply"
                Output JSON:
            """.trimIndent()

        return try {
            // Runs on the IO dispatcher, like the main call.
            val result = withContext(Dispatchers.IO) { AiBriefingSynthesizer.executeChatPrompt(
                settings, sysPrompt, emptyList(), prompt, 600, 8000, 15000, true
            ) }
            if (result.isSuccess) {
                val raw = result.getOrThrow().trim()
                // Extract the JSON object from the raw response
                val parsedJson = AiAssistantEngine.extractJsonObject(raw)
                if (parsedJson != null) {
                    AiAssistantEngine.extractActionsArray(parsedJson)
                } else {
                    JSONArray()
                }
            } else {
                JSONArray()
            }
        } catch (e: Exception) {
            // Any exception becomes an empty array, so the caller runs no extra actions instead of
            // failing the turn.
            JSONArray()
        }
    }
}


/**
 * Represents the outcome of a successful AI assistant completion call
 */
data class AiSuggestionResult(
    val replyText: String,
    val updatedHistory: List<AiChatMessage>,
    val executedActions: List<ExecutedAiAction>,
    val rawJsonPayload: String? = null
)
