package com.example.lyra.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LyraDatabaseHelper(
    context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Each block has its own try/catch. A failure is logged and the remaining blocks still run, so
     * one bad table does not abort the whole upgrade.
     */
    private fun upgradeToVersion17(db: SQLiteDatabase) {
        // (v17) Insert Friday one-time task: due 2026-09-11 (report)
        try {
            val cursor = db.rawQuery("SELECT id FROM checklist_items WHERE (title LIKE '%IR#26-01170%' OR title LIKE '%Late-to-Close%') AND specific_date = '2026-09-11' LIMIT 1", null)
            // The upgrade may run again on a database that already has this row, so the insert
            // below only happens when the lookup finds no match. This keeps the step idempotent.
            val exists = cursor.use { it.moveToFirst() }
            
            if (!exists) {
                val cv = android.content.ContentValues()
                cv.put("title", "Submit Late-to-Close Report (MS 562, Rm 203-206, IR#26-01170)")
                cv.put("recurrence_type", "SPECIFIC_DATE")
                cv.put("specific_date", "2026-09-11")
                cv.put("category", "OPERATIONAL")
                cv.put("notes", "Late-to-close report for MS 562, Rm 203-206, IR#26-01170 due Friday 2026-09-11.")
                cv.put("is_active", 1)
                cv.put("created_at", System.currentTimeMillis())
                cv.put("updated_at", System.currentTimeMillis())
                db.insert("checklist_items", null, cv)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to heal late-to-close report task in v17 upgrade", e)
        }

        // (v17) Insert Friday field note record
        try {
            val cursor = db.rawQuery("SELECT id FROM field_notes WHERE content LIKE '%IR#26-01170%' OR title LIKE '%IR#26-01170%' LIMIT 1", null)
            val exists = cursor.use { it.moveToFirst() }
            
            if (!exists) {
                val values = android.content.ContentValues()
                values.put("timestamp", "2026-09-10 21:40 EDT")
                values.put("date", "2026-09-10")
                values.put("title", "[OPERATIONAL] Late-to-Close Report - MS 562 Rm 203-206 (IR#26-01170)")
                values.put("content", "I have a report for a late-to-close at work for MS 562, Rm 203-206, IR#26-01170. I have to have it done tomorrow.\n\n[OPERATIONAL INCIDENT DETAILS]:\n• Incident Type: Work Late-to-Close Report\n• Incident Report #: IR#26-01170\n• Facility / Location: MS 562\n• Rooms: Rm 203-206\n• Target Due Date: 2026-09-11\n\n[PROVENANCE]: Direct operator operational dispatch logged to Field Notes.")
                values.put("category", "OPERATIONAL")
                values.put("tags", "OPERATIONAL,WORK,REPORT,IR#26-01170,MS562")
                values.put("is_pinned", 0)
                values.put("created_at", System.currentTimeMillis())
                values.put("updated_at", System.currentTimeMillis())
                db.insert("field_notes", null, values)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to insert late-to-close field note in v17 upgrade", e)
        }

        // (v17) Update chat message actions_json
        try {
            // Only the five newest matching assistant messages are looked at. Older matches are
            // never considered.
            val cursor = db.rawQuery("SELECT id, actions_json FROM ai_chat_messages WHERE sender = 'ASSISTANT' AND (content LIKE '%late-to-close%' OR content LIKE '%report due tomorrow%' OR content LIKE '%actions taken%') ORDER BY id DESC LIMIT 5", null)
            cursor.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val actions = c.getString(1)
                    
                    // Only a message with no actions yet is filled in. A message whose
                    // actions_json already holds entries is left as it is.
                    if (actions.isNullOrBlank() || actions == "[]") {
                        val array = org.json.JSONArray()
                        
                        val todo = org.json.JSONObject()
                        todo.put("type", "CREATE_TODO")
                        todo.put("title", "Submit Late-to-Close Report (MS 562, Rm 203-206, IR#26-01170)")
                        todo.put("date", "2026-09-11")
                        todo.put("category", "OPERATIONAL")
                        todo.put("notes", "Late-to-close report for MS 562, Rm 203-206, IR#26-01170 due Friday 2026-09-11.")
                        array.put(todo)
                        
                        val note = org.json.JSONObject()
                        note.put("type", "RECORD_NOTE")
                        note.put("title", "[OPERATIONAL] Late-to-Close Report - MS 562 Rm 203-206 (IR#26-01170)")
                        note.put("category", "OPERATIONAL")
                        note.put("date", "2026-09-10")
                        array.put(note)
                        
                        val values = android.content.ContentValues()
                        values.put("actions_json", array.toString())
                        db.update("ai_chat_messages", values, "id = ?", arrayOf(id.toString()))
                        // At most one message is rewritten, even when several of the five
                        // candidates qualify. Rows come newest first, so the newest one with no
                        // actions wins.
                        break
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to update chat actions for late-to-close report in v17 upgrade", e)
        }
    }

    /**
     * Each block has its own try/catch, so a failure is logged and the later blocks still run.
     */
    private fun upgradeToVersion16(db: SQLiteDatabase) {
        // (v16) Insert or update the rent record (September 2026 • Week 2 of 4) in rent_payments
        try {
            val cursor = db.rawQuery("SELECT id FROM rent_payments WHERE payment_date = '2026-09-10' LIMIT 1", null)
            val exists = cursor.use { it.moveToFirst() }
            
            val values = android.content.ContentValues()
            // When the row is missing, a full row is inserted. Otherwise only week_number, notes
            // and status are overwritten, and year and month keep their stored values.
            if (!exists) {
                values.put("year", 2026)
                values.put("month", 9)
                values.put("payment_date", "2026-09-10")
                values.put("week_number", 2)
                values.put("status", "PAID")
                values.put("notes", "Paid to dad on BofA app • Confirmation #uhsy6md3r")
                db.insert("rent_payments", null, values)
            } else {
                values.put("week_number", 2)
                values.put("notes", "Paid to dad on BofA app • Confirmation #uhsy6md3r")
                values.put("status", "PAID")
                // The filter matches by payment_date alone, so every row with that date is
                // updated, not just the one found above.
                db.update("rent_payments", values, "payment_date = '2026-09-10'", null)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to heal rent payment in v16 upgrade", e)
        }

        // (v16) Insert Field Note for rent payment with confirmation number
        try {
            val cursor = db.rawQuery("SELECT id FROM field_notes WHERE content LIKE '%uhsy6md3r%' OR title LIKE '%uhsy6md3r%' LIMIT 1", null)
            val exists = cursor.use { it.moveToFirst() }
            
            if (!exists) {
                val values = android.content.ContentValues()
                values.put("timestamp", "2026-09-10 14:15 EDT")
                values.put("date", "2026-09-10")
                values.put("title", "[FINANCIAL] Rent Payment Confirmation #uhsy6md3r")
                values.put("content", "I sent my dad rent for the week on BofA app, confirmation number uhsy6md3r.\n\n[FINANCIAL AUDIT RECORD]:\n• Transaction Type: Weekly Rent Payment ($200.00)\n• Recipient: Dad (Tom Keller)\n• Channel: Bank of America Mobile App\n• Confirmation Number: uhsy6md3r\n• Schedule: September 2026 • Week 2 of 4\n• Payment Date: 2026-09-10\n\n[PROVENANCE]: Direct operator payment receipt logged to Field Notes.")
                values.put("category", "FINANCIAL")
                values.put("tags", "RENT,FINANCIAL,BOFA,CONFIRMATION,RECEIPT")
                values.put("is_pinned", 0)
                values.put("created_at", System.currentTimeMillis())
                values.put("updated_at", System.currentTimeMillis())
                db.insert("field_notes", null, values)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to insert rent payment field note in v16 upgrade", e)
        }

        // (v16) Update ai_chat_messages actions_json for the latest assistant message with a "Pay Rent" action
        try {
            val cursor = db.rawQuery("SELECT id, actions_json FROM ai_chat_messages WHERE sender = 'ASSISTANT' AND (content LIKE '%rent%' OR actions_json LIKE '%Pay Rent%') ORDER BY id DESC LIMIT 5", null)
            cursor.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val actionsJson = c.getString(1)
                    
                    // The RECORD_NOTE check stops a message that was already rewritten by this
                    // step from being rewritten again. Messages with null actions are skipped.
                    if (actionsJson != null && actionsJson.contains("Pay Rent") && !actionsJson.contains("RECORD_NOTE")) {
                        val confirmationNumber = "uhsy6md3r"
                        
                        // The new array replaces the whole actions_json value. Any other actions
                        // on the message are dropped, not merged.
                        val array = org.json.JSONArray()
                        
                        // Complete To-Do
                        val todo = org.json.JSONObject()
                        todo.put("type", "COMPLETE_TODO")
                        todo.put("title", "Pay Rent")
                        todo.put("date", "2026-09-10")
                        todo.put("confirmationNumber", confirmationNumber)
                        array.put(todo)
                        
                        // Record Note
                        val note = org.json.JSONObject()
                        note.put("type", "RECORD_NOTE")
                        note.put("title", "[FINANCIAL] Rent Payment Confirmation #$confirmationNumber")
                        note.put("category", "FINANCIAL")
                        note.put("date", "2026-09-10")
                        array.put(note)
                        
                        val values = android.content.ContentValues()
                        values.put("actions_json", array.toString())
                        db.update("ai_chat_messages", values, "id = ?", arrayOf(id.toString()))
                        // Only the newest qualifying message is changed. Older "Pay Rent" messages
                        // keep their original actions.
                        break
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to update chat actions for rent in v16 upgrade", e)
        }
    }

    /**
     * The steps must run in order. The table is created first so that the migration and backfill
     * below have somewhere to write. If creation fails, the later steps throw and are only logged.
     */
    private fun upgradeToVersion15(db: SQLiteDatabase) {
        // 1. Create checklist completion history table
        try {
            // UNIQUE(item_id, completed_date) allows at most one history row per item per day. The
            // later INSERT OR IGNORE and CONFLICT_IGNORE steps rely on this to skip duplicates
            // instead of failing.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS checklist_completion_history (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    item_id INTEGER NOT NULL,
                    completed_date TEXT NOT NULL,
                    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),
                    UNIQUE(item_id, completed_date),
                    FOREIGN KEY (item_id) REFERENCES checklist_items(id) ON DELETE CASCADE
                )
            """.trimIndent())
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to create checklist_completion_history in v15 upgrade", e)
        }

        // 2. Migrate any existing last_completed_date values to the history table
        try {
            // Blank or whitespace-only dates are skipped, so no history row gets an empty
            // completed_date. Rows already present are ignored, so running this again adds
            // nothing.
            db.execSQL("""
                INSERT OR IGNORE INTO checklist_completion_history (item_id, completed_date)
                SELECT id, last_completed_date FROM checklist_items
                WHERE last_completed_date IS NOT NULL AND TRIM(last_completed_date) != ''
            """.trimIndent())
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to migrate existing last_completed_date in v15 upgrade", e)
        }

        // 3. Backfill completion history for Medicine items on 2026-09-06 to 2026-09-09
        try {
            val medicineIds = mutableListOf<Long>()
            // The '%med%' pattern is a substring match, and SQLite LIKE ignores ASCII case. Any
            // title containing "med" anywhere is picked up, not just medicine items.
            val cursor = db.rawQuery("SELECT id FROM checklist_items WHERE title LIKE '%Medicine%' OR title LIKE '%med%'", null)
            cursor.use { c ->
                while (c.moveToNext()) {
                    medicineIds.add(c.getLong(0))
                }
            }
            
            val dates = listOf("2026-09-06", "2026-09-07", "2026-09-08", "2026-09-09")
            // Each matched item gets one history row for each of the four dates. For example, 3
            // matched items give up to 12 rows, minus any that already exist.
            for (medId in medicineIds) {
                for (d in dates) {
                    val cv = android.content.ContentValues()
                    cv.put("item_id", medId)
                    cv.put("completed_date", d)
                    cv.put("created_at", System.currentTimeMillis())
                    db.insertWithOnConflict("checklist_completion_history", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE)
                }
                // Update last_completed_date table cache
                val updateCv = android.content.ContentValues()
                // The cached last_completed_date is set to the last entry in the dates list, so it
                // agrees with the newest backfilled history row.
                updateCv.put("last_completed_date", "2026-09-09")
                db.update("checklist_items", updateCv, "id = ?", arrayOf(medId.toString()))
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to backfill medicine completion history in v15 upgrade", e)
        }
    }

    /**
     * Both deletes are safe to repeat. Once the rows are gone, running them again removes nothing.
     */
    private fun upgradeToVersion14(db: SQLiteDatabase) {
        // 1. Delete erroneous birthday celebration multi-day event on 2026-09-09
        try {
            // Only multi-day events that start on the given date and whose title contains
            // "Birthday" followed later by "Celebrat" are removed. Events on other dates are left
            // alone.
            db.delete(
                "multi_day_events",
                "title LIKE ? AND start_date = ?",
                arrayOf("%Birthday%Celebrat%", "2026-09-09")
            )
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to purge erroneous birthday events in v14 upgrade", e)
        }

        // 2. Delete erroneous confused Field Notes
        try {
            // The first pattern is checked against content and the second against title. A row is
            // deleted if either one matches. The % inside each pattern lets any apostrophe form of
            // "don't" match.
            db.delete(
                "field_notes",
                "content LIKE ? OR title LIKE ?",
                arrayOf("%don%need a birthday celebration calendar event%", "%Thank you but I don%need%")
            )
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to purge erroneous field notes in v14 upgrade", e)
        }
    }

}
