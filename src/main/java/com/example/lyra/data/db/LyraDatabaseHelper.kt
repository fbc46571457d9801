package com.example.lyra.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Opens lyra.db and owns its schema. onCreate builds the latest schema in one pass, and onUpgrade
 * walks older files forward one version step at a time.
 */
class LyraDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "lyra.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so each raise
         * needs a matching "if (oldVersion < N)" step there. Tables added in that version also
         * need a createVersionN call in onCreate so fresh installs get them.
         */
        const val DATABASE_VERSION = 23
        const val TABLE_PEOPLE = "people"
        const val TABLE_SIGNIFICANT_DATES = "significant_dates"
        const val TABLE_RECURRING_REMINDERS = "recurring_reminders"
        const val TABLE_REMINDERS = "reminders"
        const val TABLE_RENT_PAYMENTS = "rent_payments"
        const val TABLE_SPECIAL_ATTENTION = "special_attention"
        const val TABLE_MULTI_DAY_EVENTS = "multi_day_events"
        const val TABLE_BRIEFINGS = "briefings_archive"
        const val TABLE_WEATHER_LOCATIONS = "weather_locations"
        const val TABLE_FINANCIAL_ASSETS = "financial_assets"
        const val TABLE_CHECKLIST_ITEMS = "checklist_items"
        const val TABLE_CHECKLIST_COMPLETION_HISTORY = "checklist_completion_history"
        const val TABLE_FIELD_NOTES = "field_notes"
        const val TABLE_PERMITS_LICENSES = "permits_licenses"
        const val TABLE_AI_CHAT_MESSAGES = "ai_chat_messages"
        const val TABLE_SUBSCRIPTIONS = "subscriptions"
        const val TABLE_DOCUMENT_ATTACHMENTS = "document_attachments"
        const val TABLE_OSINT_DISPATCHES = "osint_dispatches"
        const val TABLE_UPMA_RATES = "upma_rate_records"
        const val TABLE_TOMBSTONES = "tombstones"
    }

    /**
     * This runs only when no database file exists yet, and onUpgrade is not called afterwards. The
     * ON DELETE CASCADE clauses below only take effect when SQLite foreign key enforcement is on
     * for the connection.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Create Tables

        // 1. people table
        db.execSQL("""
            CREATE TABLE $TABLE_PEOPLE (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                display_name TEXT NOT NULL,
                full_name TEXT,
                relationship_class TEXT NOT NULL,
                notes TEXT DEFAULT ''
            )
        """.trimIndent())

        // 2. significant_dates table
        db.execSQL("""
            CREATE TABLE $TABLE_SIGNIFICANT_DATES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                person_id INTEGER,
                date_type TEXT NOT NULL DEFAULT 'BIRTHDAY',
                month INTEGER NOT NULL,
                day INTEGER NOT NULL,
                year INTEGER,
                description TEXT DEFAULT '',
                FOREIGN KEY (person_id) REFERENCES $TABLE_PEOPLE(id) ON DELETE CASCADE
            )
        """.trimIndent())

        // 3. recurring_reminders table
        db.execSQL("""
            CREATE TABLE $TABLE_RECURRING_REMINDERS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                rule_type TEXT NOT NULL,
                time_of_day TEXT,
                category TEXT DEFAULT 'CHORE',
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())

        // 4. rent_payments table
        db.execSQL("""
            CREATE TABLE $TABLE_RENT_PAYMENTS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                year INTEGER NOT NULL,
                month INTEGER NOT NULL,
                payment_date TEXT NOT NULL,
                week_number INTEGER NOT NULL,
                status TEXT NOT NULL DEFAULT 'PAID',
                notes TEXT DEFAULT ''
            )
        """.trimIndent())

        // 5. special_attention table
        db.execSQL("""
            CREATE TABLE $TABLE_SPECIAL_ATTENTION (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                scope TEXT NOT NULL DEFAULT 'BOTH',
                category TEXT NOT NULL DEFAULT 'TOPIC',
                location_query TEXT,
                start_date TEXT,
                end_date TEXT,
                exit_condition TEXT,
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())

        // 6. multi_day_events table
        db.execSQL("""
            CREATE TABLE $TABLE_MULTI_DAY_EVENTS (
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

        // 7. briefings_archive table
        db.execSQL("""
            CREATE TABLE $TABLE_BRIEFINGS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                timestamp TEXT NOT NULL,
                precedence TEXT NOT NULL DEFAULT 'ROUTINE',
                bluf TEXT NOT NULL,
                full_text TEXT NOT NULL
            )
        """.trimIndent())

        // 8. weather_locations table
        db.execSQL("""
            CREATE TABLE $TABLE_WEATHER_LOCATIONS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                identifier TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())

        // 9. financial_assets table
        db.execSQL("""
            CREATE TABLE $TABLE_FINANCIAL_ASSETS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                symbol TEXT NOT NULL,
                name TEXT NOT NULL,
                current_price TEXT NOT NULL DEFAULT '',
                change_24h REAL NOT NULL DEFAULT 0.0,
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())

        // 10. checklist_items table
        db.execSQL("""
            CREATE TABLE $TABLE_CHECKLIST_ITEMS (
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

        // 11. checklist_completion_history table
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_CHECKLIST_COMPLETION_HISTORY (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                item_id INTEGER NOT NULL,
                completed_date TEXT NOT NULL,
                created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),
                UNIQUE(item_id, completed_date),
                FOREIGN KEY (item_id) REFERENCES $TABLE_CHECKLIST_ITEMS(id) ON DELETE CASCADE
            )
        """.trimIndent())

        // 12. permits_licenses table
        db.execSQL("""
            CREATE TABLE $TABLE_PERMITS_LICENSES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                category TEXT NOT NULL DEFAULT 'OTHER',
                identifying_number TEXT,
                issuing_authority TEXT,
                issue_date TEXT,
                expiration_date TEXT NOT NULL,
                renewal_window_days INTEGER NOT NULL DEFAULT 60,
                cost TEXT,
                requirements TEXT,
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1,
                snoozed_until_date TEXT
            )
        """.trimIndent())

        // Fresh installs share these builders with the matching upgrade steps, so a new table is
        // defined in one place. Each builder uses IF NOT EXISTS, so running it again on an
        // existing file does nothing.
        createVersion19Tables(db)
        createVersion20Tables(db)
        createVersion21Tables(db)
        createVersion23Tables(db)

        // Seed initial data
        seedDatabase(db)
    }

    /**
     * The checks are cumulative and run in ascending order. A file at version 5 runs every step
     * from 6 through 23, each one seeing the schema the previous step left behind. New steps go at
     * the end in version order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_MULTI_DAY_EVENTS (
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
        }

        if (oldVersion < 3) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_WEATHER_LOCATIONS (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    name TEXT NOT NULL,
                    identifier TEXT NOT NULL,
                    latitude REAL NOT NULL,
                    longitude REAL NOT NULL,
                    notes TEXT DEFAULT '',
                    is_active INTEGER NOT NULL DEFAULT 1
                )
            """.trimIndent())
        }

        if (oldVersion < 4) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_FINANCIAL_ASSETS (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    symbol TEXT NOT NULL,
                    name TEXT NOT NULL,
                    current_price TEXT NOT NULL DEFAULT '',
                    change_24h REAL NOT NULL DEFAULT 0.0,
                    notes TEXT DEFAULT '',
                    is_active INTEGER NOT NULL DEFAULT 1
                )
            """.trimIndent())
        }

        if (oldVersion < 5) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_CHECKLIST_ITEMS (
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
                    is_active INTEGER NOT NULL DEFAULT 1
                )
            """.trimIndent())
        }

        // SQLite has no ADD COLUMN IF NOT EXISTS. Adding a column that is already there throws,
        // and the catch lets the remaining upgrade steps still run.
        if (oldVersion < 6) {
            try {
                db.execSQL("ALTER TABLE $TABLE_CHECKLIST_ITEMS ADD COLUMN snoozed_until_date TEXT")
            } catch (e: Exception) {
                // Column likely exists
            }
            try {
                db.execSQL("ALTER TABLE $TABLE_CHECKLIST_ITEMS ADD COLUMN silenced_until_date TEXT")
            } catch (e: Exception) {
                // Column likely exists
            }
        }

        if (oldVersion < 7) {
            createVersion7Tables(db)
        }
        // From here on, each version's work lives in its own method, so the step order is just the
        // order of these lines.
        if (oldVersion < 8) upgradeToVersion8(db)
        if (oldVersion < 9) upgradeToVersion9(db)
        if (oldVersion < 10) upgradeToVersion10(db)
        if (oldVersion < 11) upgradeToVersion11(db)
        if (oldVersion < 12) upgradeToVersion12(db)
        if (oldVersion < 13) upgradeToVersion13(db)
        if (oldVersion < 14) upgradeToVersion14(db)
        if (oldVersion < 15) upgradeToVersion15(db)
        if (oldVersion < 16) upgradeToVersion16(db)
        if (oldVersion < 17) upgradeToVersion17(db)
        if (oldVersion < 18) upgradeToVersion18(db)
        if (oldVersion < 19) upgradeToVersion19(db)
        if (oldVersion < 20) upgradeToVersion20(db)
        if (oldVersion < 21) upgradeToVersion21(db)
        if (oldVersion < 22) upgradeToVersion22(db)
        if (oldVersion < 23) upgradeToVersion23(db)
    }

    /**
     * This schema already includes the platinum, copper and nickel columns. A file that gets this
     * table through this method never needs the version 22 ALTERs.
     */
    private fun createVersion21Tables(db: SQLiteDatabase) {
        // UPMA Rate storage table
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_UPMA_RATES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                rate_date TEXT NOT NULL UNIQUE,
                day_of_rate TEXT NOT NULL,
                previous_day_of_rate TEXT DEFAULT '',
                gold_spot REAL NOT NULL,
                silver_spot REAL NOT NULL,
                gold_dollar_rate REAL NOT NULL,
                gold_ounce_rate REAL NOT NULL,
                silver_dollar_rate REAL NOT NULL,
                goldback_rate REAL NOT NULL,
                goldback_official_price REAL NOT NULL,
                gold_buy_back REAL NOT NULL DEFAULT 0.0,
                silver_buy_back REAL NOT NULL DEFAULT 0.0,
                goldback_buy_back REAL NOT NULL DEFAULT 0.0,
                platinum_spot REAL DEFAULT 0.0,
                copper_spot REAL DEFAULT 0.0,
                nickel_spot REAL DEFAULT 0.0,
                gold_rate_change TEXT NOT NULL DEFAULT '0.0%',
                silver_rate_change TEXT NOT NULL DEFAULT '0.0%',
                goldback_rate_change TEXT NOT NULL DEFAULT '0.0%',
                fetched_at_timestamp INTEGER NOT NULL,
                fetched_at_formatted TEXT NOT NULL
            )
        """.trimIndent())
        
        // Most recent rates come first in this index. rate_date is also UNIQUE, so each rate_date
        // value has at most one row.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_upma_rate_date ON ${TABLE_UPMA_RATES} (rate_date DESC)")
    }

    private fun upgradeToVersion21(db: SQLiteDatabase) {
        createVersion21Tables(db)
    }

    /**
     * Each ALTER sits in its own try so one existing column doesn't skip the others. For example,
     * an upgrade from 20 creates the table with all three columns in step 21, then all three
     * ALTERs here throw and are ignored.
     */
    private fun upgradeToVersion22(db: SQLiteDatabase) {
        try {
            db.execSQL("ALTER TABLE $TABLE_UPMA_RATES ADD COLUMN platinum_spot REAL DEFAULT 0.0")
        } catch (e: Exception) {}
        try {
            db.execSQL("ALTER TABLE $TABLE_UPMA_RATES ADD COLUMN copper_spot REAL DEFAULT 0.0")
        } catch (e: Exception) {}
        try {
            db.execSQL("ALTER TABLE $TABLE_UPMA_RATES ADD COLUMN nickel_spot REAL DEFAULT 0.0")
        } catch (e: Exception) {}
    }

    /**
     * created_at uses seconds since the epoch times 1000, so it is epoch milliseconds at
     * whole-second precision; 5 seconds is stored as 5000.
     */
    private fun createVersion23Tables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_TOMBSTONES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                entity_type TEXT NOT NULL,
                entity_id INTEGER NOT NULL,
                entity_name TEXT,
                created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000)
            )
        """.trimIndent())
        // This index serves lookups by entity type plus id.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tombstones_type_id ON $TABLE_TOMBSTONES (entity_type, entity_id)")
        // This index serves lookups by entity type plus display name, for when only a name is
        // known.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tombstones_type_name ON $TABLE_TOMBSTONES (entity_type, entity_name)")
    }

    /**
     * The tombstones table is created before the purge below, which inserts into it.
     */
    private fun upgradeToVersion23(db: SQLiteDatabase) {
        createVersion23Tables(db)

        // 1. Update birth years for specific people
        try {
            // Matching is a case-insensitive substring match on display_name. It sets year on
            // every significant date of every person whose name contains the text, not just one
            // date type.
            db.execSQL("""
                UPDATE $TABLE_SIGNIFICANT_DATES 
                SET year = 2021 
                WHERE person_id IN (SELECT id FROM $TABLE_PEOPLE WHERE LOWER(display_name) LIKE '%robin%')
            """.trimIndent())
        } catch (e: Exception) {
            // A failure here is logged and swallowed, so the remaining updates and the purge still
            // run.
            android.util.Log.e("LYRA_DB", "Failed to update Robin's birthday in v23", e)
        }

        try {
            db.execSQL("""
                UPDATE $TABLE_SIGNIFICANT_DATES 
                SET year = 2017 
                WHERE person_id IN (SELECT id FROM $TABLE_PEOPLE WHERE LOWER(display_name) LIKE '%milo%')
            """.trimIndent())
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to update Milo's birthday in v23", e)
        }

        try {
            db.execSQL("""
                UPDATE $TABLE_SIGNIFICANT_DATES 
                SET year = 2020 
                WHERE person_id IN (SELECT id FROM $TABLE_PEOPLE WHERE LOWER(display_name) LIKE '%felix%')
            """.trimIndent())
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to update Felix's birthday in v23", e)
        }

        // 2. Tombstone and permanently delete specific people
        try {
            // Tombstone them
            db.execSQL("""
                INSERT INTO $TABLE_TOMBSTONES (entity_type, entity_id, entity_name, created_at)
                SELECT 'PERSON', id, display_name, (strftime('%s', 'now') * 1000)
                FROM $TABLE_PEOPLE 
                WHERE LOWER(display_name) LIKE '%pepper%' 
                   OR LOWER(display_name) LIKE '%nora vance%' 
                   OR LOWER(display_name) LIKE '%lenora%'
            """.trimIndent())

            // Delete their significant dates
            db.execSQL("""
                DELETE FROM $TABLE_SIGNIFICANT_DATES 
                WHERE person_id IN (
                    SELECT id FROM $TABLE_PEOPLE 
                    WHERE LOWER(display_name) LIKE '%pepper%' 
                       OR LOWER(display_name) LIKE '%nora vance%' 
                       OR LOWER(display_name) LIKE '%lenora%'
                )
            """.trimIndent())

            // Delete the people
            db.execSQL("""
                DELETE FROM $TABLE_PEOPLE 
                WHERE LOWER(display_name) LIKE '%pepper%' 
                   OR LOWER(display_name) LIKE '%nora vance%' 
                   OR LOWER(display_name) LIKE '%lenora%'
            """.trimIndent())
        } catch (e: Exception) {
            // All three statements share one try, so an exception stops the statements after it.
            // Rows already tombstoned or deleted stay that way.
            android.util.Log.e("LYRA_DB", "Failed to tombstone and purge deleted people in v23", e)
        }
    }

    /**
     * dispatch_id is UNIQUE, so a second insert with the same dispatch_id fails unless a conflict
     * clause is used.
     */
    private fun createVersion20Tables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_OSINT_DISPATCHES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                source TEXT NOT NULL,
                dispatch_id TEXT NOT NULL UNIQUE,
                title TEXT NOT NULL,
                published_at TEXT NOT NULL,
                precedence TEXT NOT NULL DEFAULT 'ROUTINE',
                bluf TEXT DEFAULT '',
                full_text TEXT NOT NULL,
                source_url TEXT,
                tags TEXT DEFAULT '',
                is_read INTEGER NOT NULL DEFAULT 0,
                is_starred INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000)
            )
        """.trimIndent())
        
        // These indexes back ordering by publish time and filtering by source and by precedence.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_osint_pub ON $TABLE_OSINT_DISPATCHES (published_at DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_osint_source ON $TABLE_OSINT_DISPATCHES (source)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_osint_prec ON $TABLE_OSINT_DISPATCHES (precedence)")
    }

    private fun upgradeToVersion20(db: SQLiteDatabase) {
        createVersion20Tables(db)
    }

    /**
     * Attachments point at other tables through entity_type and entity_id, with no foreign key.
     * Deleting the owning row leaves its attachment rows in place.
     */
    private fun createVersion19Tables(db: SQLiteDatabase) {
        // 1. Subscriptions table
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_SUBSCRIPTIONS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                vendor TEXT,
                category TEXT NOT NULL DEFAULT 'DIGITAL_SERVICES',
                cost REAL NOT NULL DEFAULT 0.0,
                currency TEXT NOT NULL DEFAULT 'USD',
                billing_cycle TEXT NOT NULL DEFAULT 'MONTHLY',
                first_billing_date TEXT,
                next_billing_date TEXT NOT NULL,
                payment_method TEXT,
                auto_renew INTEGER NOT NULL DEFAULT 1,
                reminder_days_before INTEGER NOT NULL DEFAULT 3,
                cancellation_url_or_info TEXT,
                notes TEXT DEFAULT '',
                is_active INTEGER NOT NULL DEFAULT 1,
                snoozed_until_date TEXT
            )
        """.trimIndent())

        // 2. Document Attachments table
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_DOCUMENT_ATTACHMENTS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                entity_type TEXT NOT NULL,
                entity_id INTEGER NOT NULL,
                file_name TEXT NOT NULL,
                file_path TEXT NOT NULL,
                mime_type TEXT NOT NULL,
                file_size INTEGER NOT NULL DEFAULT 0,
                label TEXT,
                created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000)
            )
        """.trimIndent())
        
        // This index covers the per-entity lookup of attachments.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_doc_entity ON $TABLE_DOCUMENT_ATTACHMENTS (entity_type, entity_id)")
    }

    private fun upgradeToVersion19(db: SQLiteDatabase) {
        createVersion19Tables(db)
    }

    private fun upgradeToVersion18(db: SQLiteDatabase) {
        try {
            // Keeps the lowest id of each (person_id, date_type, month, day) group and deletes the
            // rest. GROUP BY treats NULL person_id values as one group, so dates with no person
            // are deduplicated together.
            db.execSQL("""
                DELETE FROM $TABLE_SIGNIFICANT_DATES 
                WHERE id NOT IN (
                    SELECT MIN(id) 
                    FROM $TABLE_SIGNIFICANT_DATES 
                    GROUP BY person_id, date_type, month, day
                )
            """.trimIndent())
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to deduplicate significant_dates in v18", e)
        }

        try {
            // 1. Re-link significant dates from duplicated person records to the minimum ID person record
            db.execSQL("""
                UPDATE $TABLE_SIGNIFICANT_DATES
                SET person_id = (
                    SELECT MIN(p2.id)
                    FROM $TABLE_PEOPLE p2
                    JOIN $TABLE_PEOPLE p1 ON LOWER(TRIM(p1.display_name)) = LOWER(TRIM(p2.display_name))
                    WHERE p1.id = $TABLE_SIGNIFICANT_DATES.person_id
                )
                WHERE person_id IN (
                    SELECT id FROM $TABLE_PEOPLE 
                    WHERE id NOT IN (
                        SELECT MIN(id) FROM $TABLE_PEOPLE GROUP BY LOWER(TRIM(display_name))
                    )
                )
            """.trimIndent())

            // 2. Delete duplicates from significant_dates table
            db.execSQL("""
                DELETE FROM $TABLE_SIGNIFICANT_DATES 
                WHERE id NOT IN (
                    SELECT MIN(id) 
                    FROM $TABLE_SIGNIFICANT_DATES 
                    GROUP BY person_id, date_type, month, day
                )
            """.trimIndent())

            // 3. Delete the duplicated people entries
            db.execSQL("""
                DELETE FROM $TABLE_PEOPLE 
                WHERE id NOT IN (
                    SELECT MIN(id) 
                    FROM $TABLE_PEOPLE 
                    GROUP BY LOWER(TRIM(display_name))
                )
            """.trimIndent())
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to deduplicate people in v18", e)
        }
    }

}
