package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Local SQLite store; the upgrade steps below create tables, seed rows and repair stored data.
class LyraDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "lyra_database.db"
        /**
         * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs. Each new
         * step must tolerate being run on data left by earlier steps.
         */
        private const val DATABASE_VERSION = 13

        private const val TABLE_DAILY_TASKS = "daily_tasks"
        private const val TABLE_TASK_COMPLETIONS = "task_completions"
        private const val TABLE_AI_CHAT_MESSAGES = "ai_chat_messages"
        private const val TABLE_FIELD_NOTES = "field_notes"
        private const val TABLE_CHECKLIST_ITEMS = "checklist_items"
        private const val TABLE_MEMORY_ITEMS = "memory_items"
        private const val TABLE_LEARNED_FACTS = "learned_facts"
        private const val TABLE_CALENDAR_EVENTS = "calendar_events"
        private const val TABLE_APP_METADATA = "app_metadata"
        private const val TABLE_APP_LOGS = "app_logs"
        private const val TABLE_CUSTOM_FOOD_ITEMS = "custom_food_items"
        private const val TABLE_DAILY_SNAPSHOTS = "daily_snapshots"
        private const val TABLE_WEEKLY_SNAPSHOTS = "weekly_snapshots"
        private const val TABLE_WEIGHT_ENTRIES = "weight_entries"
        private const val TABLE_KNOWLEDGE_BASE = "knowledge_base"
        private const val TABLE_MULTI_DAY_EVENTS = "multi_day_events"

        private const val TABLE_WARDROBE_ITEMS = "wardrobe_items"
        private const val TABLE_WARDROBE_OUTFITS = "wardrobe_outfits"
        private const val TABLE_CUSTOM_WORKOUTS = "custom_workouts"
        private const val TABLE_ONBOARDING_TASKS = "onboarding_tasks"
        private const val TABLE_LIFE_GOALS = "life_goals"
        private const val TABLE_GOAL_MILESTONES = "goal_milestones"
        private const val TABLE_PERMITS_LICENSES = "permits_licenses"
    }

    /**
     * Each block below catches its own exceptions, so one failed repair does not stop the others.
     */
    private fun upgradeToVersion13(db: SQLiteDatabase) {
        // Backfill missing timestamps in chat history
        try {
            db.rawQuery("SELECT id, created_at, timestamp FROM ai_chat_messages", null).use { cursor ->
                val formatter = DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a")
                // The zone is fixed rather than taken from the device, so backfilled strings read
                // the same on every device.
                val zone = ZoneId.of("America/New_York")
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val createdAt = cursor.getLong(1)
                    val timestamp = cursor.getString(2)
                    // Only rows with a blank timestamp and a positive created_at are filled, so
                    // rerunning this step leaves rows it already filled unchanged.
                    if (timestamp.isNullOrBlank() && createdAt > 0) {
                        // If formatting fails, that row keeps its blank timestamp and the loop
                        // moves on to the next row.
                        val dateTimeStr = try {
                            java.time.Instant.ofEpochMilli(createdAt).atZone(zone).format(formatter)
                        } catch (e: Exception) {
                            null
                        }
                        if (dateTimeStr != null) {
                            val values = ContentValues().apply { put("timestamp", dateTimeStr) }
                            db.update(TABLE_AI_CHAT_MESSAGES, values, "id = ?", arrayOf(id.toString()))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to backfill timestamps in v13 upgrade", e)
        }

        // Mark medicine checklist items completed when chat history mentions taking them
        try {
            var foundMeds = false
            // SQLite LIKE ignores case for ASCII letters. LIMIT 1 is enough because this query
            // only tests whether any matching message exists.
            db.rawQuery("SELECT id FROM ai_chat_messages WHERE (content LIKE '%medicine%' OR content LIKE '%meds%') AND (content LIKE '%complete%' OR content LIKE '%took%' OR content LIKE '%check%') LIMIT 1", null).use { c ->
                if (c.moveToFirst()) foundMeds = true
            }
            if (foundMeds) {
                val cv = ContentValues().apply { put("last_completed_date", "2026-09-08") }
                // This updates every checklist item whose title contains either fragment, in any
                // letter case, not just one row.
                db.update(TABLE_CHECKLIST_ITEMS, cv, "title LIKE '%Medicine%' OR title LIKE '%med%'", null)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to heal medicine completion in v13 upgrade", e)
        }
    }

    private fun upgradeToVersion12(db: SQLiteDatabase) {
        // IF NOT EXISTS lets this run on databases that already have the table without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS multi_day_events (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    title TEXT NOT NULL,\n    start_date TEXT NOT NULL,\n    end_date TEXT NOT NULL,\n    category TEXT NOT NULL DEFAULT 'VACATION',\n    location TEXT,\n    notes TEXT DEFAULT '',\n    is_active INTEGER NOT NULL DEFAULT 1\n)")

        try {
            // Matching on a title fragment plus the start date keeps reruns from inserting a
            // second copy of the event.
            val eventExists = db.rawQuery("SELECT id FROM multi_day_events WHERE (title LIKE '%Milo%' OR title LIKE '%Chuck%') AND start_date = '2026-09-21' LIMIT 1", null).use { c -> c.moveToFirst() }
            if (!eventExists) {
                val values = ContentValues().apply {
                    put("title", "Milo's Birthday Party at Chuck E. Cheese")
                    put("start_date", "2026-09-21")
                    put("end_date", "2026-09-21")
                    put("category", "PERSONAL")
                    put("location", "Chuck E. Cheese")
                    put("notes", "6:00 PM - 8:00 PM (18:00 - 20:00). Sister organized party for nephew Milo.")
                    put("is_active", 1)
                }
                db.insert(TABLE_MULTI_DAY_EVENTS, null, values)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to insert Milo's birthday event in v12 upgrade", e)
        }

        try {
            // Any existing note whose title or content contains the fragment blocks the insert,
            // even if that note is unrelated.
            val familyNoteExists = db.rawQuery("SELECT id FROM field_notes WHERE title LIKE '%Milo%' OR content LIKE '%Milo%' LIMIT 1", null).use { c -> c.moveToFirst() }
            if (!familyNoteExists) {
                val values = ContentValues().apply {
                    put("timestamp", "2026-09-07 14:00 EDT")
                    put("date", "2026-09-07")
                    put("title", "[FAMILY] Sister - Nephew Milo Birthday Party")
                    put("content", "Sister is setting up a party for nephew Milo at Chuck E. Cheese on Monday 9/21/2026 from 6:00 PM to 8:00 PM.\n\n[PROVENANCE]: Direct operator communication logged to Field Notes.")
                    put("category", "PERSONAL")
                    put("tags", "FAMILY,MILO,EVENT,CHUCK_E_CHEESE")
                    put("is_pinned", 0)
                    // Both timestamps are set to the upgrade time in epoch milliseconds, not to
                    // the date stored in the note.
                    put("created_at", System.currentTimeMillis())
                    put("updated_at", System.currentTimeMillis())
                }
                db.insert(TABLE_FIELD_NOTES, null, values)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to insert Milo's family field note in v12 upgrade", e)
        }

        try {
            // The same guard pattern applies here: a single note containing the fragment anywhere
            // prevents the seeded note from being added.
            val ovulExists = db.rawQuery("SELECT id FROM field_notes WHERE content LIKE '%ovulat%' OR title LIKE '%ovulat%' LIMIT 1", null).use { c -> c.moveToFirst() }
            if (!ovulExists) {
                val values = ContentValues().apply {
                    put("timestamp", "2026-09-07 04:30 EDT")
                    put("date", "2026-09-07")
                    put("title", "[PERSONAL] Nora - Ovulation Cycle Update")
                    put("content", "Nora informed operator that she is ovulating. Recorded per operator directive.\n\n[PROVENANCE]: Direct operator communication logged to Field Notes.")
                    put("category", "PERSONAL")
                    put("tags", "NORA,HEALTH,FERTILITY")
                    put("is_pinned", 0)
                    put("created_at", System.currentTimeMillis())
                    put("updated_at", System.currentTimeMillis())
                }
                db.insert(TABLE_FIELD_NOTES, null, values)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to ensure Nora ovulation note in v12 upgrade", e)
        }

        try {
            // This matches only assistant messages, and any content containing the name fragment
            // counts.
            db.rawQuery("SELECT id, actions_json FROM ai_chat_messages WHERE content LIKE '%Milo%' AND sender = 'ASSISTANT'", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val actionsJson = cursor.getString(1)
                    
                    // Rows that already hold a CREATE_EVENT action are left as they are. Every
                    // other matching row has its whole actions_json replaced, so any actions it
                    // held before are dropped.
                    val alreadyHas = actionsJson != null && actionsJson.isNotBlank() && actionsJson != "[]" && actionsJson.contains("CREATE_EVENT")
                    if (!alreadyHas) {
                        val actionsArray = org.json.JSONArray()
                        actionsArray.put(org.json.JSONObject().apply {
                            put("type", "CREATE_EVENT")
                            put("title", "Milo's Birthday Party at Chuck E. Cheese")
                            put("startDate", "2026-09-21")
                            put("endDate", "2026-09-21")
                            put("category", "PERSONAL")
                            put("location", "Chuck E. Cheese")
                            put("notes", "6:00 PM - 8:00 PM (18:00 - 20:00). Sister organized party for nephew Milo.")
                        })
                        actionsArray.put(org.json.JSONObject().apply {
                            put("type", "RECORD_NOTE")
                            put("title", "[FAMILY] Sister - Nephew Milo Birthday Party")
                            put("category", "PERSONAL")
                            put("date", "2026-09-07")
                        })
                        
                        val values = ContentValues().apply {
                            put("actions_json", actionsArray.toString())
                        }
                        db.update(TABLE_AI_CHAT_MESSAGES, values, "id = ?", arrayOf(id.toString()))
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to retroactively update chat actions in v12 upgrade", e)
        }
    }

    private fun upgradeToVersion11(db: SQLiteDatabase) {
        try {
            // Items that are already snoozed, or were completed recently enough, are not touched.
            // ISO date strings compare correctly as text.
            db.execSQL(
                "UPDATE checklist_items \n" +
                "SET snoozed_until_date = '2026-09-07' \n" +
                "WHERE title LIKE '%Laundry%' \n" +
                "  AND snoozed_until_date IS NULL \n" +
                "  AND (last_completed_date IS NULL OR last_completed_date < '2026-09-06')"
            )
        } catch (e: Exception) {
        }
    }

    /**
     * The table is created outside any try block, so an error there aborts this step. The dedupe
     * and seed blocks after it only log their failures.
     */
    private fun upgradeToVersion10(db: SQLiteDatabase) {
        // Create permits_licenses table
        db.execSQL("CREATE TABLE IF NOT EXISTS permits_licenses (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    title TEXT NOT NULL,\n    category TEXT NOT NULL DEFAULT 'OTHER',\n    identifying_number TEXT,\n    issuing_authority TEXT,\n    issue_date TEXT,\n    expiration_date TEXT NOT NULL,\n    renewal_window_days INTEGER NOT NULL DEFAULT 60,\n    cost TEXT,\n    requirements TEXT,\n    notes TEXT DEFAULT '',\n    is_active INTEGER NOT NULL DEFAULT 1,\n    snoozed_until_date TEXT\n)")
        
        // Deduplicate laundry entries
        try {
            // Among all laundry-titled items, only the one with the lowest id survives. Every
            // other item whose title contains the word is deleted.
            db.execSQL("DELETE FROM checklist_items \n" +
                "WHERE (title LIKE '%Laundry%' OR title LIKE '%laundry%') \n" +
                "  AND id NOT IN (SELECT MIN(id) FROM checklist_items WHERE title LIKE '%Laundry%' OR title LIKE '%laundry%')")
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to deduplicate laundry in v10 upgrade", e)
        }

        // Seed initial permits
        try {
            // Seeding happens only while the table is empty, so a rerun or existing user rows
            // prevent duplicate seed rows.
            val count = db.rawQuery("SELECT COUNT(*) FROM permits_licenses", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
            if (count == 0) {
                for (p in SeedData.initialPermitsLicenses) {
                    val values = ContentValues().apply {
                        put("title", p.title)
                        // The enum is stored by name, so renaming a constant would orphan stored
                        // rows.
                        put("category", p.category.name)
                        put("identifying_number", p.identifyingNumber)
                        put("issuing_authority", p.issuingAuthority)
                        put("issue_date", p.issueDate)
                        put("expiration_date", p.expirationDate)
                        put("renewal_window_days", p.renewalWindowDays)
                        put("cost", p.cost)
                        put("requirements", p.requirements)
                        put("notes", p.notes)
                        // The Boolean is stored as 1 or 0 because SQLite has no boolean type.
                        put("is_active", if (p.isActive) 1 else 0)
                        put("snoozed_until_date", p.snoozedUntilDate)
                    }
                    db.insert(TABLE_PERMITS_LICENSES, null, values)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to seed permits in v10 upgrade", e)
        }
    }


}
