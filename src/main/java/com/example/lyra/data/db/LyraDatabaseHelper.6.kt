package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.RentPayment

class LyraDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context, DATABASE_NAME, null, DATABASE_VERSION
) {

    // --- Rent Tracker helpers ---

    fun getRentPaymentsForMonth(year: Int, month: Int): List<RentPayment> {
        val list = mutableListOf<RentPayment>()
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT id, year, month, payment_date, week_number, status, notes FROM rent_payments WHERE year = ? AND month = ? ORDER BY week_number ASC",
            arrayOf(year.toString(), month.toString())
        )
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    RentPayment(
                        id = it.getLong(0),
                        year = it.getInt(1),
                        month = it.getInt(2),
                        paymentDate = it.getString(3),
                        weekNumber = it.getInt(4),
                        status = it.getString(5),
                        notes = it.getString(6) ?: ""
                    )
                )
            }
        }
        return list
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    fun recordRentPayment(payment: RentPayment): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("year", payment.year)
            put("month", payment.month)
            put("payment_date", payment.paymentDate)
            put("week_number", payment.weekNumber)
            put("status", payment.status)
            put("notes", payment.notes)
        }
        return db.insert("rent_payments", null, values)
    }

    fun saveBriefing(record: BriefingRecord): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("timestamp", record.timestamp)
            put("precedence", record.precedence)
            put("bluf", record.bluf)
            put("full_text", record.fullText)
        }
        return db.insert("briefings_archive", null, values)
    }

    /**
     * Newest first by id, which follows insertion order rather than the timestamp column. The
     * limit is bound as text, and SQLite converts it to a number.
     */
    fun getRecentBriefings(limit: Int = 20): List<BriefingRecord> {
        val list = mutableListOf<BriefingRecord>()
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT id, timestamp, precedence, bluf, full_text FROM briefings_archive ORDER BY id DESC LIMIT ?",
            arrayOf(limit.toString())
        )
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    BriefingRecord(
                        id = it.getLong(0),
                        timestamp = it.getString(1),
                        precedence = it.getString(2),
                        bluf = it.getString(3),
                        fullText = it.getString(4)
                    )
                )
            }
        }
        return list
    }

    fun getAllRentPayments(): List<RentPayment> {
        val list = mutableListOf<RentPayment>()
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT id, year, month, payment_date, week_number, status, notes FROM rent_payments ORDER BY payment_date DESC",
            null
        )
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    RentPayment(
                        id = it.getLong(0),
                        year = it.getInt(1),
                        month = it.getInt(2),
                        paymentDate = it.getString(3),
                        weekNumber = it.getInt(4),
                        status = it.getString(5),
                        notes = it.getString(6) ?: ""
                    )
                )
            }
        }
        return list
    }

    fun updateRentPayment(payment: RentPayment): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("year", payment.year)
            put("month", payment.month)
            put("payment_date", payment.paymentDate)
            put("week_number", payment.weekNumber)
            put("status", payment.status)
            put("notes", payment.notes)
        }
        // Matches on id alone; every other column is overwritten. Returns the count of rows
        // changed, 0 when the id is unknown.
        return db.update("rent_payments", values, "id = ?", arrayOf(payment.id.toString()))
    }

    fun deleteRentPayment(id: Long): Int {
        val db = writableDatabase
        return db.delete("rent_payments", "id = ?", arrayOf(id.toString()))
    }

    // --- Checklist Items helpers ---

    fun getAllChecklistItems(): List<ChecklistItem> {
        val list = mutableListOf<ChecklistItem>()
        val db = readableDatabase

        // 1. Fetch completion history in bulk
        val historyMap = mutableMapOf<Long, MutableSet<String>>()
        // A history read failure is swallowed, so items still load, with completedDates holding at
        // most lastCompletedDate.
        try {
            db.rawQuery(
                "SELECT item_id, completed_date FROM checklist_completion_history",
                null
            ).use { hCursor ->
                while (hCursor.moveToNext()) {
                    val itemId = hCursor.getLong(0)
                    val date = hCursor.getString(1)
                    // Null or blank dates are skipped so they never appear as completed days.
                    if (!date.isNullOrBlank()) {
                        historyMap.getOrPut(itemId) { mutableSetOf() }.add(date)
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore; items are still loaded without history
        }

        val cursor = db.rawQuery(
            "SELECT id, title, recurrence_type, days_of_week, interval_days, anchor_date, specific_date, day_of_month, time_of_day, category, notes, last_completed_date, is_active, snoozed_until_date, silenced_until_date FROM checklist_items ORDER BY id ASC",
            null
        )
        cursor.use {
            while (it.moveToNext()) {
                val typeStr = it.getString(2)
                // An unknown or null recurrence name falls back to DAILY rather than failing the
                // whole load.
                val type = try {
                    RecurrenceType.valueOf(typeStr)
                } catch (e: Exception) {
                    RecurrenceType.DAILY
                }

                val itemId = it.getLong(0)
                
                // Reconstruct completed dates set
                val days = mutableSetOf<String>()
                
                // Add all dates from history map
                historyMap[itemId]?.let { dates ->
                    days.addAll(dates)
                }
                
                // Add lastCompletedDate legacy default
                val lastComp = it.getString(11)
                // last_completed_date is merged in too, so a completion missing from history still
                // counts; the set drops the duplicate when both hold it.
                if (!lastComp.isNullOrBlank()) {
                    days.add(lastComp)
                }

                list.add(
                    ChecklistItem(
                        id = itemId,
                        title = it.getString(1),
                        recurrenceType = type,
                        daysOfWeek = it.getString(3),
                        intervalDays = if (it.isNull(4)) null else it.getInt(4),
                        anchorDate = it.getString(5),
                        specificDate = it.getString(6),
                        dayOfMonth = if (it.isNull(7)) null else it.getInt(7),
                        timeOfDay = it.getString(8),
                        category = it.getString(9) ?: "CHORE",
                        notes = it.getString(10) ?: "",
                        lastCompletedDate = it.getString(11),
                        snoozedUntilDate = if (it.columnCount > 13 && !it.isNull(13)) it.getString(13) else null,
                        silencedUntilDate = if (it.columnCount > 14 && !it.isNull(14)) it.getString(14) else null,
                        isActive = it.getInt(12) == 1,
                        completedDates = days
                    )
                )
            }
        }
        return list
    }

    fun insertChecklistItem(item: ChecklistItem): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("title", item.title)
            put("recurrence_type", item.recurrenceType.name)
            put("days_of_week", item.daysOfWeek)
            put("interval_days", item.intervalDays)
            put("anchor_date", item.anchorDate)
            put("specific_date", item.specificDate)
            put("day_of_month", item.dayOfMonth)
            put("time_of_day", item.timeOfDay)
            put("category", item.category)
            put("notes", item.notes)
            put("last_completed_date", item.lastCompletedDate)
            put("snoozed_until_date", item.snoozedUntilDate)
            put("silenced_until_date", item.silencedUntilDate)
            put("is_active", if (item.isActive) 1 else 0)
        }
        val newId = db.insert("checklist_items", null, values)
        // insert returns -1 on failure, so history is written only for a row that really exists.
        if (newId != -1L && !item.lastCompletedDate.isNullOrBlank()) {
            try {
                val cvHistory = android.content.ContentValues().apply {
                    put("item_id", newId)
                    put("completed_date", item.lastCompletedDate)
                    put("created_at", System.currentTimeMillis())
                }
                db.insertWithOnConflict("checklist_completion_history", null, cvHistory, SQLiteDatabase.CONFLICT_IGNORE)
            } catch (e: Exception) {
                // Ignore
            }
        }
        return newId
    }

    fun updateChecklistItem(item: ChecklistItem): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("title", item.title)
            put("recurrence_type", item.recurrenceType.name)
            put("days_of_week", item.daysOfWeek)
            put("interval_days", item.intervalDays)
            put("anchor_date", item.anchorDate)
            put("specific_date", item.specificDate)
            put("day_of_month", item.dayOfMonth)
            put("time_of_day", item.timeOfDay)
            put("category", item.category)
            put("notes", item.notes)
            put("last_completed_date", item.lastCompletedDate)
            put("snoozed_until_date", item.snoozedUntilDate)
            put("silenced_until_date", item.silencedUntilDate)
            put("is_active", if (item.isActive) 1 else 0)
        }
        // The history row is written even when the update matched no item; any resulting insert
        // error is swallowed.
        val res = db.update("checklist_items", values, "id = ?", arrayOf(item.id.toString()))
        
        // If last_completed_date is set, record it in the completion history
        if (!item.lastCompletedDate.isNullOrBlank()) {
            try {
                val cvHistory = android.content.ContentValues().apply {
                    put("item_id", item.id)
                    put("completed_date", item.lastCompletedDate)
                    put("created_at", System.currentTimeMillis())
                }
                db.insertWithOnConflict("checklist_completion_history", null, cvHistory, SQLiteDatabase.CONFLICT_IGNORE)
            } catch (e: Exception) {
                // Ignore
            }
        }
        
        return res
    }

    fun deleteChecklistItem(id: Long): Int {
        val db = writableDatabase
        // Delete associated completion history
        try {
            // History is removed first so no orphan rows remain for the deleted id; a failure here
            // still lets the item itself be deleted.
            db.delete("checklist_completion_history", "item_id = ?", arrayOf(id.toString()))
        } catch (e: Exception) {
            // Ignore
        }
        return db.delete("checklist_items", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Completing records the date in history, sets last_completed_date and always clears
     * silenced_until_date. Passing null undoes a completion. Returns the number of item rows
     * updated, so 0 means no item has this id.
     */
    fun toggleChecklistItemCompletion(id: Long, completedDate: String?, preserveSnoozeDate: String? = null, uncompleteDate: String? = null): Int {
        val currentItem = getChecklistItem(id)
        // A snooze passed by the caller overrides the stored one; it is read before any write so
        // both branches see the pre-toggle value.
        val activeSnooze = preserveSnoozeDate ?: currentItem?.snoozedUntilDate

        val db = writableDatabase
        if (completedDate != null) {
            // Insert into completion_history
            try {
                val cvHistory = android.content.ContentValues().apply {
                    put("item_id", id)
                    put("completed_date", completedDate)
                    put("created_at", System.currentTimeMillis())
                }
                // CONFLICT_IGNORE means completing the same date twice adds no second history row,
                // provided the table has a unique constraint on item and date.
                db.insertWithOnConflict("checklist_completion_history", null, cvHistory, SQLiteDatabase.CONFLICT_IGNORE)
            } catch (e: Exception) {
                android.util.Log.e("LYRA_DB", "Failed to insert completion history", e)
            }

            val values = ContentValues().apply {
                put("last_completed_date", completedDate)
                
                // Clear the snooze if completed after it ends on a day the item is due, else keep it
                if (!activeSnooze.isNullOrBlank()) {
                    // A date that fails to parse as ISO yyyy-MM-dd becomes null, which falls
                    // through to keeping the snooze rather than clearing it.
                    val complDate = try { java.time.LocalDate.parse(completedDate) } catch (e: Exception) { null }
                    val snoozeDate = try { java.time.LocalDate.parse(activeSnooze) } catch (e: Exception) { null }
                    val isDueIgnoringSnooze = if (complDate != null && currentItem != null) currentItem.isDueIgnoringSnooze(complDate) else false

                    // The snooze is cleared only when completion falls strictly after the snooze
                    // date and the item is due that day. For example, snooze 2024-05-03 with
                    // completion 2024-05-04 on a due day clears it, while completion on 2024-05-03
                    // keeps it.
                    if (complDate != null && snoozeDate != null && complDate > snoozeDate && isDueIgnoringSnooze) {
                        putNull("snoozed_until_date")
                    } else {
                        put("snoozed_until_date", activeSnooze)
                    }
                }

                putNull("silenced_until_date")
            }
            return db.update("checklist_items", values, "id = ?", arrayOf(id.toString()))
        } else {
            // Remove the given date, or else the last completed date, from history
            val targetUncomplete = uncompleteDate ?: currentItem?.lastCompletedDate
            if (targetUncomplete != null) {
                try {
                    db.delete("checklist_completion_history",
                        "item_id = ? AND completed_date = ?",
                        arrayOf(id.toString(), targetUncomplete))
                } catch (e: Exception) {
                    android.util.Log.e("LYRA_DB", "Failed to delete completion history", e)
                }
            }

            // Restore last_completed_date from the latest remaining history entry
            var latestDate: String? = null
            try {
                // Dates are compared as text, so the DESC order is chronological only while every
                // stored date uses the same zero-padded format.
                db.rawQuery(
                    "SELECT completed_date FROM checklist_completion_history WHERE item_id = ? ORDER BY completed_date DESC LIMIT 1",
                    arrayOf(id.toString())
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        latestDate = cursor.getString(0)
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }

            val values = ContentValues().apply {
                // With no history left, last_completed_date is cleared rather than kept, so the
                // item reads as never completed.
                if (latestDate != null) {
                    put("last_completed_date", latestDate)
                } else {
                    putNull("last_completed_date")
                }

                // The snooze is rewritten only when one exists; an absent snooze leaves the column
                // untouched.
                if (!activeSnooze.isNullOrBlank()) {
                    put("snoozed_until_date", activeSnooze)
                }
            }
            return db.update("checklist_items", values, "id = ?", arrayOf(id.toString()))
        }
    }

    /**
     * Loads every item plus the full history to find one, so the cost grows with the table size.
     * Returns null when the id is absent.
     */
    fun getChecklistItem(id: Long): ChecklistItem? {
        return getAllChecklistItems().find { it.id == id }
    }
}
