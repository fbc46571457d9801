package com.example.lyra.data.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

class LyraDatabaseHelper : SQLiteOpenHelper() {

    // Snooze item to a specific date (revises anchor date internally for recurring todos)
    fun snoozeTodoItem(id: Long, snoozeUntilDate: String?, shiftSchedule: Boolean): Int {
        val db = writableDatabase
        if (shiftSchedule) {
            if (snoozeUntilDate.isNullOrBlank() == false) {
                val item = getChecklistItem(id)
                if (item != null) {
                    // An unparsable date skips the shift and falls through to the plain update
                    // below, which still stores the raw string.
                    val targetLd = try { LocalDate.parse(snoozeUntilDate) } catch (e: Exception) { null }
                    if (targetLd != null) {
                        val currentAnchor = try {
                            if (item.anchorDate.isNullOrBlank() == false) LocalDate.parse(item.anchorDate) else LocalDate.now()
                        } catch (e: Exception) {
                            LocalDate.now()
                        }
                        // Days from the old anchor to the snooze date, e.g. anchor 2024-03-04 and
                        // target 2024-03-07 give 3, so the schedule moves forward three days. An
                        // unparsable or blank anchor counts from today instead.
                        val daysDiff = ChronoUnit.DAYS.between(currentAnchor, targetLd)
                        val shifted = item.shiftRecurrenceByDays(daysDiff)
                        val values = ContentValues().apply {
                            put("anchor_date", shifted.anchorDate)
                            put("days_of_week", shifted.daysOfWeek)
                            put("day_of_month", shifted.dayOfMonth)
                            put("snoozed_until_date", snoozeUntilDate)
                        }
                        // Returns here so the shifted schedule and snooze land in a single update;
                        // the plain path below is only for unshifted or failed-shift cases.
                        return db.update("checklist_items", values, "id = ?", arrayOf(id.toString()))
                    }
                }
            }
        }
        val values = ContentValues().apply {
            // A null date clears the snooze column rather than leaving the old value.
            if (snoozeUntilDate != null) put("snoozed_until_date", snoozeUntilDate) else putNull("snoozed_until_date")
        }
        return db.update("checklist_items", values, "id = ?", arrayOf(id.toString()))
    }

    fun snoozeTodoItem(id: Long, snoozeUntilDate: LocalDate, shiftSchedule: Boolean = false): Int {
        return snoozeTodoItem(id, snoozeUntilDate.toString(), shiftSchedule)
    }

    // Silence item to a specific date
    fun silenceTodoItem(id: Long, silencedDate: String?): Int {
        val values = ContentValues().apply {
            // A null date clears the silence column.
            if (silencedDate != null) put("silenced_until_date", silencedDate) else putNull("silenced_until_date")
        }
        val db = writableDatabase
        return db.update("checklist_items", values, "id = ?", arrayOf(id.toString()))
    }

    fun silenceTodoItem(id: Long, silencedDate: LocalDate): Int {
        return silenceTodoItem(id, silencedDate.toString())
    }

