package com.example.lyra.ai

import android.content.Context
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.perigee.RentCalculator
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class AiAssistantEngine(private val context: Context) {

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
        // a message such as "don't forget to add the party to the calendar" matches here and skips
        // creation.
        val isNegationOrCancellation = Regex("(?i)\\b(don't|do\\s+not|didn't|did\\s+not|no\\s+need|not\\s+need|don't\\s+need|cancel|remove|delete|never\\s+mind|stop|not\\s+an?\\s+(event|note|task|reminder))\\b").containsMatchIn(userMessage)
        if (isNegationOrCancellation) {
            val mentionsEvent = Regex("(?i)\\b(event|calendar|birthday|celebration|appointment|meeting|party|gathering|trip|vacation)\\b").containsMatchIn(userMessage)
            // Each delete branch is skipped when the model's own actions already include that
            // delete type, so at most one event, task and reminder are removed per call.
            if (mentionsEvent && executed.none { it.type == "DELETE_EVENT" }) {
                // Lookups run in order: an exact title found in the message wins, then an upcoming
                // birthday or celebration when the message names one, then any birthday or
                // celebration starting today. Dates compare as strings, which only orders
                // correctly for zero-padded yyyy-MM-dd values.
                val targetEvent = events.find { it.title.isNotBlank() && userMessage.contains(it.title, true) }
                    ?: events.find { e ->
                        (userMessage.contains("birthday", true) || userMessage.contains("celebration", true)) &&
                        (e.title.contains("Birthday", true) || e.title.contains("Celebrat", true)) &&
                        (e.startDate == currentDateStr || e.startDate > currentDateStr)
                    }
                    ?: events.find { e ->
                        (e.title.contains("Birthday", true) || e.title.contains("Celebrat", true)) &&
                        e.startDate == currentDateStr
                    }
                if (targetEvent != null) {
                    dbHelper.deleteEvent(targetEvent.id)
                    executed.add(ExecutedAiAction("DELETE_EVENT", targetEvent.title, "Removed event from calendar (ID #${targetEvent.id})"))
                    // JSON failures are swallowed so the database change and the executed entry
                    // stand even if the action record cannot be built.
                    try {
                        val evObj = JSONObject()
                        evObj.put("type", "DELETE_EVENT")
                        evObj.put("title", targetEvent.title)
                        evObj.put("id", targetEvent.id)
                        actionsArr.put(evObj)
                    } catch (e: Exception) {}
                }
            }
            
            val mentionsTask = Regex("(?i)\\b(task|todo|checklist)\\b").containsMatchIn(userMessage)
            if (mentionsTask && executed.none { it.type == "DELETE_TODO" }) {
                val targetTodo = todos.find { it.title.isNotBlank() && userMessage.contains(it.title, true) }
                if (targetTodo != null) {
                    dbHelper.deleteChecklistItem(targetTodo.id)
                    executed.add(ExecutedAiAction("DELETE_TODO", targetTodo.title, "Deleted task (ID #${targetTodo.id})"))
                    try {
                        val evObj = JSONObject()
                        evObj.put("type", "DELETE_TODO")
                        evObj.put("title", targetTodo.title)
                        evObj.put("id", targetTodo.id)
                        actionsArr.put(evObj)
                    } catch (e: Exception) {}
                }
            }
            
            val mentionsReminder = Regex("(?i)\\b(reminder|alarm|timer)\\b").containsMatchIn(userMessage)
            if (mentionsReminder && executed.none { it.type == "DELETE_REMINDER" }) {
                val targetRem = reminders.find { it.title.isNotBlank() && userMessage.contains(it.title, true) }
                if (targetRem != null) {
                    dbHelper.deleteReminder(targetRem.id)
                    // The alarm is cancelled only when a Context is given; with null the row is
                    // deleted but any scheduled alarm stays registered.
                    if (context != null) {
                        LyraAlarmScheduler.cancelAlarm(context, targetRem.id)
                    }
                    executed.add(ExecutedAiAction("DELETE_REMINDER", targetRem.title, "Deleted reminder (ID #${targetRem.id})"))
                    try {
                        val evObj = JSONObject()
                        evObj.put("type", "DELETE_REMINDER")
                        evObj.put("title", targetRem.title)
                        evObj.put("id", targetRem.id)
                        actionsArr.put(evObj)
                    } catch (e: Exception) {}
                }
            }
            return
        }

        val messageMentionsEvent = Regex("(?i)\\b(add(\\s+[a-z0-9\\s'-]{0,25}?)?\\s+to\\s+(the\\s+)?(calendar|system|schedule)|put(\\s+[a-z0-9\\s'-]{0,25}?)?\\s+on\\s+(the\\s+)?(calendar|schedule)|schedule(\\s+(an?|the))?\\s+(event|party|trip|vacation|appointment|meeting|celebration|dinner)|create(\\s+(an?|the))?\\s+(event|party|trip|vacation|appointment|meeting|celebration)|book(\\s+(an?|the))?\\s+(event|party|trip|vacation|flight|appointment)|set(\\s+)?up(\\s+(an?|the))?\\s+(event|party|trip|celebration)|(setting|organizing|throwing|hosting)\\s+up?\\s*a\\s+(party|celebration|trip|dinner)|(birthday|anniversary|graduation|retirement)\\s+(party|dinner|celebration|gathering))\\b").containsMatchIn(userMessage)
        val replyMentionsCreation = Regex("(?i)(create\\s+(an?\\s+)?event|created\\s+(an?\\s+)?event|add(ed)?\\s+to\\s+(the\\s+)?calendar|schedule(d)?\\s+(an?\\s+)?event|event\\s+for)").containsMatchIn(reply)
        val isCancelled = Regex("(?i)\\b(will\\s+not|not\\s+create|won't\\s+create|didn't\\s+create|cancelled|removed|deleted)\\b").containsMatchIn(reply)

        // Event creation is skipped when any event action already ran, so a model-issued update or
        // delete is never paired with a recovered create.
        if (executed.none { it.type == "CREATE_EVENT" || it.type == "UPDATE_EVENT" || it.type == "DELETE_EVENT" }) {
            // A creation wording in the reply only counts when the reply does not also report a
            // cancellation or removal.
            if (messageMentionsEvent || (replyMentionsCreation && !isCancelled)) {
                val parsedEvent = extractEventDetailsFromText(userMessage, reply, currentDateStr, currentNow.year)
                if (parsedEvent != null) {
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
        val noteRequestRegex = Regex("(?i)\\b(take\\s+note|make\\s+a\\s+note|note\\s+that|record\\s+a\\s+note|log\\s+a\\s+note|note\\s+down|keep\\s+a\\s+note|take\\s+a\\s+note|take\\s+note\\s+of|for\\s+(the\\s+)?record|note\\s+for\\s+(the\\s+)?record|record\\s+this|record\\s+that|log\\s+this|log\\s+that)\\b")
        val messageMentionsNote = noteRequestRegex.containsMatchIn(userMessage)
        val replyMentionsNote = Regex("(?i)(record\\s+(the|a)\\s+note|taking\\s+note|take\\s+note|logged\\s+to\\s+(field\\s+)?notes|added\\s+to\\s+(field\\s+)?notes)").containsMatchIn(reply)
        val looksLikeThirdPartyIntel = Regex("(?i)\\b(my\\s+sister|my\\s+brother|my\\s+mom|my\\s+dad|my\\s+family|text\\s+from|email\\s+from|told\\s+me|setting\\s+up\\s+a\\s+party)\\b").containsMatchIn(userMessage) && (userMessage.contains("party", true) || userMessage.contains("trip", true))
        // A receipt is recognised by a confirmation-style reference, or by a payment word together
        // with "rent" or "confirmation"; the first alternative also matches words such as
        // "reference" followed by any word.
        val looksLikeFinancialReceipt = (!isCancelled) && ((Regex("(?i)\\b(?:confirmation\\s*(?:number|no|#)?|conf(?:irmation)?\\s*#?|txn\\s*#?|ref(?:erence)?\\s*#?)\\s*[:=]?\\s*([a-z0-9]+)\\b").containsMatchIn(userMessage)) || (Regex("(?i)\\b(sent|paid|transferred|zelle|bofa|venmo|cash\\s+app|paypal)\\b").containsMatchIn(userMessage) && (userMessage.contains("rent", true) || userMessage.contains("confirmation", true))))

        // The work-incident pattern accepts "IR" followed by digits or hyphens, "MS" followed by
        // digits, or a late-to-close phrase.
        val looksLikeWorkIncident = !isCancelled && Regex("(?i)\\b(IR\\s*#?\\s*[0-9-]+|MS\\s*[0-9]+|late-?to-?close|incident\\s+report)\\b").containsMatchIn(userMessage)

        // Any of the five triggers records at most one note, and only when the model did not
        // already record, update or delete a note.
        if (executed.none { it.type == "RECORD_NOTE" || it.type == "UPDATE_NOTE" || it.type == "DELETE_NOTE" }) {
            if (messageMentionsNote || (replyMentionsNote && !isCancelled) || looksLikeThirdPartyIntel || looksLikeFinancialReceipt || looksLikeWorkIncident) {
                // Extract confirmation number
                val confMatch = Regex("(?i)\\b(?:confirmation\\s*(?:number|no|#)?|conf(?:irmation)?\\s*#?|txn\\s*#?|ref(?:erence)?\\s*#?)\\s*[:=]?\\s*([a-z0-9]+)\\b").find(userMessage)
                // Group 1 is the token after the confirmation keyword, e.g. "Confirmation #: AB12"
                // gives "AB12".
                val confNumber = confMatch?.groupValues?.getOrNull(1)?.trim()

                // Branch order sets precedence: an incident always wins over financial wording,
                // and financial over the personal, health and intel checks.
                val category = when {
                    looksLikeWorkIncident -> "OPERATIONAL"
                    looksLikeFinancialReceipt || userMessage.contains("rent", true) || userMessage.contains("dollar", true) || userMessage.contains("price", true) || userMessage.contains("money", true) -> "FINANCIAL"
                    userMessage.contains("Wren", true) || userMessage.contains("ovulat", true) -> "PERSONAL"
                    userMessage.contains("health", true) || userMessage.contains("medicine", true) || userMessage.contains("doctor", true) -> "HEALTH"
                    userMessage.contains("text", true) || userMessage.contains("call", true) || userMessage.contains("email", true) || looksLikeThirdPartyIntel -> "INTEL"
                    else -> "GENERAL"
                }

                val title = when {
                    looksLikeWorkIncident -> {
                        // Spaces are removed only from the IR reference in the title, so "IR #
                        // 12-3" becomes "IR#12-3"; the body below keeps the original spacing.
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
                    looksLikeFinancialReceipt || category == "FINANCIAL" -> {
                        when {
                            userMessage.contains("rent", true) -> if (!confNumber.isNullOrBlank()) "[FINANCIAL] Rent Payment Confirmation #$confNumber" else "[FINANCIAL] Rent Payment Record"
                            else -> if (!confNumber.isNullOrBlank()) "[FINANCIAL] Payment Confirmation #$confNumber" else "[FINANCIAL] Financial Transaction Record"
                        }
                    }
                    category == "PERSONAL" && userMessage.contains("Wren", true) && userMessage.contains("ovulat", true) -> "[PERSONAL] Wren - Ovulation Cycle Update"
                    category == "PERSONAL" && userMessage.contains("ovulat", true) -> "[PERSONAL] Ovulation Cycle Update"
                    category == "PERSONAL" && userMessage.contains("Wren", true) -> "[PERSONAL] Note regarding Wren"
                    userMessage.contains("Ansel", true) -> "[INTEL] Ansel's Party Logistics (via Sister)"
                    userMessage.contains("birthday", true) && (userMessage.contains("wished", true) || userMessage.contains("tess", true)) -> "[PERSONAL] Birthday wish to Tess Varga"
                    else -> {
                        // Request phrases and polite fillers are removed before the first 45
                        // characters become the title; when nothing is left, a generic title with
                        // the category is used.
                        val strippedTitle = userMessage.replace(noteRequestRegex, "").replace(Regex("(?i)can you please|please|can you"), "").trim()
                        val cleanTitle = strippedTitle.take(45).trim()
                        if (cleanTitle.isNotBlank()) {
                            "[$category] " + cleanTitle.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                        } else {
                            "[$category] Field Note"
                        }
                    }
                }

                val contentBody = when {
                    looksLikeWorkIncident -> buildString {
                        append(userMessage).append("\n\n")
                        append("[OPERATIONAL INCIDENT DETAILS]:").append("\n")
                        append("• Incident Type: Work Late-to-Close Report").append("\n")
                        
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
                                // The week is the position of today in the month's Thursdays; on a
                                // non-Thursday indexOf gives -1, so the schedule shows Week 1. For
                                // example, the second Thursday of a month with five Thursdays
                                // shows "Week 2 of 5".
                                val thursdays = RentCalculator.getThursdaysInMonth(d.year, d.monthValue)
                                val weekIdx = thursdays.indexOf(d) + 1
                                append("• Schedule: ").append(d.month.name.lowercase().replaceFirstChar { it.titlecase() }).append(" ").append(d.year).append(" • Week ").append(if (weekIdx > 0) weekIdx else 1).append(" of ").append(thursdays.size).append("\n")
                            } catch (e: Exception) {}
                        } else {
                            append("• Transaction Type: Financial Payment").append("\n")
                        }
                        
                        if (userMessage.contains("dad", true)) append("• Recipient: Dad (Owen Talbot)").append("\n")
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

                val tagsList = when {
                    looksLikeWorkIncident -> "OPERATIONAL,WORK,REPORT"
                    // Tags depend on the category, not the receipt flag, so a receipt classified
                    // as OPERATIONAL gets work tags and never financial ones.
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

                // The zone label is literal text added to local time; no time-zone conversion
                // happens.
                val formatTime = currentNow.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'EDT'"))
                // Id 0 is passed for a new row; insertFieldNote returns the id that is shown in
                // the executed entry.
                val noteItem = FieldNote(
                    0L,
                    formatTime,
                    currentDateStr,
                    title,
                    contentBody,
                    category,
                    tagsList,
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

        // Completion runs whenever the model did not complete a task itself, independent of
        // whether a note or event was just recorded.
        if (executed.none { it.type == "COMPLETE_TODO" }) {
            val parsedComplete = extractTodoCompletionFromText(userMessage, reply, todos, currentDateStr)
            if (parsedComplete != null) {
                executeCompleteChecklistItem(dbHelper, parsedComplete, currentDateStr, executed, actionsArr, userMessage)
            }
        }

        if (executed.none { it.type == "CREATE_TODO" || it.type == "UPDATE_TODO" }) {
            val parsedTodo = extractTodoCreationFromText(userMessage, reply, currentDateStr, currentNow.year)
            if (parsedTodo != null) {
                val tTitle = parsedTodo.title.trim()
                // A parsed task counts as a duplicate when the title matches ignoring case and the
                // date is the same, or when the existing task has no date and the new one is dated
                // today.
                val duplicate = todos.find {
                    it.title.equals(tTitle, ignoreCase = true) &&
                    (it.specificDate == parsedTodo.specificDate || (it.specificDate == null && parsedTodo.specificDate == currentDateStr))
                }

                if (duplicate != null) {
                    // Merging keeps the existing time and notes unless the parsed task supplies
                    // them, always takes the new category, and reactivates the task.
                    val merged = duplicate.copy(
                        timeOfDay = parsedTodo.timeOfDay ?: duplicate.timeOfDay,
                        category = parsedTodo.category,
                        notes = if (parsedTodo.notes.isNotBlank()) parsedTodo.notes else duplicate.notes,
                        isActive = true
                    )
                    dbHelper.updateChecklistItem(merged)
                    executed.add(ExecutedAiAction("UPDATE_TODO", merged.title, "Updated existing task for ${parsedTodo.specificDate ?: currentDateStr} (ID #${merged.id})"))
                    // The return after an update means no action JSON is added for merged tasks,
                    // unlike newly created ones.
                    return
                }

                val inserted = dbHelper.insertChecklistItem(parsedTodo)
                // A task without a specific date is reported as scheduled for the current date.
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

}
