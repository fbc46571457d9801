package com.example.lyra.ai

import android.content.Context
import com.example.lyra.data.db.LyraDatabaseHelper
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
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.SubscriptionCategory
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.sidereal.GeocodingService
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale

object AiAssistantEngine {
    private val easternZone = ZoneId.of("America/New_York")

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
        // The key fallback chain lets several action shapes through. "name" counts as the type
        // only when it starts with CREATE_ or ADD_, since elsewhere "name" holds a title. The
        // result is trimmed and upper-cased, so matching ignores case.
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
            rawType.contains("EVENT") && !rawType.contains("DELETE") && !rawType.contains("UPDATE") && !rawType.contains("REMOVE") -> "CREATE_EVENT"
            rawType in listOf("UPDATE_EVENT", "EDIT_EVENT", "MODIFY_EVENT") -> "UPDATE_EVENT"
            rawType in listOf("DELETE_EVENT", "REMOVE_EVENT", "CANCEL_EVENT", "DELETE_CALENDAR_EVENT", "REMOVE_CALENDAR_EVENT") -> "DELETE_EVENT"
            rawType in listOf("COMPLETE_TODO", "COMPLETE_TASK", "MARK_COMPLETE", "CHECK_TODO", "CHECK_OFF_TODO", "FINISH_TODO", "DONE_TODO", "COMPLETE", "CHECK", "CHECK_TASK", "MARK_TODO_COMPLETE", "MARK_TODO") || (rawType.contains("COMPLETE") && (rawType.contains("TODO") || rawType.contains("TASK") || rawType.contains("ITEM"))) -> "COMPLETE_TODO"
            rawType in listOf("REOPEN_TODO", "UNCHECK_TODO", "UNCOMPLETE_TODO", "REOPEN_TASK", "UNCHECK_TASK") -> "REOPEN_TODO"
            rawType in listOf("SNOOZE_TODO", "POSTPONE_TODO", "DELAY_TODO", "RESCHEDULE_TODO") -> "SNOOZE_TODO"
            rawType in listOf("DELETE_TODO", "REMOVE_TODO", "DELETE_TASK", "REMOVE_TASK", "CANCEL_TASK", "CANCEL_TODO") -> "DELETE_TODO"
            rawType in listOf("UPDATE_TODO", "EDIT_TODO", "MODIFY_TODO", "UPDATE_TASK", "EDIT_TASK", "MODIFY_TASK") -> "UPDATE_TODO"
            rawType in listOf("CREATE_TODO", "ADD_TODO", "TODO", "NEW_TODO", "ADD_TASK", "CREATE_TASK", "TASK", "NEW_TASK", "MAKE_TODO", "MAKE_TASK", "ADD_CHECKLIST_ITEM", "CREATE_CHECKLIST_ITEM", "CHECKLIST_ITEM", "CHECKLIST") || rawType.contains("TODO") || rawType.contains("TASK") || rawType.contains("CHECKLIST") -> "CREATE_TODO"
            rawType in listOf("CREATE_REMINDER", "ADD_REMINDER", "REMINDER", "SET_REMINDER", "SET_ALARM", "ALARM") || (rawType.contains("REMINDER") && !rawType.contains("DELETE") && !rawType.contains("UPDATE")) -> "CREATE_REMINDER"
            rawType in listOf("UPDATE_REMINDER", "EDIT_REMINDER") -> "UPDATE_REMINDER"
            rawType in listOf("DELETE_REMINDER", "REMOVE_REMINDER", "CANCEL_REMINDER", "DISMISS_REMINDER") -> "DELETE_REMINDER"
            rawType in listOf("RECORD_NOTE", "CREATE_NOTE", "ADD_NOTE", "NOTE", "LOG_NOTE", "FIELD_NOTE") || (rawType.contains("NOTE") && !rawType.contains("DELETE") && !rawType.contains("UPDATE")) -> "RECORD_NOTE"
            rawType in listOf("UPDATE_NOTE", "EDIT_NOTE") -> "UPDATE_NOTE"
            rawType == "DELETE_NOTE" -> "DELETE_NOTE"
            else -> rawType
        }

        // Falls back to the literal "Task" when no title-like key is non-blank. Every fuzzy lookup
        // below then searches for "Task", and CREATE_TODO dedup can merge unrelated untitled items
        // into one record.
        var title = when {
            act.has("title") && !act.isNull("title") && act.optString("title").isNotBlank() -> act.optString("title")
            act.has("name") && !act.isNull("name") && act.optString("name").isNotBlank() -> act.optString("name")
            act.has("task") && !act.isNull("task") && act.optString("task").isNotBlank() -> act.optString("task")
            act.has("todo") && !act.isNull("todo") && act.optString("todo").isNotBlank() -> act.optString("todo")
            act.has("item") && !act.isNull("item") && act.optString("item").isNotBlank() -> act.optString("item")
            else -> "Task"
        }
        val category = act.optString("category", "OPERATIONAL")
        // A missing or blank date defaults to today, so creates without a date land on
        // currentDateStr.
        val rawDate = when {
            act.has("date") && !act.isNull("date") && act.optString("date").isNotBlank() -> act.optString("date")
            act.has("dueDate") && !act.isNull("dueDate") && act.optString("dueDate").isNotBlank() -> act.optString("dueDate")
            act.has("due_date") && !act.isNull("due_date") && act.optString("due_date").isNotBlank() -> act.optString("due_date")
            act.has("targetDate") && !act.isNull("targetDate") && act.optString("targetDate").isNotBlank() -> act.optString("targetDate")
            act.has("due") && !act.isNull("due") && act.optString("due").isNotBlank() -> act.optString("due")
            else -> currentDateStr
        }
        val dateStr = normalizeDate(rawDate, currentDateStr, currentNow.year)
        val timeStr = if (act.has("time") && !act.isNull("time")) act.optString("time") else null
        val notesRaw = when {
            act.has("notes") && !act.isNull("notes") -> act.optString("notes")
            act.has("details") && !act.isNull("details") -> act.optString("details")
            act.has("description") && !act.isNull("description") -> act.optString("description")
            else -> ""
        }
        // When no notes are given but a time is, the time is kept in notes as "Time: 09:00", so it
        // still shows for record types that have no time field.
        val notes = if (notesRaw.isBlank() && timeStr != null && timeStr.isNotBlank()) {
            "Time: $timeStr"
        } else {
            notesRaw
        }

        when (actionType) {
            "CREATE_EVENT" -> {
                // The raw "date" key is checked after startDate/start, and unlike dateStr it is
                // used even when blank; normalizeDate then resolves it.
                val rawStart = if (act.has("startDate") && !act.isNull("startDate")) act.optString("startDate")
                              else if (act.has("start") && !act.isNull("start")) act.optString("start")
                              else if (act.has("date") && !act.isNull("date")) act.optString("date")
                              else dateStr
                val rawEnd = if (act.has("endDate") && !act.isNull("endDate")) act.optString("endDate")
                             else if (act.has("end") && !act.isNull("end")) act.optString("end")
                             else rawStart
                
                val start = normalizeDate(rawStart, currentDateStr, currentNow.year)
                // The end is normalized against the resolved start, so an empty or unparseable end
                // collapses to a single-day event.
                val end = normalizeDate(rawEnd, start, currentNow.year)
                
                // Deduplication logic: check if event with same title and dates already exists
                val existingEvent = events.find { it.title.equals(title.trim(), true) && it.startDate == start && it.endDate == end }
                if (existingEvent != null) {
                    val updated = existingEvent.copy(
                        location = if (act.has("location") && !act.isNull("location")) act.optString("location") else existingEvent.location,
                        notes = if (notes.isNotBlank()) notes else existingEvent.notes
                    )
                    dbHelper.updateEvent(updated)
                    executed.add(ExecutedAiAction("UPDATE_EVENT", updated.title, "Updated existing event $start to $end (ID #${updated.id})"))
                } else {
                    // An unknown or missing category becomes VACATION, including the default
                    // "OPERATIONAL" when that is not an EventCategory value.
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
                // Without an id, the first event whose title contains the given title is picked. A
                // present but non-numeric id reads as 0 and matches nothing.
                val targetId = if (!act.has("id")) {
                    events.find { it.title.contains(title, true) }?.id ?: 0L
                } else {
                    act.optLong("id")
                }
                val existing = events.find { it.id == targetId }
                if (existing != null) {
                    val newTitle = if (act.has("title") && act.optString("title").isNotBlank()) act.optString("title") else existing.title
                    // Unlike create, these dates are stored exactly as given, without
                    // normalizeDate.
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
                    dateMatches.find { it.title.equals(searchTitle, true) }?.id
                        ?: dateMatches.find { it.title.contains(searchTitle, true) }?.id
                        ?: dateMatches.find { searchTitle.contains(it.title, true) }?.id
                        ?: events.find { it.title.contains(searchTitle, true) }?.id
                        ?: 0L
                }

                // The delete happens even if the id is not in the events list; the summary then
                // falls back to the requested title.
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
                // Same lookup as UPDATE_EVENT; date and time are written raw, and a present "date"
                // key can set specificDate to an empty string.
                val targetId = if (!act.has("id")) {
                    todos.find { it.title.contains(title, true) }?.id ?: 0L
                } else {
                    act.optLong("id")
                }
                val existing = todos.find { it.id == targetId }
                if (existing != null) {
                    val newTitle = if (act.has("title") && act.optString("title").isNotBlank()) act.optString("title") else existing.title
                    val newCategory = if (act.has("category") && act.optString("category").isNotBlank()) act.optString("category") else existing.category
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
                // An explicit "title" key wins here even when blank, unlike the title resolution
                // at the top.
                val searchTitle: String = if (act.has("title")) act.optString("title").trim() else title.trim()
                // Try resolve by explicit ID, then exact/contains name either way, then token overlap (OR-match)
                val targetTodo = when {
                    targetId != null && targetId > 0 -> todos.find { it.id == targetId }
                    else -> {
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
                    // A null date is passed on the assumption that it clears completion rather
                    // than setting it for a day.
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

                // A positive duration counts from wall-clock now, not currentNow. A zero or
                // negative duration falls through to targetTimestamp, then to date/time.
                val computedEpochMs = if (durationSeconds != null && durationSeconds > 0) {
                    System.currentTimeMillis() + (durationSeconds * 1000L)
                } else if (act.has("targetTimestamp") && act.optLong("targetTimestamp") > 0) {
                    act.optLong("targetTimestamp")
                } else {
                    try {
                        val localDate = java.time.LocalDate.parse(dateStr)
                        // Both arms of the inner if pass timeStr unchanged, so LocalTime.parse
                        // accepts "HH:mm" or "HH:mm:ss". Other formats throw and hit the
                        // one-minute fallback. A missing time means 09:00 Eastern.
                        val localTime = if (timeStr != null) java.time.LocalTime.parse(if (timeStr.count { it == ':' } == 2) timeStr else timeStr) else java.time.LocalTime.of(9, 0)
                        val ldt = java.time.LocalDateTime.of(localDate, localTime)
                        ldt.atZone(easternZone).toInstant().toEpochMilli()
                    } catch (e: Exception) {
                        // Any parse failure schedules the reminder one minute from now instead of
                        // dropping it.
                        System.currentTimeMillis() + 60000L
                    }
                }

                // Derive matching date and time strings in the Eastern time zone
                val targetInstant = java.time.Instant.ofEpochMilli(computedEpochMs).atZone(easternZone)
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
                val isAlarmMode = if (act.has("isAlarm")) act.optBoolean("isAlarm", true) else true

                // Look up coordinates for the named location; lookup failures leave them unset
                var latitude: Double? = null
                var longitude: Double? = null
                // The geocoding failure is swallowed. The reminder is still created with null
                // coordinates, so location triggers lack a position.
                if (!locationName.isNullOrBlank()) {
                    try {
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
                    createdAtIso = currentNow.toString(),
                    lastModifiedIso = currentNow.toString()
                )
                // The reminder is inserted first so the alarm is scheduled with the real database
                // id, which later cancel calls rely on. With a null context, nothing is scheduled.
                val id = dbHelper.insertReminder(newReminder)
                val createdReminder = newReminder.copy(id = id)
                context?.let { LyraAlarmScheduler.scheduleAlarm(it, createdReminder) }
                
                // Clamped at zero so a target already in the past reports "in 0s".
                val diffSec = ((computedEpochMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0L)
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
                // Same id/title lookup as other updates. A present "targetTimestamp" is used even
                // when 0 or negative.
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

                    val updatedTarget = if (durationSeconds != null && durationSeconds > 0) {
                        System.currentTimeMillis() + (durationSeconds * 1000L)
                    } else if (act.has("targetTimestamp")) {
                        act.optLong("targetTimestamp")
                    } else {
                        existing.targetTimestamp
                    }
                    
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
                    // Date and time are copied raw and are not re-derived from updatedTarget, so a
                    // new duration can leave targetDate/targetTime showing the old moment.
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
                        lastModifiedIso = currentNow.toString()
                    )
                    dbHelper.updateReminder(updated)
                    // Scheduling again with the same reminder is relied on to replace any pending
                    // alarm for this id.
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
                    // The alarm is cancelled only when the reminder was in the supplied list.
                    // Deleting by an unlisted id removes the row but leaves any scheduled alarm.
                    context?.let { if (matchedReminder != null) LyraAlarmScheduler.cancelAlarm(it, matchedReminder.id) }
                    executed.add(ExecutedAiAction("DELETE_REMINDER", displayTitle, "Deleted reminder (ID #$targetId)"))
                } else {
                    executed.add(ExecutedAiAction("DELETE_REMINDER", title, "Reminder not found: '$title'"))
                }
            }
            "SNOOZE_REMINDER" -> {
                val targetId: Long? = if (act.has("id")) act.optLong("id") else null
                val searchTitle: String = if (act.has("title")) act.optString("title").trim() else title.trim()
                val targetReminder = when {
                    targetId != null && targetId > 0 -> reminders.find { it.id == targetId }
                    else -> {
                        reminders.find { it.title.equals(searchTitle, true) }
                             ?: reminders.find { it.title.contains(searchTitle, true) }
                    }
                }
                if (targetReminder != null) {
                    val durationMinutes = if (act.has("durationMinutes")) act.optLong("durationMinutes") else null
                    // Without a positive duration the stored target is kept. If that is 0 or less,
                    // only the displayed until-time falls back to ten minutes from now, while
                    // targetTimestamp stays unchanged.
                    val computedSnooze = if (durationMinutes != null && durationMinutes > 0) {
                        System.currentTimeMillis() + (durationMinutes * 60 * 1000L)
                    } else {
                        targetReminder.targetTimestamp
                    }
                    
                    val matchedSnoozeInstant = java.time.Instant.ofEpochMilli(if (computedSnooze > 0) computedSnooze else System.currentTimeMillis() + 10 * 60 * 1000L).atZone(easternZone)
                    val effDate = if (act.has("date")) act.optString("date") else matchedSnoozeInstant.toLocalDate().toString()
                    val effTime = if (act.has("time")) act.optString("time") else matchedSnoozeInstant.toLocalTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))
                    
                    val updated = targetReminder.copy(
                        status = ReminderStatus.SNOOZED,
                        snoozedUntilDate = effDate,
                        snoozedUntilTime = effTime,
                        targetTimestamp = computedSnooze,
                        lastModifiedIso = currentNow.toString()
                    )
                    dbHelper.updateReminder(updated)
                    context?.let { LyraAlarmScheduler.scheduleAlarm(it, updated) }
                    executed.add(ExecutedAiAction("SNOOZE_REMINDER", targetReminder.title, "Reminder snoozed until $effDate $effTime (ID #${targetReminder.id})"))
                }
            }
            "CREATE_FINANCIAL_ASSET" -> {
                val symbolValue = if (act.has("symbol")) act.optString("symbol") else title
                val symbol = symbolValue.trim().uppercase()
                // A name equal to the symbol is treated as "not provided" when merging into an
                // existing asset.
                val name = if (act.has("name")) { val n = act.optString("name"); if (n.isNotBlank()) n.trim() else symbol } else symbol
                // "$0.00" doubles as the "no price given" marker. An explicit price of exactly
                // "$0.00" therefore won't overwrite an existing price, and likewise a change of
                // 0.0.
                val price = if (act.has("price")) act.optString("price").trim() else "\$0.00"
                val change24h = if (act.has("change24h")) act.optDouble("change24h") else 0.0
                val assetNotes = if (act.has("notes")) act.optString("notes").trim() else notes
                // Check if asset already exists by symbol
                val existing = dbHelper.getAllFinancialAssets().find { it.symbol.equals(symbol, true) }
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
                // The symbol is also matched against names by containment, so "BTC" could hit any
                // asset whose name contains it; the first one found wins.
                val existing = assets.find { it.symbol.equals(symbol, true) || it.name.contains(symbol, true) }
                if (existing != null) {
                    val newPrice = if (act.has("price")) act.optString("price").trim() else existing.currentPrice
                    val newChange = if (act.has("change24h")) act.optDouble("change24h") else existing.change24hPercent
                    val newNotes = if (act.has("notes")) act.optString("notes").trim() else existing.notes
                    val updated = existing.copy(currentPrice = newPrice, change24hPercent = newChange, notes = newNotes)
                    dbHelper.updateFinancialAsset(updated)
                    executed.add(ExecutedAiAction("UPDATE_FINANCIAL_ASSET", updated.symbol, "Updated ${updated.symbol} to $newPrice (${if (newChange >= 0) "+" else ""}$newChange%)"))
                }
            }
            "CREATE_PERMIT" -> {
                val catStr = act.optString("category", "OTHER")
                val permitCategory = try { PermitCategory.valueOf(catStr.uppercase()) } catch (e: Exception) { PermitCategory.OTHER }
                val newNumber = if (act.has("number")) act.optString("number") else if (act.has("identifyingNumber")) act.optString("identifyingNumber") else null
                val newAuthority = if (act.has("authority")) act.optString("authority") else if (act.has("issuingAuthority")) act.optString("issuingAuthority") else null
                val newIssueDate = if (act.has("issueDate")) act.optString("issueDate") else null
                // With no expirationDate, the resolved action date, usually today, becomes the
                // expiry.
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
                // A permit is deleted whenever the id is positive, even if no permit has it; the
                // summary uses the requested title either way.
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
                // nextBillingDate is normalized against dateStr, so an unparseable value falls
                // back to the action date.
                val newNextBilling = normalizeDate(if (act.has("nextBillingDate")) act.optString("nextBillingDate") else dateStr, dateStr, currentNow.year)
                val newVendor = if (act.has("vendor")) act.optString("vendor") else null
                val newFirstBilling = if (act.has("firstBillingDate")) act.optString("firstBillingDate") else null
                val newPaymentMethod = if (act.has("paymentMethod")) act.optString("paymentMethod") else null
                val newAutoRenew = act.optBoolean("autoRenew", true)
                val newReminderDays = act.optInt("reminderDaysBefore", 3)
                val newCancelInfo = if (act.has("cancellationUrlOrInfo")) act.optString("cancellationUrlOrInfo") else null
                val sub = SubscriptionItem(title = title, vendor = newVendor, category = subCategory, cost = newCost, currency = newCurrency, billingCycle = newCycle, firstBillingDate = newFirstBilling, nextBillingDate = newNextBilling, paymentMethod = newPaymentMethod, autoRenew = newAutoRenew, reminderDaysBefore = newReminderDays, cancellationUrlOrInfo = newCancelInfo, notes = notes, isActive = true)
                val id = dbHelper.saveSubscription(sub)
                // Locale.US fixes the decimal point so the summary reads "USD 9.99" on any device
                // locale.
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
                // This local notes shadows the outer action notes within this branch.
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
                    val updated = existing.copy(title = newTitle, content = newContent, category = newCategory, updatedAtMs = System.currentTimeMillis())
                    dbHelper.updateFieldNote(updated)
                    executed.add(ExecutedAiAction("UPDATE_NOTE", updated.title, "Updated Field Note (ID #${updated.id})"))
                }
            }
            "RECORD_NOTE" -> {
                // Content defaults to the notes, or to the title when notes are blank, so a note
                // is never stored empty.
                val contentVal = act.optString("content", if (notes.isBlank()) title else notes)
                // The "EDT" suffix is literal text; currentNow is formatted as given, without zone
                // conversion, and the label does not switch to EST.
                val nowInET = currentNow.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'EDT'"))
                val newNote = FieldNote(dateTimeStr = nowInET, operativeDate = dateStr, title = title, content = contentVal, category = category)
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
                // Notes fall back to the name, so a watchlist entry always carries some note text.
                val sourceNotesStr = if (act.has("notes") && act.optString("notes").isNotBlank()) act.optString("notes").trim() else if (notes.isBlank()) cleanName else notes
                
                // A watchlist name matches case-insensitively. A repeat create reactivates the
                // entry and overwrites scope and category with the given or default values.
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
                    // The lookup without an id uses name containment, so "Iran" would match "Iran
                    // talks"; the first match wins.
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

}
