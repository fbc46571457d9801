package com.example.lyra.ai

import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.EventCategory
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.RecurrenceType

/**
 * Rule-based extraction of calendar events and checklist items from a user message plus the
 * assistant's reply; every extractor returns null when it finds no intent to create something.
 */
class AiAssistantEngine {

    /**
     * Returns null on any negation word in the user message or when no scheduling intent appears
     * in either text; otherwise always builds an all-day event on one date.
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
        
        // Negation is checked only on the user message, so the reply saying "cancel" never blocks
        // creation, while "stop" anywhere in the user text does.
        if (isNegation) return null

        // Look for intent to schedule, plan, or book
        val intentRegex = Regex(
            "(?i)\\b(add(\\s+[a-z0-9\\s'-]{0,25}?)?\\s+to\\s+(the\\s+)?(calendar|system|schedule)|" +
            "put(\\s+[a-z0-9\\s'-]{0,25}?)?\\s+on\\s+(the\\s+)?(calendar|schedule)|" +
            "schedule(\\s+(an?|the))?\\s+(event|party|trip|vacation|appointment|meeting|celebration|dinner)|" +
            "create(\\s+(an?|the))?\\s+(event|party|trip|vacation|appointment|meeting|celebration)|" +
            "book(\\s+(an?|the))?\\s+(event|party|trip|vacation|flight|appointment)|" +
            "set(\\s+)?up(\\s+(an?|the))?\\s+(event|party|trip|celebration)|" +
            "(setting|organizing|throwing|hosting)\\s+up?\\s*a\\s+(party|celebration|trip|dinner)|" +
            "(birthday|anniversary|graduation|retirement)\\s+(party|dinner|celebration|gathering))\\b"
        ).find("$userMessage\n$replyText")

        if (intentRegex == null) return null

        // Extract parameters
        val dateRegex = Regex("(?i)\\b(\\d{4}-\\d{2}-\\d{2}|\\d{1,2}/\\d{1,2}(?:/\\d{4})?|(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:tember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+\\d{1,2}(?:st|nd|rd|th)?(?:,?\\s*\\d{4})?)\\b")
        // The user message wins over the reply for the date; with no date in either, normalizeDate
        // receives null along with the default date and reference year.
        val eventDate = normalizeDate(dateRegex.find(userMessage)?.value ?: dateRegex.find(replyText)?.value, defaultDateStr, referenceYear)

        // Extract location
        val locationRegex = Regex("(?i)\\bat\\s+([A-Za-z0-9\\s.'&-]+?)(?:\\s+on|\\s+from|\\s+for|\\s+between|\\s*[,.]|$)")
        // The lazy capture stops at the first " on", " from", " for", " between", comma or period,
        // so "at Joe's Diner on May 5" yields "Joe's Diner".
        val locationMatch = locationRegex.find(userMessage)?.groupValues?.get(1)?.trim() ?: locationRegex.find(replyText)?.groupValues?.get(1)?.trim()
        // Location is capped at 60 characters before it is used in the title and on the event.
        val extractedLocation = locationMatch?.take(60)

        // Extract times
        val timeRegex = Regex("(?i)\\b(\\d{1,2}(?::\\d{2})?\\s*(?:am|pm|a\\.m\\.|p\\.m\\.)?\\s*(?:to|-|through)\\s*\\d{1,2}(?::\\d{2})?\\s*(?:am|pm|a\\.m\\.|p\\.m\\.))\\b")
        // Only a range with an am/pm marker on its end time matches, e.g. "6 to 9pm"; a single
        // time such as "7pm" is never captured.
        val timeMatch = timeRegex.find(userMessage)?.value ?: timeRegex.find(replyText)?.value

        // Build a descriptive title
        var eventTitle = ""
        val summaryMatch = Regex("(?i)(?:event\\s+for|creating\\s+an?\\s+event\\s+for|create\\s+an?\\s+event\\s+for)\\s+([A-Za-z0-9\\s.'&-]+?)(?:\\s+on|\\s+from|\\s*\\.|$)").find(replyText)?.groupValues?.get(1)?.trim()
        if (!summaryMatch.isNullOrBlank()) {
            // Remove leading 'Your'/'The' if present
            eventTitle = summaryMatch.replace(Regex("(?i)^(your|the)\\s+"), "")
            if (eventTitle.isNotEmpty()) {
                // Capitalizes only the first character; the rest of the phrase keeps its original
                // casing.
                eventTitle = eventTitle[0].titlecase() + eventTitle.substring(1)
            }
        }
        if (eventTitle.isBlank()) {
            val userEventMatch = Regex("(?i)(?:party|event|celebration|dinner|appointment|meeting)\\s+for\\s+([A-Za-z0-9\\s.'&-]+?)(?:\\s+at|\\s+on|\\s+from|$)").find(userMessage)?.groupValues?.get(1)?.trim()
            if (!userEventMatch.isNullOrBlank()) {
                val entity = userEventMatch.replace(Regex("(?i)^(my|the)\\s+"), "").trim()
                // The possessive is added whatever the captured text is, so "party for the kids"
                // becomes "Kids's Party".
                eventTitle = "${entity}'s Party"
                if (eventTitle.isNotEmpty()) {
                    eventTitle = eventTitle[0].titlecase() + eventTitle.substring(1)
                }
            }
        }
        if (eventTitle.isBlank()) {
            eventTitle = when {
                // Fallback titles are checked in order, so a message mentioning both a party and a
                // trip is titled "Family Party".
                userMessage.contains(Regex("(?i)\\bbirthday\\s+(party|celebration|dinner)\\b")) -> "Birthday Celebration"
                userMessage.contains("party", ignoreCase = true) -> "Family Party"
                userMessage.contains("trip", ignoreCase = true) || userMessage.contains("vacation", ignoreCase = true) -> "Trip / Vacation"
                else -> "Scheduled Event"
            }
        }

        // Incorporate location into title
        if (!extractedLocation.isNullOrBlank() && !eventTitle.contains(extractedLocation, ignoreCase = true)) {
            // The location is appended only when the title does not already contain it, avoiding
            // "Dinner at Joe's at Joe's".
            eventTitle += " at $extractedLocation"
        }

        // Description /notes
        val noteSet = mutableListOf<String>()
        if (!timeMatch.isNullOrBlank()) {
            // The time range is stored uppercased, e.g. "6 to 9pm" becomes "6 TO 9PM".
            noteSet.add(timeMatch.uppercase())
        }
        if (userMessage.contains("sister", ignoreCase = true)) {
            noteSet.add("Organized by sister")
        }

        // Order decides ties: "trip" beats "flight", and plain substring checks mean "homework"
        // counts as WORK.
        val category = when {
            userMessage.contains("vacation", ignoreCase = true) || userMessage.contains("trip", ignoreCase = true) -> EventCategory.VACATION
            userMessage.contains("flight", ignoreCase = true) || userMessage.contains("travel", ignoreCase = true) -> EventCategory.TRAVEL
            userMessage.contains("work", ignoreCase = true) || userMessage.contains("meeting", ignoreCase = true) -> EventCategory.WORK
            else -> EventCategory.PERSONAL
        }

        // Start and end dates are the same, so every extracted event covers one day.
        return MultiDayEvent(
            title = eventTitle,
            startDate = eventDate,
            endDate = eventDate,
            category = category,
            location = extractedLocation,
            description = noteSet.joinToString(" | "),
            isAllDay = true
        )
    }

    /**
     * Returns a task dated via normalizeDate when the combined text shows to-do intent or the user
     * message looks like an operator report; otherwise null.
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

        if (isNegation) return null

        // 1. Resolve if the intent is to create a task/todo
        val intentRegex = Regex(
            "(?i)\\b(make(\\s+me)?|create|add|put|schedule|set\\s+up|need|have\\s+to\\s+have\\s+it\\s+done)\\s+(a\\s+)?(to-?do|task|checklist(\\s+item)?)\\b|" +
            "\\b(can\\s+you\\s+(make|create|add)\\s+a\\s+to-?do)\\b|" +
            "\\b(make\\s+a\\s+to-?do\\s+please)\\b|" +
            "\\b(add\\s+(this|it)\\s+to\\s+(my\\s+)?(to-?do|tasks?|checklist))\\b"
        )
        
        val actionIntent = Regex("(?i)(create|created|creating|add|added|make|making)\\s+(a\\s+)?(to-?do|task|checklist(\\s+item)?)|(created\\s+the\\s+to-?do)|(to-?do\\s+item\\s+for)").find("$userMessage\n$replyText")

        // Operator reports (IR or MS numbers, late-to-close, incident report) create a task even
        // without any to-do wording.
        val specialOperatorIntent = Regex("(?i)\\b(IR\\s*#?\\s*[0-9-]+|MS\\s*[0-9]+|late-?to-?close|incident\\s+report)\\b").containsMatchIn(userMessage)

        if (intentRegex.containsMatchIn("$userMessage\n$replyText") || actionIntent != null || specialOperatorIntent) {
            // Extract date
            val dateRegex = Regex("(?i)\\b(today|tomorrow|yesterday|\\d{4}-\\d{2}-\\d{2}|\\d{1,2}/\\d{1,2}(?:/\\d{4})?|(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:tember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+\\d{1,2}(?:st|nd|rd|th)?(?:,?\\s*\\d{4})?)\\b")
            // Unlike event extraction, relative words like "today" and "tomorrow" are passed on to
            // normalizeDate.
            val dateFound = dateRegex.find(userMessage)?.value ?: dateRegex.find(replyText)?.value
            val taskDate = normalizeDate(dateFound, defaultDateStr, referenceYear)

            // Construct title
            var taskTitle = ""
            var taskCategory = "OPERATIONAL"
            var taskNotes = ""
            
            // Special handler for operators (incident reports/MS numbers)
            if (specialOperatorIntent) {
                taskCategory = "OPERATIONAL"
                // Spaces are removed from the IR match, so "IR # 12-3" becomes "IR#12-3".
                val irMatch = Regex("(?i)\\b(IR\\s*#?\\s*[0-9-]+)\\b").find(userMessage)?.value?.replace(" ", "")
                val msMatch = Regex("(?i)\\b(MS\\s*[0-9]+)\\b").find(userMessage)?.value
                val rmMatch = Regex("(?i)\\b(Rm(?:\\.|\\s)*[0-9-]+)\\b").find(userMessage)?.value
                
                // Details are listed as MS, room, then IR regardless of their order in the
                // message; e.g. "MS 4 Rm 210 IR 55" gives "Submit Incident Report (MS 4, Rm 210,
                // IR55)".
                val detailStrings = listOfNotNull(msMatch, rmMatch, irMatch)
                val details = if (detailStrings.isNotEmpty()) " (" + detailStrings.joinToString(", ") + ")" else ""
                // Late-to-close wording takes precedence over the incident report title.
                val reportType = if (Regex("(?i)late-?to-?close").containsMatchIn(userMessage)) "Late-to-Close Report" else "Incident Report"
                
                taskTitle = "Submit $reportType$details"
                taskNotes = "$reportType details: ${listOfNotNull(msMatch, rmMatch, irMatch).joinToString(", ")}. Extracted from operator report."
            } else {
                // Extract title:
                // 1. extract from replyText action: "Created a to-do item for Submit Monthly P&L Report"
                val actionTaskExtract = Regex("(?i)(?:to-?do\\s+item\\s+for|task\\s+for|create\\s+a\\s+to-?do\\s+for)\\s+([A-Za-z0-9\\s.'&-]+?)(?:\\s+due|\\s+for|\\s+tomorrow|\\s*\\.|$)").find(replyText)?.groupValues?.get(1)?.trim()
                if (!actionTaskExtract.isNullOrBlank()) {
                    taskTitle = actionTaskExtract.replace(Regex("(?i)^(your|the|a)\\s+"), "")
                    if (taskTitle.isNotEmpty()) {
                        taskTitle = taskTitle[0].titlecase() + taskTitle.substring(1)
                    }
                }
                
                // 2. Fallback: strip slang commands from userMessage: "can you please make a to-do for rent tomorrow"
                if (taskTitle.isBlank()) {
                    // Fallback title is the user message with intent phrases and filler words
                    // removed, e.g. "can you please make a to-do for rent tomorrow" leaves "for
                    // rent" after trimming.
                    taskTitle = userMessage
                        .replace(intentRegex, "")
                        .replace(Regex("(?i)\\b(can\\s+you\\s+(please\\s+)?make\\s+a\\s+to-?do(\\s+please)?|please|can\\s+you|tomorrow|today|yesterday|have\\s+to\\s+have\\s+it\\s+done)\\b"), "")
                        .trim()
                        .trim(',', '.', '!', '?')
                        .trim()
                    if (taskTitle.isNotBlank()) {
                        // Title is capped at 60 characters and trimmed again, since the cut may
                        // end on a space.
                        taskTitle = taskTitle.take(60).trim()
                        if (taskTitle.isNotEmpty()) {
                            taskTitle = if (taskTitle[0].isLowerCase()) taskTitle[0].titlecase() + taskTitle.substring(1) else taskTitle[0] + taskTitle.substring(1)
                        }
                    } else {
                        // Used when stripping leaves nothing, such as a bare "make a to-do".
                        taskTitle = "Pending Task"
                    }
                }

                // 3. Category assignment
                taskCategory = when {
                    // Substring checks match inside words, so "pay" also matches "paycheck" and
                    // "rent" matches "parent".
                    userMessage.contains("rent", ignoreCase = true) || userMessage.contains("pay", ignoreCase = true) -> "FINANCIAL"
                    userMessage.contains("health", ignoreCase = true) || userMessage.contains("doctor", ignoreCase = true) || userMessage.contains("medicine", ignoreCase = true) -> "HEALTH"
                    userMessage.contains("personal", ignoreCase = true) || userMessage.contains("nora", ignoreCase = true) -> "PERSONAL"
                    else -> "OPERATIONAL"
                }
            }

            // Operator-report tasks carry notes; other tasks get an empty description.
            return ChecklistItem(
                title = taskTitle,
                recurrenceType = RecurrenceType.SPECIFIC_DATE,
                specificDate = taskDate,
                category = taskCategory,
                description = taskNotes,
                isActive = true
            )
        }

        return null
    }
}