    // Deduplicate identical checklist items (keeping snoozed/completed ones)
    fun deduplicateChecklistItems(): Int {
        // Inactive rows are never grouped or deleted, so an inactive duplicate of an active item
        // is kept.
        val items = getAllChecklistItems().filter { it.isActive }
        // Titles match after trimming, lowercasing and dropping a leading "do ", so "Do laundry"
        // and " laundry" fall into one group. Recurring items of any pattern share a key per
        // title, while dated items also need the same specific date.
        val grouped = items.groupBy { item ->
            val normalizedTitle = item.title.trim().lowercase(Locale.ROOT).removePrefix("do ").trim()
            if (item.recurrenceType == RecurrenceType.SPECIFIC_DATE) {
                "$normalizedTitle###SPECIFIC###${item.specificDate ?: ""}"
            } else {
                "$normalizedTitle###RECURRING"
            }
        }
        
        var deletedCount = 0
        val db = writableDatabase
        // All deletes run in one transaction; an exception rolls back every delete, and the
        // returned count is not reached.
        db.beginTransaction()
        try {
            grouped.forEach { (_, group) ->
                if (group.size > 1) {
                    // Find highest scoring item (has snooze > has completion > first)
                    val canonical = group.maxByOrNull { item ->
                        var score = 0
                        // Weights 100 and 10 mean a snooze outranks any completion: a snoozed item
                        // scores 100 or 110, a completed-only one 10, so a snoozed row always
                        // survives.
                        if (!item.snoozedUntilDate.isNullOrBlank()) score += 100
                        if (!item.lastCompletedDate.isNullOrBlank()) score += 10
                        score
                    } ?: group.minByOrNull { it.id } ?: group.first()
                    
                    // Delete all other items in this group
                    group.filter { it.id != canonical.id }.forEach { dup ->
                        db.delete("checklist_items", "id = ?", arrayOf(dup.id.toString()))
                        deletedCount++
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return deletedCount
    }

    // =========================================================================
    // SYNC IMPORT (UPSERTS)
    // =========================================================================
    fun upsertPersonFromSync(id: Long?, displayName: String, fullName: String?, relationshipClass: RelationshipClass, notes: String, month: Int, day: Int, year: Int?) {
        // A missing id is checked as 0, so the tombstone check for new people rests on the display
        // name.
        if (isPersonTombstoned(id ?: 0L, displayName)) {
            Log.d("LYRA_DB", "Skipping tombstoned person from sync: $displayName (ID $id)")
            return
        }
        val db = writableDatabase
        db.beginTransaction()
        try {
            val personValues = ContentValues().apply {
                // Without a positive id the row gets a fresh id; with one, CONFLICT_REPLACE
                // deletes and reinserts any row holding that id or another unique key.
                if (id != null && id > 0) put("id", id)
                put("display_name", displayName)
                put("full_name", fullName)
                put("relationship_class", relationshipClass.name)
                put("notes", notes)
            }
            val personId = db.insertWithOnConflict("people", null, personValues, SQLiteDatabase.CONFLICT_REPLACE)
            // When an id is given it is used even if the insert failed and returned -1, so the
            // birthday still attaches to the synced id.
            val targetPid = if (id != null && id > 0) id else personId

            // Replace the person's significant dates with the synced birthday
            db.delete("significant_dates", "person_id = ?", arrayOf(targetPid.toString()))
            val dateValues = ContentValues().apply {
                put("person_id", targetPid)
                put("date_type", "BIRTHDAY")
                put("month", month)
                put("day", day)
                if (year != null) put("year", year) else putNull("year")
                put("description", "Birthday of $displayName")
            }
            db.insert("significant_dates", null, dateValues)

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun upsertEventFromSync(event: MultiDayEvent) {
        val values = ContentValues().apply {
            if (event.id > 0) put("id", event.id)
            put("title", event.title)
            put("start_date", event.startDate)
            put("end_date", event.endDate)
            put("category", event.category.name)
            put("location", event.location)
            put("notes", event.notes)
            put("is_active", if (event.isActive) 1 else 0)
        }
        val db = writableDatabase
        db.insertWithOnConflict("multi_day_events", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun upsertRentPaymentFromSync(payment: RentPayment) {
        val values = ContentValues().apply {
            if (payment.id > 0) put("id", payment.id)
            put("year", payment.year)
            put("month", payment.month)
            put("payment_date", payment.paymentDate)
            put("week_number", payment.weekNumber)
            put("status", payment.status)
            put("notes", payment.notes)
        }
        val db = writableDatabase
        db.insertWithOnConflict("rent_payments", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun insertOrIgnoreBriefing(record: BriefingRecord) {
        val values = ContentValues().apply {
            put("timestamp", record.timestamp)
            put("precedence", record.precedence)
            put("bluf", record.bluf)
            put("full_text", record.fullText)
        }
        val db = writableDatabase
        // IGNORE keeps an existing archived briefing untouched when the insert would violate a
        // constraint; with no constraint hit, a repeat is added as a new row.
        db.insertWithOnConflict("briefings_archive", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun upsertWeatherLocationFromSync(loc: TrackedWeatherLocation) {
        val values = ContentValues().apply {
            if (loc.id > 0) put("id", loc.id)
            put("name", loc.name)
            put("identifier", loc.identifier)
            put("latitude", loc.latitude)
            put("longitude", loc.longitude)
            put("notes", loc.notes)
            put("is_active", if (loc.isActive) 1 else 0)
        }
        val db = writableDatabase
        db.insertWithOnConflict("weather_locations", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun upsertSpecialAttentionFromSync(item: SpecialAttentionItem) {
        val values = ContentValues().apply {
            if (item.id > 0) put("id", item.id)
            put("name", item.name)
            put("scope", item.scope.name)
            put("category", item.category.name)
            put("location_query", item.locationQuery)
            put("start_date", item.startDate)
            put("end_date", item.endDate)
            put("exit_condition", item.exitCondition)
            put("notes", item.notes)
            put("is_active", if (item.isActive) 1 else 0)
        }
        val db = writableDatabase
        db.insertWithOnConflict("special_attention", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun upsertFinancialAssetFromSync(asset: TrackedFinancialAsset) {
        val values = ContentValues().apply {
            if (asset.id > 0) put("id", asset.id)
            put("symbol", asset.symbol)
            put("name", asset.name)
            put("current_price", asset.currentPrice)
            put("change_24h", asset.change24hPercent)
            put("notes", asset.notes)
            put("is_active", if (asset.isActive) 1 else 0)
        }
        val db = writableDatabase
        db.insertWithOnConflict("financial_assets", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun upsertChecklistItemFromSync(item: ChecklistItem) {
        // Fetch existing local row to safely preserve any active snoozes or quieting periods on the device
        var existingSnooze: String? = null
        var existingSilenced: String? = null
        // Only rows with a positive id can already exist locally, so new items skip the lookup.
        if (item.id > 0) {
            try {
                val db = readableDatabase
                db.rawQuery("SELECT snoozed_until_date, silenced_until_date FROM checklist_items WHERE id = ?", arrayOf(item.id.toString())).use { c ->
                    if (c.moveToFirst()) {
                        existingSnooze = if (!c.isNull(0)) c.getString(0) else null
                        existingSilenced = if (!c.isNull(1)) c.getString(1) else null
                    }
                }
            } catch (_: Exception) {}
        }

        // An incoming value wins; a null from sync keeps the device's own snooze, so sync can
        // never clear a local snooze or silence period.
        val effectiveSnooze = item.snoozedUntilDate ?: existingSnooze
        val effectiveSilenced = item.silencedUntilDate ?: existingSilenced

        val values = ContentValues().apply {
            if (item.id > 0) put("id", item.id)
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
            put("snoozed_until_date", effectiveSnooze)
            put("silenced_until_date", effectiveSilenced)
            put("is_active", if (item.isActive) 1 else 0)
        }
        
        val db = writableDatabase
        // REPLACE rewrites the whole row, so any column not set above falls back to its default.
        db.insertWithOnConflict("checklist_items", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
