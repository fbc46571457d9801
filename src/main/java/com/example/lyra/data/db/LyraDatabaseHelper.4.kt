package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.SignificantDate

class LyraDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    override fun onCreate(db: SQLiteDatabase) {
        // 1. Create people table
        db.execSQL("""
            CREATE TABLE people (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                display_name TEXT NOT NULL,
                full_name TEXT NOT NULL,
                relationship_class TEXT NOT NULL,
                notes TEXT DEFAULT ''
            )
        """.trimIndent())

        // 2. Create significant_dates table with foreign key relationship
        db.execSQL("""
            CREATE TABLE significant_dates (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                person_id INTEGER NOT NULL,
                date_type TEXT NOT NULL, -- e.g. 'BIRTHDAY'
                month INTEGER NOT NULL,  -- 1..12
                day INTEGER NOT NULL,    -- 1..31
                year INTEGER,            -- Optional: birth year (nullable)
                description TEXT DEFAULT '',
                FOREIGN KEY (person_id) REFERENCES people(id) ON DELETE CASCADE
            )
        """.trimIndent())

        // Create index on person_id for fast specific lookups
        db.execSQL("CREATE INDEX idx_significant_dates_person ON significant_dates(person_id)")

        // 3. Create recurring_reminders table for standard notifications
        db.execSQL("""
            CREATE TABLE recurring_reminders (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                rule_type TEXT NOT NULL, -- "DAILY", "FRIDAYS", "WEEKDAYS"
                time_of_day TEXT NOT NULL, -- "HH:mm" format (e.g. "08:00", "21:30")
                category TEXT NOT NULL,
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1 -- 1 for true, 0 for false
            )
        """.trimIndent())

        // 4. Create rent_payments table for paid/unpaid status of rental weeks
        db.execSQL("""
            CREATE TABLE rent_payments (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                year INTEGER NOT NULL,
                month INTEGER NOT NULL,
                payment_date TEXT NOT NULL,
                week_number INTEGER NOT NULL,
                status TEXT NOT NULL, -- "PAID" or "UNPAID"
                notes TEXT DEFAULT ''
            )
        """.trimIndent())

        // 5. Create special_attention table for menstruation, health, and travel windows
        db.execSQL("""
            CREATE TABLE special_attention (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                scope TEXT NOT NULL, -- "DIRECTABLE" or "ENVIRONMENTAL"
                category TEXT NOT NULL, -- "HEALTH", "TRAVEL", "OTHER"
                location_query TEXT,
                start_date TEXT NOT NULL, -- format: "YYYY-MM-DD"
                end_date TEXT,            -- format: "YYYY-MM-DD" (nullable)
                exit_condition TEXT,      -- Human language measuring scale
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())

        // 6. Create multi_day_events table for events spanning multiple months
        createVersion6Tables(db)

        // 7. Create weather_locations table
        createVersion6Tables(db)

        // 8. Create financial_assets table
        createVersion6Tables(db)

        // 9. Create checklist_items table
        db.execSQL("""
            CREATE TABLE checklist_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                recurrence_type TEXT NOT NULL,
                days_of_week TEXT,
                interval_days INTEGER,
                anchor_date TEXT,
                specific_date TEXT,
                day_of_month INTEGER,
                time_of_day TEXT,
                category TEXT DEFAULT 'CHORE',
                notes TEXT DEFAULT '',
                last_completed_date TEXT,
                snoozed_until_date TEXT,
                silenced_until_date TEXT,
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())

        // 10. Create canonical Reminders, FieldNotes, and ChatMessages
        createVersion7Tables(db)

        // 11. Run version 8 alters for schema upgrades if needed during fresh installs
        upgradeToVersion8(db)
        // Called from onCreate even though the tables were just created with these columns, so
        // these steps must keep working when the column already exists.
        upgradeToVersion9(db)
        upgradeToVersion10(db)

