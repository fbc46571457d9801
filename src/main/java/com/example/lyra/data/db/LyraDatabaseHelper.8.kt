package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType
import java.time.LocalDateTime

class LyraDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    // --- REMINDER CRUD & QUERIES ---
    fun getAllReminders(): List<ReminderItem> {
        val items = mutableListOf<ReminderItem>()
        // The cursor is closed by use even if a read throws, but a column named in
        // getColumnIndexOrThrow that is missing throws and nothing is returned.
        val db = readableDatabase
        db.query(
            "reminders",
            null,
            null,
            null,
            null,
            null,
            "target_date ASC, target_time ASC, id ASC"
        ).use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow("id")
            val titleIdx = cursor.getColumnIndexOrThrow("title")
            val descIdx = cursor.getColumnIndexOrThrow("description")
            val targetDateIdx = cursor.getColumnIndexOrThrow("target_date")
            val targetTimeIdx = cursor.getColumnIndexOrThrow("target_time")
            val catIdx = cursor.getColumnIndexOrThrow("category")
            val linkedIdx = cursor.getColumnIndexOrThrow("linked_todo_id")
            val statusIdx = cursor.getColumnIndexOrThrow("status")
            val snoozeDateIdx = cursor.getColumnIndexOrThrow("snoozed_until_date")
            val snoozeTimeIdx = cursor.getColumnIndexOrThrow("snoozed_until_time")
            val muteNoDateIdx = cursor.getColumnIndexOrThrow("is_muted_permanently")
            val muteUntilDateIdx = cursor.getColumnIndexOrThrow("muted_until_date")
            val compIdx = cursor.getColumnIndexOrThrow("completed_at")
            val createdIdx = cursor.getColumnIndexOrThrow("created_at")
            val updatedIdx = cursor.getColumnIndexOrThrow("updated_at")

            // These columns are looked up with getColumnIndex, not OrThrow, so a table lacking
            // them still loads; a missing column gives -1 and each field below falls back to its
            // default.
            val tsIdx = cursor.getColumnIndex("target_timestamp")
            val tiIdx = cursor.getColumnIndex("trigger_type")
            val locIdx = cursor.getColumnIndex("location_name")
            val latIdx = cursor.getColumnIndex("latitude")
            val lngIdx = cursor.getColumnIndex("longitude")
            val radIdx = cursor.getColumnIndex("radius_meters")
            val condIdx = cursor.getColumnIndex("condition_desc")
            val isAlarmIdx = cursor.getColumnIndex("is_alarm")

            while (cursor.moveToNext()) {
                // A null or unknown status string reads as ACTIVE rather than failing the whole
                // list, so one bad row never hides the other reminders.
                val statusStr = cursor.getString(statusIdx) ?: "ACTIVE"
                val status = try {
                    ReminderStatus.valueOf(statusStr)
                } catch (e: Exception) {
                    ReminderStatus.ACTIVE
                }
                
                // A missing or null target_timestamp reads as 0L, the same value for "no column"
                // and "no value".
                val targetTimestamp = if (tsIdx >= 0 && !cursor.isNull(tsIdx)) cursor.getLong(tsIdx) else 0L
                val triggerTypeStr = if (tiIdx >= 0) cursor.getString(tiIdx) else null
                val triggerType = try {
                    // A blank or absent trigger type means EXACT_TIME; an unrecognised name also
                    // lands on EXACT_TIME through the catch.
                    if (triggerTypeStr.isNullOrBlank()) ReminderTriggerType.EXACT_TIME else ReminderTriggerType.valueOf(triggerTypeStr)
                } catch (e: Exception) {
                    ReminderTriggerType.EXACT_TIME
                }
                val locationName = if (locIdx >= 0) cursor.getString(locIdx) else null
                val lat = if (latIdx >= 0 && !cursor.isNull(latIdx)) cursor.getDouble(latIdx) else null
                val lng = if (lngIdx >= 0 && !cursor.isNull(lngIdx)) cursor.getDouble(lngIdx) else null
                // Without a stored radius the reminder gets 150 metres, so a location reminder
                // read from a table without this column still has a usable radius.
                val rad = if (radIdx >= 0 && !cursor.isNull(radIdx)) cursor.getFloat(radIdx) else 150f
                val condDesc = if (condIdx >= 0) cursor.getString(condIdx) else null
                // When the column is absent every reminder counts as an alarm; when present only
                // the stored value 1 means true.
                val isAlarm = if (isAlarmIdx >= 0) cursor.getInt(isAlarmIdx) == 1 else true

                items.add(
                    ReminderItem(
                        id = cursor.getLong(idIdx),
                        title = cursor.getString(titleIdx),
                        description = cursor.getString(descIdx) ?: "",
                        targetDate = cursor.getString(targetDateIdx),
                        targetTime = cursor.getString(targetTimeIdx),
                        category = cursor.getString(catIdx) ?: "OPERATIONAL",
                        linkedTodoId = if (cursor.isNull(linkedIdx)) null else cursor.getLong(linkedIdx),
                        status = status,
                        snoozedUntilDate = cursor.getString(snoozeDateIdx),
                        snoozedUntilTime = cursor.getString(snoozeTimeIdx),
                        isMutedPermanently = cursor.getInt(muteNoDateIdx) == 1,
                        mutedUntilDate = cursor.getString(muteUntilDateIdx),
                        completedAt = cursor.getString(compIdx),
                        createdAt = cursor.getString(createdIdx) ?: "",
                        updatedAt = cursor.getString(updatedIdx) ?: "",
                        targetTimestamp = targetTimestamp,
                        triggerType = triggerType,
                        locationName = locationName,
                        latitude = lat,
                        longitude = lng,
                        radiusMeters = rad,
                        conditionDesc = condDesc,
                        isAlarm = isAlarm
                    )
                )
            }
        }
        return items
    }

    fun getReminder(id: Long): ReminderItem? {
        // Loads and maps every reminder to find one, so the cost grows with the table size;
        // returns null when no row has this id.
        return getAllReminders().firstOrNull { it.id == id }
    }

    fun saveReminder(item: ReminderItem): Long {
        // An id of 0 or below marks a new reminder. For an existing one the id is returned even
        // when the update matched no row, so a caller cannot tell a stale id from a saved one.
        val idToUse = if (item.id > 0) {
            updateReminder(item)
            item.id
        } else {
            insertReminder(item)
        }
        return idToUse
    }

    fun snoozeReminder(id: Long, targetDate: java.time.LocalDate, alsoSnoozeLinkedTodo: Boolean = false): Boolean {
        val targetDateStr = targetDate.toString()
        return snoozeReminder(id, targetDateStr, null, alsoSnoozeLinkedTodo)
    }

    fun muteReminder(id: Long, untilDate: java.time.LocalDate? = null, permanently: Boolean = false): Boolean {
        val untilDateStr = untilDate?.toString()
        // No until-date means the mute has no end, so it is stored as permanent even when
        // permanently is false.
        val isPermanent = permanently || untilDate == null
        return muteReminder(id, untilDateStr, isPermanent)
    }

    fun insertReminder(item: ReminderItem): Long {
        val db = writableDatabase
        val now = LocalDateTime.now().toString()
        val cv = ContentValues().apply {
            put("title", item.title)
            put("description", item.description)
            put("target_date", item.targetDate)
            put("target_time", item.targetTime)
            put("category", item.category)
            if (item.linkedTodoId != null) put("linked_todo_id", item.linkedTodoId) else putNull("linked_todo_id")
            put("status", item.status.name)
            put("snoozed_until_date", item.snoozedUntilDate)
            put("snoozed_until_time", item.snoozedUntilTime)
            put("is_muted_permanently", if (item.isMutedPermanently) 1 else 0)
            put("muted_until_date", item.mutedUntilDate)
            put("completed_at", item.completedAt)
            // A blank createdAt is replaced by the insert time; updated_at is always the insert
            // time.
            put("created_at", item.createdAt.ifBlank { now })
            put("updated_at", now)

            put("target_timestamp", item.targetTimestamp)
            put("trigger_type", item.triggerType.name)
            put("location_name", item.locationName)
            if (item.latitude != null) put("latitude", item.latitude) else putNull("latitude")
            if (item.longitude != null) put("longitude", item.longitude) else putNull("longitude")
            put("radius_meters", item.radiusMeters)
            put("condition_desc", item.conditionDesc)
            put("is_alarm", if (item.isAlarm) 1 else 0)
        }
        // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
        return db.insert("reminders", null, cv)
    }

    fun updateReminder(item: ReminderItem): Int {
        val db = writableDatabase
        val now = LocalDateTime.now().toString()
        val cv = ContentValues().apply {
            put("title", item.title)
            put("description", item.description)
            put("target_date", item.targetDate)
            put("target_time", item.targetTime)
            put("category", item.category)
            if (item.linkedTodoId != null) put("linked_todo_id", item.linkedTodoId) else putNull("linked_todo_id")
            put("status", item.status.name)
            put("snoozed_until_date", item.snoozedUntilDate)
            put("snoozed_until_time", item.snoozedUntilTime)
            put("is_muted_permanently", if (item.isMutedPermanently) 1 else 0)
            put("muted_until_date", item.mutedUntilDate)
            put("completed_at", item.completedAt)
            // created_at is left out so an update never changes when the reminder was first made.
            put("updated_at", now)

            put("target_timestamp", item.targetTimestamp)
            put("trigger_type", item.triggerType.name)
            put("location_name", item.locationName)
            if (item.latitude != null) put("latitude", item.latitude) else putNull("latitude")
            if (item.longitude != null) put("longitude", item.longitude) else putNull("longitude")
            put("radius_meters", item.radiusMeters)
            put("condition_desc", item.conditionDesc)
            put("is_alarm", if (item.isAlarm) 1 else 0)
        }
        // Returns the number of rows changed; 0 means no reminder has this id.
        return db.update("reminders", cv, "id = ?", arrayOf(item.id.toString()))
    }

    fun deleteReminder(id: Long): Int {
        val db = writableDatabase
        return db.delete("reminders", "id = ?", arrayOf(id.toString()))
    }

    fun snoozeReminder(id: Long, snoozeDate: String, snoozeTime: String?, alsoSnoozeLinkedTodo: Boolean = false): Boolean {
        val db = writableDatabase
        val now = LocalDateTime.now().toString()

        // Look up the linked todo id when it should be snoozed as well
        var linkedTodoId: Long? = null
        if (alsoSnoozeLinkedTodo) {
            db.query("reminders", arrayOf("linked_todo_id"), "id = ?", arrayOf(id.toString()), null, null, null).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) {
                    linkedTodoId = c.getLong(0)
                }
            }
        }

        val cv = ContentValues().apply {
            // Only the snooze fields change; an earlier mute flag or until-date stays in the row.
            put("status", "SNOOZED")
            put("snoozed_until_date", snoozeDate)
            put("snoozed_until_time", snoozeTime)
            put("updated_at", now)
        }
        val affectedRows = db.update("reminders", cv, "id = ?", arrayOf(id.toString()))
        if (alsoSnoozeLinkedTodo && linkedTodoId != null) {
            try {
                val ld = java.time.LocalDate.parse(snoozeDate)
                snoozeTodoItem(linkedTodoId, ld)
            } catch (e: Exception) {}
        }
        return affectedRows > 0
    }

    fun muteReminder(id: Long, untilDate: String?, permanently: Boolean): Boolean {
        val db = writableDatabase
        val now = LocalDateTime.now().toString()
        val cv = ContentValues().apply {
            // Setting MUTED leaves any earlier snooze dates in place; callers that read status
            // first see the mute.
            put("status", "MUTED")
            put("is_muted_permanently", if (permanently) 1 else 0)
            put("muted_until_date", untilDate)
            put("updated_at", now)
        }
        val affectedRows = db.update("reminders", cv, "id = ?", arrayOf(id.toString()))
        return affectedRows > 0
    }

    fun acknowledgeReminder(id: Long): Boolean {
        val db = writableDatabase
        val now = LocalDateTime.now().toString()
        val cv = ContentValues().apply {
            put("status", "ACKNOWLEDGED")
            put("updated_at", now)
        }
        return db.update("reminders", cv, "id = ?", arrayOf(id.toString())) > 0
    }

    fun markReminderHandled(id: Long): Boolean {
        val db = writableDatabase
        val now = LocalDateTime.now().toString()
        val cv = ContentValues().apply {
            put("status", "HANDLED")
            // Handling stamps completed_at with the same time as updated_at, so both read
            // identically for this change.
            put("completed_at", now)
            put("updated_at", now)
        }
        return db.update("reminders", cv, "id = ?", arrayOf(id.toString())) > 0
    }

    // --- SYNC SPECIFIC UPSERT METHODS ---
    fun upsertReminderFromSync(item: ReminderItem) {
        val cv = ContentValues().apply {
            // Without a positive id the row gets a new id from SQLite, so a synced item lacking
            // one is added as a new reminder, never merged.
            if (item.id > 0) put("id", item.id)
            put("title", item.title)
            put("description", item.description)
            put("target_date", item.targetDate)
            put("target_time", item.targetTime)
            put("category", item.category)
            if (item.linkedTodoId != null) put("linked_todo_id", item.linkedTodoId) else putNull("linked_todo_id")
            put("status", item.status.name)
            put("snoozed_until_date", item.snoozedUntilDate)
            put("snoozed_until_time", item.snoozedUntilTime)
            put("is_muted_permanently", if (item.isMutedPermanently) 1 else 0)
            put("muted_until_date", item.mutedUntilDate)
            put("completed_at", item.completedAt)
            put("created_at", item.createdAt)
            put("updated_at", item.updatedAt)

            put("target_timestamp", item.targetTimestamp)
            put("trigger_type", item.triggerType.name)
            put("location_name", item.locationName)
            if (item.latitude != null) put("latitude", item.latitude) else putNull("latitude")
            if (item.longitude != null) put("longitude", item.longitude) else putNull("longitude")
            put("radius_meters", item.radiusMeters)
            put("condition_desc", item.conditionDesc)
            put("is_alarm", if (item.isAlarm) 1 else 0)
        }
        // CONFLICT_REPLACE deletes the clashing row and inserts this one, so any column not put
        // above resets to its table default rather than keeping the local value. created_at and
        // updated_at come from the item as given, unlike insertReminder which stamps the current
        // time.
        writableDatabase.insertWithOnConflict("reminders", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // --- FIELD NOTES CRUD ---
    fun getAllFieldNotes(): List<FieldNote> {
        val notes = mutableListOf<FieldNote>()
        val db = readableDatabase
        db.query(
            "field_notes",
            null,
            null,
            null,
            null,
            null,
            "is_pinned DESC, date DESC, id DESC"
        ).use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow("id")
            val timestampIdx = cursor.getColumnIndexOrThrow("timestamp")
            val dateIdx = cursor.getColumnIndexOrThrow("date")
            val titleIdx = cursor.getColumnIndexOrThrow("title")
            val contentIdx = cursor.getColumnIndexOrThrow("content")
            val catIdx = cursor.getColumnIndexOrThrow("category")
            val tagsIdx = cursor.getColumnIndexOrThrow("tags")
            val pinIdx = cursor.getColumnIndexOrThrow("is_pinned")
            val createdIdx = cursor.getColumnIndexOrThrow("created_at")
            val updatedIdx = cursor.getColumnIndexOrThrow("updated_at")

            while (cursor.moveToNext()) {
                notes.add(
                    FieldNote(
                        id = cursor.getLong(idIdx),
                        timestamp = cursor.getString(timestampIdx),
                        date = cursor.getString(dateIdx),
                        title = cursor.getString(titleIdx),
                        content = cursor.getString(contentIdx),
                        category = cursor.getString(catIdx) ?: "GENERAL",
                        tags = cursor.getString(tagsIdx) ?: "",
                        isPinned = cursor.getInt(pinIdx) == 1,
                        createdAt = cursor.getLong(createdIdx),
                        updatedAt = cursor.getLong(updatedIdx)
                    )
                )
            }
        }
        return notes
    }

}