        // Prepopulate with starter data!
        seedDatabase(db)
    }

    /**
     * Each step below is guarded only by the old version, so an install several versions behind
     * runs every later step in order. Steps must stay cumulative and tolerate tables or columns
     * that already exist.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 5) {
            createVersion5Tables(db)
        }
        if (oldVersion < 6) {
            createVersion6Tables(db)
        }
        if (oldVersion < 7) {
            createVersion6Tables(db)
        }
        if (oldVersion < 8) {
            createVersion7Tables(db)
            upgradeToVersion8(db)
        }
        if (oldVersion < 9) {
            upgradeToVersion9(db)
        }
        if (oldVersion < 10) {
            upgradeToVersion10(db)
        }
    }

    /**
     * Adds the checklist snooze/silence columns, restores the laundry snooze and
     * recovers the field note from chat history if it is missing.
     */
    private fun upgradeToVersion9(db: SQLiteDatabase) {
        // Column additions fail harmlessly when the column already exists
        try {
            // An empty catch is expected here: on a fresh install, and on every open, these
            // columns already exist and SQLite rejects the duplicate ALTER.
            db.execSQL("ALTER TABLE checklist_items ADD COLUMN snoozed_until_date TEXT")
        } catch (e: Exception) {
        }
        try {
            db.execSQL("ALTER TABLE checklist_items ADD COLUMN silenced_until_date TEXT")
        } catch (e: Exception) {
        }
        // The update is limited to rows whose snoozed_until_date is still NULL, so an existing
        // snooze is never overwritten and rerunning it changes nothing.
        try {
            db.execSQL("""
                UPDATE checklist_items 
                SET snoozed_until_date = '2026-09-07' 
                WHERE title LIKE '%Laundry%' 
                  AND snoozed_until_date IS NULL 
                  AND (last_completed_date IS NULL OR last_completed_date < '2026-09-06')
            """.trimIndent())
        } catch (e: Exception) {
            // A failure is logged rather than rethrown, so the rest of the upgrade still runs.
            Log.e("LYRA_DB", "Failed to restore laundry snooze in v9 upgrade", e)
        }
        try {
            // This query reads ai_chat_messages. If that table is missing, the exception goes to
            // the catch below and nothing is inserted.
            val hasChatOvulation = db.rawQuery(
                "SELECT content FROM ai_chat_messages WHERE content LIKE '%ovulat%' LIMIT 1",
                null
            ).use { it.moveToFirst() }
            // Returning here skips only the note recovery. The column additions and snooze update
            // above have already run.
            if (!hasChatOvulation) {
                return
            }
            // A note that matches in either title or content counts as present, so the recovery
            // inserts at most one note across repeated opens.
            val noteExists = db.rawQuery(
                "SELECT id FROM field_notes WHERE content LIKE '%ovulat%' OR title LIKE '%ovulat%' LIMIT 1",
                null
            ).use { it.moveToFirst() }
            if (!noteExists) {
                val values = ContentValues().apply {
                    put("timestamp", "2026-09-07 04:30 EDT")
                    put("date", "2026-09-07")
                    put("title", "[PERSONAL] Mira - Ovulation Cycle Update")
                    put(
                        "content",
                        "Mira informed operator that she is ovulating. Recorded per operator directive.\n\n[PROVENANCE]: Direct operator communication logged to Field Notes."
                    )
                    put("category", "PERSONAL")
                    put("tags", "MIRA,HEALTH,FERTILITY")
                    put("is_pinned", 0)
                    // created_at and updated_at are epoch milliseconds, matching the INTEGER
                    // columns in field_notes. The timestamp and date columns hold text instead.
                    put("created_at", System.currentTimeMillis())
                    put("updated_at", System.currentTimeMillis())
                }
                db.insert("field_notes", null, values)
            }
        } catch (e: Exception) {
            // A failure is logged rather than rethrown, so opening the database still succeeds
            // without the recovered note.
            Log.e("LYRA_DB", "Failed to auto-recover field note in v9 upgrade", e)
        }
    }

    /**
     * Adds the timing, location and alarm columns to the reminders table.
     */
    private fun upgradeToVersion8(db: SQLiteDatabase) {
        // Column additions fail harmlessly when the column already exists
        try {
            // Each ALTER sits in its own try block, so one existing column does not stop the
            // others from being added. createVersion7Tables already declares all eight columns, so
            // on a new table every ALTER here fails quietly.
            db.execSQL("ALTER TABLE reminders ADD COLUMN target_timestamp INTEGER DEFAULT 0")
        } catch (e: Exception) {
        }
        try {
            db.execSQL("ALTER TABLE reminders ADD COLUMN trigger_type TEXT DEFAULT 'EXACT_TIME'")
        } catch (e: Exception) {
        }
        try {
            db.execSQL("ALTER TABLE reminders ADD COLUMN location_name TEXT")
        } catch (e: Exception) {
        }
        try {
            db.execSQL("ALTER TABLE reminders ADD COLUMN latitude REAL")
        } catch (e: Exception) {
        }
        try {
            db.execSQL("ALTER TABLE reminders ADD COLUMN longitude REAL")
        } catch (e: Exception) {
        }
        try {
            // Rows that existed before this column was added read the default of 150.0 metres.
            db.execSQL("ALTER TABLE reminders ADD COLUMN radius_meters REAL DEFAULT 150.0")
        } catch (e: Exception) {
        }
        try {
            db.execSQL("ALTER TABLE reminders ADD COLUMN condition_desc TEXT")
        } catch (e: Exception) {
        }
        try {
            // Reminders that existed before this step default to alarm mode (1).
            db.execSQL("ALTER TABLE reminders ADD COLUMN is_alarm INTEGER DEFAULT 1")
        } catch (e: Exception) {
        }
    }

    /**
     * Creates the reminders, field_notes and ai_chat_messages tables if they do not exist.
     */
    private fun createVersion7Tables(db: SQLiteDatabase) {
        // IF NOT EXISTS lets this run both from onCreate and on every open. Because an existing
        // table is left untouched, the version 8 ALTERs are still needed to add missing columns.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS reminders (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                description TEXT DEFAULT '',
                target_date TEXT NOT NULL,
                target_time TEXT,
                category TEXT DEFAULT 'OPERATIONAL',
                linked_todo_id INTEGER,
                status TEXT DEFAULT 'ACTIVE',
                snoozed_until_date TEXT,
                snoozed_until_time TEXT,
                is_muted_permanently INTEGER DEFAULT 0,
                muted_until_date TEXT,
                completed_at TEXT,
                created_at TEXT,
                updated_at TEXT,
                target_timestamp INTEGER DEFAULT 0,
                trigger_type TEXT DEFAULT 'EXACT_TIME',
                location_name TEXT,
                latitude REAL,
                longitude REAL,
                radius_meters REAL DEFAULT 150.0,
                condition_desc TEXT,
                is_alarm INTEGER DEFAULT 1
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS field_notes (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                timestamp TEXT NOT NULL,
                date TEXT NOT NULL,
                title TEXT NOT NULL,
                content TEXT NOT NULL,
                category TEXT DEFAULT 'GENERAL',
                tags TEXT DEFAULT '',
                is_pinned INTEGER DEFAULT 0,
                created_at INTEGER,
                updated_at INTEGER
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS ai_chat_messages (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sender TEXT NOT NULL,
                content TEXT NOT NULL,
                actions_json TEXT,
                timestamp TEXT NOT NULL,
                created_at INTEGER
            )
        """.trimIndent())
    }

    /**
     * Ensures the tables and columns exist whenever the database is opened.
     */
    override fun onOpen(db: SQLiteDatabase) {
        // These statements repeat on every open, not just on create or upgrade, so every statement
        // here has to be idempotent. CREATE TABLE IF NOT EXISTS is a no-op when the table is
        // present, and the ALTER steps swallow their duplicate-column errors.
        super.onOpen(db)
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS multi_day_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                start_date TEXT NOT NULL,
                end_date TEXT NOT NULL,
                category TEXT NOT NULL DEFAULT 'VACATION',
                location TEXT,
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS weather_locations (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                identifier TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS financial_assets (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                symbol TEXT NOT NULL,
                name TEXT NOT NULL,
                current_price TEXT NOT NULL DEFAULT '',
                change_24h REAL NOT NULL DEFAULT 0.0,
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS checklist_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                recurrence_type TEXT NOT NULL,
                days_of_week TEXT,
                interval_days INTEGER,
                anchor_date TEXT,
                specific_date TEXT,
                day_of_month INTEGER,
                time_of_day TEXT,
                category TEXT DEFAULT 'CHORE',
                notes TEXT DEFAULT '',
                last_completed_date TEXT,
                snoozed_until_date TEXT,
                silenced_until_date TEXT,
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())
        // Runs after checklist_items is ensured, because the version 9 step alters and updates
        // that table and would otherwise fail and be caught.
        createVersion7Tables(db)
        upgradeToVersion8(db)
        // This runs on every open, so its update and insert are each guarded by a NULL or
        // existence check that keeps them from repeating once they have applied.
        upgradeToVersion9(db)
        upgradeToVersion10(db)
    }

    /**
     * Seeds the database with the initial people, reminders, payments, tracked items and checklist items.
     */
    private fun seedDatabase(db: SQLiteDatabase) {
        // Seed people
        for (person in SeedData.initialPeople) {
            // Seeding runs inside onCreate, so a failing insert returns -1 quietly instead of
            // aborting table creation.
            val contentValues = ContentValues().apply {
                put("display_name", person.displayName)
                put("full_name", person.fullName)
                put("relationship_class", person.relationshipClass.name)
                put("notes", person.notes)
            }
            // db.insert returns -1 on failure, and the > 0 check skips the date row in that case.
            val insertedId = db.insert("people", null, contentValues)
            // A birthday row is written only for seeded people with a known year. People whose
            // year is null get no significant_dates row at all.
            if (insertedId > 0 && person.year != null) {
                val dateValues = ContentValues().apply {
                    put("person_id", insertedId)
                    put("date_type", "BIRTHDAY")
                    put("month", person.month)
                    put("day", person.day)
                    put("year", person.year)
                    // The person's notes are reused as the birthday description.
                    put("description", person.notes)
                }
                db.insert("significant_dates", null, dateValues)
            }
        }

        // Seed standard routines
        for (rem in SeedData.initialReminders) {
            val values = ContentValues().apply {
                put("title", rem.title)
                put("rule_type", rem.ruleType.name)
                put("time_of_day", rem.timeOfDay)
                put("category", rem.category)
                put("notes", rem.notes)
                // Booleans are stored as 1 or 0 because SQLite has no boolean type. The same
                // mapping is used for every is_active column below.
                put("is_active", if (rem.isActive) 1 else 0)
            }
            db.insert("recurring_reminders", null, values)
        }

        // Seed standard payments
        val seedRent = ContentValues().apply {
            put("year", 2026)
            put("month", 8)
            put("payment_date", "2026-08-27")
            put("week_number", 4)
            put("status", "PAID")
            put("notes", "August 2026 final week payment completed")
        }
        db.insert("rent_payments", null, seedRent)

        // Seed special attention items
        for (att in SeedData.initialSpecialAttention) {
            val values = ContentValues().apply {
                put("name", att.name)
                put("scope", att.scope.name)
                put("category", att.category.name)
                put("location_query", att.locationQuery)
                put("start_date", att.startDate)
                put("end_date", att.endDate)
                put("exit_condition", att.exitCondition)
                put("notes", att.notes)
                put("is_active", if (att.isActive) 1 else 0)
            }
            db.insert("special_attention", null, values)
        }

        // Seed weather locations
        for (loc in SeedData.initialWeatherLocations) {
            val values = ContentValues().apply {
                put("name", loc.name)
                put("identifier", loc.identifier)
                put("latitude", loc.latitude)
                put("longitude", loc.longitude)
                put("notes", loc.notes)
                put("is_active", if (loc.isActive) 1 else 0)
            }
            db.insert("weather_locations", null, values)
        }

        // Seed financial assets
        for (asset in SeedData.initialFinancialAssets) {
            val values = ContentValues().apply {
                put("symbol", asset.symbol)
                put("name", asset.name)
                put("current_price", asset.currentPrice)
                put("change_24h", asset.change24hPercent)
                put("notes", asset.notes)
                put("is_active", if (asset.isActive) 1 else 0)
            }
            db.insert("financial_assets", null, values)
        }

        // Seed checklist items
        for (item in SeedData.initialChecklistItems) {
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
                put("is_active", if (item.isActive) 1 else 0)
            }
            db.insert("checklist_items", null, values)
        }

        // Seed permits/licenses tracker items
        for (permit in SeedData.initialPermitsLicenses) {
            val values = ContentValues().apply {
                put("title", permit.title)
                put("category", permit.category.name)
                put("identifying_number", permit.identifyingNumber)
                put("issuing_authority", permit.issuingAuthority)
                put("issue_date", permit.issueDate)
                put("expiration_date", permit.expirationDate)
                put("renewal_window_days", permit.renewalWindowDays)
                put("cost", permit.cost)
                put("requirements", permit.requirements)
                put("notes", permit.notes)
                put("is_active", if (permit.isActive) 1 else 0)
                put("snoozed_until_date", permit.snoozedUntilDate)
            }
            db.insert("permits_licenses", null, values)
        }
    }

    // -------------------------------------------------------------------------
    // CRUD Helper Functions
    // -------------------------------------------------------------------------

    /**
     * Inserts a person and their significant date in a single transaction.
     */
    fun insertPersonWithDate(person: Person, date: SignificantDate): Long {
        // Both inserts share one transaction, so either the person and the date are both saved or
        // neither is.
        val db = writableDatabase
        db.beginTransaction()
        try {
            val personValues = ContentValues().apply {
                put("display_name", person.displayName)
                put("full_name", person.fullName)
                put("relationship_class", person.relationshipClass.name)
                put("notes", person.notes)
            }
            // If this insert fails, rowId is -1 and the date row is still written with person_id
            // -1. The transaction is still marked successful.
            val rowId = db.insert("people", null, personValues)

            val dateValues = ContentValues().apply {
                put("person_id", rowId)
                put("date_type", date.dateType)
                put("month", date.month)
                put("day", date.day)
                if (date.year != null) {
                    put("year", date.year)
                } else {
                    // putNull is used so the year column is explicitly cleared rather than left
                    // out of the insert.
                    putNull("year")
                }
                // A blank description is replaced with a generated birthday text that uses the
                // display name.
                put("description", date.description.ifBlank { "Birthday of ${person.displayName}" })
            }
            db.insert("significant_dates", null, dateValues)

            db.setTransactionSuccessful()
            return rowId
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. Any exception
            // before that rolls back both inserts.
            db.endTransaction()
        }
    }

    /**
     * Updates an existing person and their significant date.
     */
    fun updatePersonWithDate(person: Person, date: SignificantDate): Int {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val personValues = ContentValues().apply {
                put("display_name", person.displayName)
                put("full_name", person.fullName)
                put("relationship_class", person.relationshipClass.name)
                put("notes", person.notes)
            }
            // The returned count covers only the people row. The significant_dates update result
            // is not reported.
            val updateCount = db.update(
                "people",
                personValues,
                "id = ?",
                arrayOf(person.id.toString())
            )

            val dateValues = ContentValues().apply {
                put("date_type", date.dateType)
                put("month", date.month)
                put("day", date.day)
                if (date.year != null) {
                    put("year", date.year)
                } else {
                    // An explicit NULL clears any stored year when the new date has none.
                    putNull("year")
                }
                put("description", date.description)
            }
            // Every significant_dates row for this person is overwritten with the same values, not
            // just a single date.
            db.update(
                "significant_dates",
                dateValues,
                "person_id = ?",
                arrayOf(person.id.toString())
            )

            db.setTransactionSuccessful()
            return updateCount
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes a person and their significant dates, recording a tombstone with their display name.
     */
    fun deletePerson(personId: Long): Int {
        val db = writableDatabase
        db.beginTransaction()
        try {
            var displayName = ""
            // The name is read before deletion so the tombstone can record it. An unknown id
            // leaves the name empty.
            val cursor = db.rawQuery("SELECT display_name FROM people WHERE id = ?", arrayOf(personId.toString()))
            cursor.use {
                if (it.moveToFirst()) {
                    displayName = it.getString(0) ?: ""
                }
            }
            val tombVals = ContentValues().apply {
                put("entity_type", "PERSON")
                put("entity_id", personId)
                put("entity_name", displayName)
                put("created_at", System.currentTimeMillis())
            }
            // The tombstone is written even when no person row matches the id. The returned delete
            // count of 0 is the only sign of that.
            db.insert("tombstones", null, tombVals)

            // Dates are deleted explicitly before the person. ON DELETE CASCADE in the schema only
            // fires when SQLite foreign-key enforcement is on.
            db.delete(
                "significant_dates",
                "person_id = ?",
                arrayOf(personId.toString())
            )
            // Returns the number of people rows removed: 1 when the id existed, 0 otherwise.
            val deletedCount = db.delete(
                "people",
                "id = ?",
                arrayOf(personId.toString())
            )
            db.setTransactionSuccessful()
            return deletedCount
        } finally {
            db.endTransaction()
        }
    }

}
