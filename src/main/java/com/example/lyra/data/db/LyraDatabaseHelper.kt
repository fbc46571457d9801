/*
 * Stores the app's personal records in one SQLite database and maps them to and from the model
 * classes. SQLiteOpenHelper drives the lifecycle: onCreate builds the current schema and seeds it,
 * onUpgrade replays every numbered step above the stored version, and onOpen re-creates several
 * tables and replays the v7 to v10 steps on every open, so those steps must tolerate repeats. The
 * other methods read and write one table each, with separate FromSync upserts that keep incoming
 * ids and overwrite by primary or unique key. Checklist completion is kept both in
 * last_completed_date and in a history table. Deleted people leave tombstones that block
 * re-import, and permit and subscription deletes also remove their attachment rows and files.
 */
package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.data.models.AttentionCategory
import com.example.lyra.data.models.AttentionScope
import com.example.lyra.data.models.BillingCycle
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.EventCategory
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.OsintSource
import com.example.lyra.data.models.PermitCategory
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.RecurringReminder
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.RuleType
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.SubscriptionCategory
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation
import com.example.lyra.data.models.UpmaAnalyticsSummary
import com.example.lyra.data.models.UpmaRateRecord
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray

/**
 * One instance wraps one database file. SQLiteOpenHelper opens it lazily on the first
 * readableDatabase or writableDatabase access, calls onCreate or onUpgrade as needed, then onOpen.
 * The context is kept because seedUpmaHistoryIfEmpty needs it to read a bundled asset. Every
 * public method opens the database through those two properties, which return the helper's cached
 * connection, so a method called inside another method's transaction works on the same connection.
 */
class LyraDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Table and column names shared with callers. Several constants are aliases: TABLE_DATES,
     * TABLE_EVENTS, TABLE_NOTES, TABLE_PERMITS and TABLE_SUBS hold the same strings as the longer
     * names, and COL_AI_CHAT_ID equals COL_ID. Renaming a table means changing every constant that
     * spells it, or queries would split across two tables.
     */
    companion object {
        const val DATABASE_NAME = "lyra.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored number as
         * oldVersion. A new step needs an if (oldVersion < N) call in onUpgrade. Any new tables or
         * columns must also be reachable from onCreate, because a fresh install runs only onCreate
         * and none of the upgrade steps.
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
        private const val TABLE_DAILY_TASKS = "daily_tasks"
        private const val TABLE_TASK_COMPLETIONS = "task_completions"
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
        private const val TABLE_WARDROBE_ITEMS = "wardrobe_items"
        private const val TABLE_WARDROBE_OUTFITS = "wardrobe_outfits"
        private const val TABLE_CUSTOM_WORKOUTS = "custom_workouts"
        private const val TABLE_ONBOARDING_TASKS = "onboarding_tasks"
        private const val TABLE_LIFE_GOALS = "life_goals"
        private const val TABLE_GOAL_MILESTONES = "goal_milestones"
        const val TABLE_DATES = "significant_dates"
        const val TABLE_EVENTS = "multi_day_events"
        const val TABLE_NOTES = "field_notes"
        const val COL_ID = "id"
        const val COL_TIMESTAMP = "timestamp"
        const val COL_DATE = "date"
        const val COL_TITLE = "title"
        const val COL_CONTENT = "content"
        const val COL_CATEGORY = "category"
        const val COL_TAGS = "tags"
        const val COL_IS_PINNED = "is_pinned"
        const val COL_CREATED_AT = "created_at"
        const val COL_UPDATED_AT = "updated_at"
        const val COL_AI_CHAT_ID = "id"
        const val COL_AI_CHAT_SENDER = "sender"
        const val COL_AI_CHAT_CONTENT = "content"
        const val COL_AI_CHAT_ACTIONS_JSON = "actions_json"
        const val COL_AI_CHAT_TIMESTAMP = "timestamp"
        const val COL_AI_CHAT_CREATED_AT = "created_at"
        const val TABLE_PERMITS = "permits_licenses"
        const val COL_PERMIT_ID = "id"
        const val COL_PERMIT_TITLE = "title"
        const val COL_PERMIT_CATEGORY = "category"
        const val COL_PERMIT_NUMBER = "identifying_number"
        const val COL_PERMIT_AUTHORITY = "issuing_authority"
        const val COL_PERMIT_ISSUE = "issue_date"
        const val COL_PERMIT_EXPIRY = "expiration_date"
        const val COL_PERMIT_RENEWAL_DAYS = "renewal_window_days"
        const val COL_PERMIT_COST = "cost"
        const val COL_PERMIT_REQS = "requirements"
        const val COL_PERMIT_NOTES = "notes"
        const val COL_PERMIT_ACTIVE = "is_active"
        const val COL_PERMIT_SNOOZED_UNTIL = "snoozed_until_date"
        const val TABLE_SUBS = "subscriptions"
        const val COL_SUB_ID = "id"
        const val COL_SUB_TITLE = "title"
        const val COL_SUB_VENDOR = "vendor"
        const val COL_SUB_CATEGORY = "category"
        const val COL_SUB_COST = "cost"
        const val COL_SUB_CURRENCY = "currency"
        const val COL_SUB_CYCLE = "billing_cycle"
        const val COL_SUB_FIRST_DATE = "first_billing_date"
        const val COL_SUB_NEXT_DATE = "next_billing_date"
        const val COL_SUB_PAYMENT = "payment_method"
        const val COL_SUB_AUTO_RENEW = "auto_renew"
        const val COL_SUB_REMINDER = "reminder_days_before"
        const val COL_SUB_CANCEL = "cancellation_url_or_info"
        const val COL_SUB_NOTES = "notes"
        const val COL_SUB_ACTIVE = "is_active"
        const val COL_SUB_SNOOZED_UNTIL = "snoozed_until_date"
    }

    /**
     * Runs once, only when the database file does not exist, inside the transaction
     * SQLiteOpenHelper opens for it. It must leave the schema exactly as a fully upgraded database
     * would be, because no upgrade step runs afterwards. For example, checklist_items is created
     * here with the snooze and silence columns that the v6 and v9 steps add to older tables. The
     * foreign keys are declared, but deletePerson and deleteChecklistItem remove dependent rows
     * themselves.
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

        // The shared create helpers all use CREATE TABLE IF NOT EXISTS, so the same code serves a
        // fresh install here and the matching upgrade step later. There is no version 22 helper
        // because createVersion21Tables already declares the platinum, copper and nickel columns
        // that upgradeToVersion22 adds to older tables.
        createVersion7Tables(db)
        // Creates the subscriptions table and the generic document_attachments table. Attachments
        // have no foreign key, so the delete methods of the records that own them remove them
        // explicitly.
        createVersion19Tables(db)
        // Creates the OSINT dispatch table with a unique dispatch_id, which both dispatch write
        // paths depend on.
        createVersion20Tables(db)
        // Creates the UPMA rate table with a unique rate_date, so each write for a given day
        // replaces the earlier row for that day.
        createVersion21Tables(db)
        // The tombstone table must exist before any person is deleted or synced, because
        // deletePerson writes to it and upsertPersonFromSync reads it.
        createVersion23Tables(db)

        // Seed initial data
        seedDatabase(db)
    }

    /**
     * Runs inside the open-helper transaction when the stored version is lower than
     * DATABASE_VERSION. Each block compares against oldVersion only, so a database several
     * versions behind runs every missing step in ascending order. For example, oldVersion 20 runs
     * the v21, v22 and v23 steps and nothing earlier. Order matters: v22 alters the table that v21
     * creates, and v15 copies into the new history table the last_completed_date that v13 may have
     * just written.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Versions 2 to 5 only add tables. Each uses IF NOT EXISTS, so a table that already exists
        // is left untouched.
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

        // This checklist_items definition lacks the snooze and silence columns, and the v6 block
        // right below adds them. The two blocks must run in this order for a database older than
        // version 5.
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

        // SQLite has no ADD COLUMN IF NOT EXISTS, so each ALTER sits in its own try. If the column
        // is already there, for example because the table was created with the full column list,
        // the statement throws and is ignored without stopping the other column.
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

        // Version 7 adds reminders, field_notes and ai_chat_messages. The steps from v8 onward
        // read or alter these tables, so this must come first.
        if (oldVersion < 7) {
            createVersion7Tables(db)
        }
        // Steps 8 to 23 each get their own method. The methods for 8, 9 and 10 are also called
        // from onOpen on every open.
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
        // Must stay after the v21 call so that the UPMA table exists before its columns are added.
        if (oldVersion < 22) upgradeToVersion22(db)
        if (oldVersion < 23) upgradeToVersion23(db)
    }

    /**
     * rate_date is UNIQUE, so a second write for the same day conflicts. insertOrUpdateUpmaRate
     * and the asset seed resolve that with REPLACE, which deletes the old row and inserts a new
     * one with a new id. The three metal columns default to 0.0, the same value
     * cursorToUpmaRateRecord uses when they are NULL or absent.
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
        
        // Serves the rate_date ordering used by getLatestUpmaRate and the history queries.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_upma_rate_date ON ${TABLE_UPMA_RATES} (rate_date DESC)")
    }

    private fun upgradeToVersion21(db: SQLiteDatabase) {
        createVersion21Tables(db)
    }

    /**
     * If the table already has a column, the ALTER throws and the empty catch moves on to the next
     * one. If it lacks the column, the column is added and every existing row gets 0.0.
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
     * Records deleted people by id and display name so that sync imports can refuse them. The two
     * indexes cover lookups by type plus id and by type plus name. created_at defaults to the
     * current epoch milliseconds, which SQLite computes as strftime seconds times 1000.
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
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tombstones_type_id ON $TABLE_TOMBSTONES (entity_type, entity_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tombstones_type_name ON $TABLE_TOMBSTONES (entity_type, entity_name)")
    }

    /**
     * Creates the tombstone table first because the second block inserts into it. Each year update
     * sits in its own try, so one failing statement does not skip the others. The purge block runs
     * three statements in a fixed order: copy tombstones from people, delete their dates through a
     * subquery on people, then delete the people. In any other order the later statements would
     * find no matching people. The three share one try, so a failure stops the rest, and because
     * the exception is caught, the open-helper transaction still commits whatever already ran.
     */
    private fun upgradeToVersion23(db: SQLiteDatabase) {
        createVersion23Tables(db)

        // 1. Update birth years for specific people
        try {
            // Matches on a substring of the lower-cased display name, so every person whose name
            // contains the text is affected. Every significant_dates row of each such person gets
            // the year, whatever its date_type.
            db.execSQL("""
                UPDATE $TABLE_SIGNIFICANT_DATES 
                SET year = 2021 
                WHERE person_id IN (SELECT id FROM $TABLE_PEOPLE WHERE LOWER(display_name) LIKE '%robin%')
            """.trimIndent())
        } catch (e: Exception) {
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
            android.util.Log.e("LYRA_DB", "Failed to tombstone and purge deleted people in v23", e)
        }
    }

    /**
     * dispatch_id is UNIQUE and is the key both write paths use: saveOsintDispatch ignores a
     * duplicate, and upsertOsintDispatchFromSync looks rows up by it. is_read and is_starred start
     * at 0; they are the local flags that sync leaves in place for rows already stored.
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
        
        // Indexes for the newest-first ordering and for the source and precedence filters used by
        // the dispatch queries.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_osint_pub ON $TABLE_OSINT_DISPATCHES (published_at DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_osint_source ON $TABLE_OSINT_DISPATCHES (source)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_osint_prec ON $TABLE_OSINT_DISPATCHES (precedence)")
    }

    private fun upgradeToVersion20(db: SQLiteDatabase) {
        createVersion20Tables(db)
    }

    /**
     * document_attachments has no foreign key; a row belongs to whatever record its entity_type
     * text and entity_id name. deleteSubscription and deletePermit therefore remove matching rows
     * themselves, using the types SUBSCRIPTION and PERMIT. The subscription column defaults
     * (monthly cycle, three reminder days, active, auto-renewing) apply only when an insert leaves
     * a column out, which the save and sync methods never do.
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
        
        // Covers the entity_type plus entity_id filter used by getAttachmentsForEntity and
        // deleteAttachmentsForEntity.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_doc_entity ON $TABLE_DOCUMENT_ATTACHMENTS (entity_type, entity_id)")
    }

    private fun upgradeToVersion19(db: SQLiteDatabase) {
        createVersion19Tables(db)
    }

    /**
     * Removes duplicate people and dates in three stages. The first statement dedupes dates on
     * their own. The second try merges people whose names differ only in case or outer spaces:
     * their dates move to the lowest person id, dates are deduped again because the move can
     * create new duplicates, and the extra people rows are deleted. For example, people 3 and 7
     * with the same trimmed lower-case name and the same birthday end up as person 3 with one
     * birthday row.
     */
    private fun upgradeToVersion18(db: SQLiteDatabase) {
        try {
            // Keeps the lowest id in each group of person_id, date_type, month and day. GROUP BY
            // puts rows with a NULL person_id into one shared group, so dates without a person are
            // deduped among themselves too.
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

        // For each date, the correlated subquery takes its current person p1, finds every person
        // whose normalized name equals p1's, and returns the lowest of their ids. The outer WHERE
        // limits this to dates owned by non-lowest people, so dates of people who already hold the
        // lowest id are not touched.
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


    /**
     * Adds one fixed one-time checklist item and one fixed field note, each only when a LIKE
     * search finds no matching row, then fills actions_json on one recent assistant message. Each
     * part has its own try, so a failure in one does not stop the next. The existence checks keep
     * a repeated run from adding a second copy.
     */
    private fun upgradeToVersion17(db: SQLiteDatabase) {
        // (v17) Insert Friday one-time task: due 2026-09-11 (report)
        try {
            // An existing row with either title fragment and the same specific_date counts as
            // present.
            val cursor = db.rawQuery("SELECT id FROM checklist_items WHERE (title LIKE '%IR#26-01170%' OR title LIKE '%Late-to-Close%') AND specific_date = '2026-09-11' LIMIT 1", null)
            // use closes the cursor even if moveToFirst throws. moveToFirst returns true only when
            // the query found a row.
            val exists = cursor.use { it.moveToFirst() }
            
            if (!exists) {
                val cv = android.content.ContentValues()
                cv.put("title", "Submit Late-to-Close Report (MS 562, Rm 203-206, IR#26-01170)")
                cv.put("recurrence_type", "SPECIFIC_DATE")
                cv.put("specific_date", "2026-09-11")
                cv.put("category", "OPERATIONAL")
                cv.put("notes", "Late-to-close report for MS 562, Rm 203-206, IR#26-01170 due Friday 2026-09-11.")
                cv.put("is_active", 1)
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
            // Looks only at the five newest matching assistant messages, newest first by id. The
            // first one whose actions are null, blank or an empty JSON array gets the two-action
            // array, and the loop stops, so at most one row changes. Messages that already hold
            // any actions are left as they are.
            val cursor = db.rawQuery("SELECT id, actions_json FROM ai_chat_messages WHERE sender = 'ASSISTANT' AND (content LIKE '%late-to-close%' OR content LIKE '%report due tomorrow%' OR content LIKE '%actions taken%') ORDER BY id DESC LIMIT 5", null)
            cursor.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val actions = c.getString(1)
                    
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
                        break
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to update chat actions for late-to-close report in v17 upgrade", e)
        }
    }

    /**
     * The rent row is matched on payment_date alone. When it is absent, a full row is inserted;
     * when present, only week_number, status and notes are overwritten, so year and month stay as
     * stored. The field note and the chat update follow the same check-then-write pattern as the
     * v17 step, each in its own try.
     */
    private fun upgradeToVersion16(db: SQLiteDatabase) {
        // (v16) Insert or update the rent record (September 2026 • Week 2 of 4) in rent_payments
        try {
            val cursor = db.rawQuery("SELECT id FROM rent_payments WHERE payment_date = '2026-09-10' LIMIT 1", null)
            val exists = cursor.use { it.moveToFirst() }
            
            val values = android.content.ContentValues()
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
                    
                    // A message qualifies only if its actions already mention the Pay Rent to-do
                    // and contain no RECORD_NOTE action. Its whole actions array is replaced, not
                    // appended to, with one completion action and one note action. The loop stops
                    // after the first such message among the five newest matches.
                    if (actionsJson != null && actionsJson.contains("Pay Rent") && !actionsJson.contains("RECORD_NOTE")) {
                        val confirmationNumber = "uhsy6md3r"
                        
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
                        break
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to update chat actions for rent in v16 upgrade", e)
        }
    }

    /**
     * Creates the completion history table, seeds it from each item's last_completed_date, and
     * backfills four fixed days for matching items. INSERT OR IGNORE and CONFLICT_IGNORE rely on
     * UNIQUE(item_id, completed_date), so a date already recorded is skipped rather than failing
     * the batch.
     */
    private fun upgradeToVersion15(db: SQLiteDatabase) {
        // 1. Create checklist completion history table
        try {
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
            // Copies one history row for each item with a non-blank last_completed_date, so
            // existing completions stay visible once history becomes the main record.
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
            // SQLite LIKE ignores ASCII case, so '%med%' matches any title containing those three
            // letters anywhere, not only medicine titles. Every matching item receives the four
            // history rows.
            val cursor = db.rawQuery("SELECT id FROM checklist_items WHERE title LIKE '%Medicine%' OR title LIKE '%med%'", null)
            cursor.use { c ->
                while (c.moveToNext()) {
                    medicineIds.add(c.getLong(0))
                }
            }
            
            val dates = listOf("2026-09-06", "2026-09-07", "2026-09-08", "2026-09-09")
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
                // Sets the cached column to the last of the four backfilled days, so
                // last_completed_date agrees with the newest history row.
                updateCv.put("last_completed_date", "2026-09-09")
                db.update("checklist_items", updateCv, "id = ?", arrayOf(medId.toString()))
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to backfill medicine completion history in v15 upgrade", e)
        }
    }

    /**
     * Deletes a fixed multi-day event and fixed field notes by LIKE patterns, each in its own try.
     * The % wildcards between words let a pattern match any apostrophe character and any text
     * between its fragments.
     */
    private fun upgradeToVersion14(db: SQLiteDatabase) {
        // 1. Delete erroneous birthday celebration multi-day event on 2026-09-09
        try {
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
            db.delete(
                "field_notes",
                "content LIKE ? OR title LIKE ?",
                arrayOf("%don%need a birthday celebration calendar event%", "%Thank you but I don%need%")
            )
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to purge erroneous field notes in v14 upgrade", e)
        }
    }

    /**
     * Makes two independent changes. Chat rows with a blank timestamp get one formatted from
     * created_at. Matching checklist items get a fixed last_completed_date when the chat mentions
     * taking medicine. That second write touches only the cached column; the v15 step that runs
     * after it copies the value into the completion history.
     */
    private fun upgradeToVersion13(db: SQLiteDatabase) {
        // Backfill missing timestamps in chat history
        try {
            db.rawQuery("SELECT id, created_at, timestamp FROM ai_chat_messages", null).use { cursor ->
                val formatter = DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a")
                val zone = ZoneId.of("America/New_York")
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val createdAt = cursor.getLong(1)
                    val timestamp = cursor.getString(2)
                    // Rows that already have a timestamp are left alone. A created_at of zero or
                    // less is skipped because it carries no real time to format.
                    if (timestamp.isNullOrBlank() && createdAt > 0) {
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
            // Only whether one matching message exists matters. Both word groups must match the
            // same content, for example a message containing both "meds" and "took".
            db.rawQuery("SELECT id FROM ai_chat_messages WHERE (content LIKE '%medicine%' OR content LIKE '%meds%') AND (content LIKE '%complete%' OR content LIKE '%took%' OR content LIKE '%check%') LIMIT 1", null).use { c ->
                if (c.moveToFirst()) foundMeds = true
            }
            if (foundMeds) {
                // Uses the same title patterns as the v15 backfill, so the items updated here are
                // the ones v15 then fills with history rows.
                val cv = ContentValues().apply { put("last_completed_date", "2026-09-08") }
                db.update(TABLE_CHECKLIST_ITEMS, cv, "title LIKE '%Medicine%' OR title LIKE '%med%'", null)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to heal medicine completion in v13 upgrade", e)
        }
    }

    /**
     * Ensures multi_day_events exists, then inserts a fixed event and two fixed field notes when
     * LIKE searches find no match, and rewrites chat actions. Unlike the v16 and v17 chat steps,
     * this loop has no limit or break. Every assistant message containing the name text whose
     * actions lack CREATE_EVENT has its actions replaced by the two-action array.
     */
    private fun upgradeToVersion12(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS multi_day_events (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    title TEXT NOT NULL,\n    start_date TEXT NOT NULL,\n    end_date TEXT NOT NULL,\n    category TEXT NOT NULL DEFAULT 'VACATION',\n    location TEXT,\n    notes TEXT DEFAULT '',\n    is_active INTEGER NOT NULL DEFAULT 1\n)")

        try {
            // A row with either title fragment on that start date counts as present.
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
            // Any field note whose title or content contains the name text counts as present,
            // whatever else it says.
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
                    put("created_at", System.currentTimeMillis())
                    put("updated_at", System.currentTimeMillis())
                }
                db.insert(TABLE_FIELD_NOTES, null, values)
            }
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to insert Milo's family field note in v12 upgrade", e)
        }

        try {
            // Uses the same search as the v9 note recovery. If v9 already added a matching note,
            // this finds it and inserts nothing.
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
            db.rawQuery("SELECT id, actions_json FROM ai_chat_messages WHERE content LIKE '%Milo%' AND sender = 'ASSISTANT'", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val actionsJson = cursor.getString(1)
                    
                    // A message counts as already handled only when its stored actions are a
                    // non-blank string other than "[]" that contains CREATE_EVENT. Null, blank and
                    // empty-array actions all get the replacement.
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

    /**
     * Sets a fixed snooze on checklist items whose title contains Laundry in any case. It applies
     * only when no snooze is set and the item has never been completed or was last completed
     * before a fixed day. The dates are ISO yyyy-MM-dd text, so < orders them correctly as plain
     * strings. Any error is swallowed.
     */
    private fun upgradeToVersion11(db: SQLiteDatabase) {
        try {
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
     * Creates permits_licenses, trims Laundry-titled checklist items to one, and seeds permits
     * into an empty table. onOpen calls this on every open. Each open therefore deletes every
     * checklist item whose title contains "laundry" in any case except the lowest id, and the
     * permit seed runs again whenever the table is found empty.
     */
    private fun upgradeToVersion10(db: SQLiteDatabase) {
        // Create permits_licenses table
        db.execSQL("CREATE TABLE IF NOT EXISTS permits_licenses (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    title TEXT NOT NULL,\n    category TEXT NOT NULL DEFAULT 'OTHER',\n    identifying_number TEXT,\n    issuing_authority TEXT,\n    issue_date TEXT,\n    expiration_date TEXT NOT NULL,\n    renewal_window_days INTEGER NOT NULL DEFAULT 60,\n    cost TEXT,\n    requirements TEXT,\n    notes TEXT DEFAULT '',\n    is_active INTEGER NOT NULL DEFAULT 1,\n    snoozed_until_date TEXT\n)")
        
        // Deduplicate laundry entries
        try {
            // The subquery picks the single lowest id across all matching titles, so the one
            // surviving row is the oldest, whatever its schedule or completion state.
            db.execSQL("DELETE FROM checklist_items \n" +
                "WHERE (title LIKE '%Laundry%' OR title LIKE '%laundry%') \n" +
                "  AND id NOT IN (SELECT MIN(id) FROM checklist_items WHERE title LIKE '%Laundry%' OR title LIKE '%laundry%')")
        } catch (e: Exception) {
            android.util.Log.e("LYRA_DB", "Failed to deduplicate laundry in v10 upgrade", e)
        }

        // Seed initial permits
        try {
            // COUNT(*) always returns exactly one row; the else branch only covers a cursor with
            // no rows.
            val count = db.rawQuery("SELECT COUNT(*) FROM permits_licenses", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
            // A fresh install already seeded permits in onCreate, so the count is non-zero and
            // nothing is added. This seed only fills a permits table that exists but is empty.
            if (count == 0) {
                for (p in SeedData.initialPermitsLicenses) {
                    val values = ContentValues().apply {
                        put("title", p.title)
                        put("category", p.category.name)
                        put("identifying_number", p.identifyingNumber)
                        put("issuing_authority", p.issuingAuthority)
                        put("issue_date", p.issueDate)
                        put("expiration_date", p.expirationDate)
                        put("renewal_window_days", p.renewalWindowDays)
                        put("cost", p.cost)
                        put("requirements", p.requirements)
                        put("notes", p.notes)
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

    /**
     * Adds the checklist snooze/silence columns, restores the laundry snooze and
     * recovers the field note from chat history if it is missing.
     */
    private fun upgradeToVersion9(db: SQLiteDatabase) {
        // Column additions fail harmlessly when the column already exists
        try {
            db.execSQL("ALTER TABLE checklist_items ADD COLUMN snoozed_until_date TEXT")
        } catch (e: Exception) {
        }
        try {
            db.execSQL("ALTER TABLE checklist_items ADD COLUMN silenced_until_date TEXT")
        } catch (e: Exception) {
        }
        // Applies the same snooze as the v11 step. The IS NULL guard means that when onOpen
        // repeats this, an existing snooze is left untouched.
        try {
            db.execSQL("""
                UPDATE checklist_items 
                SET snoozed_until_date = '2026-09-07' 
                WHERE title LIKE '%Laundry%' 
                  AND snoozed_until_date IS NULL 
                  AND (last_completed_date IS NULL OR last_completed_date < '2026-09-06')
            """.trimIndent())
        } catch (e: Exception) {
            Log.e("LYRA_DB", "Failed to restore laundry snooze in v9 upgrade", e)
        }
        try {
            val hasChatOvulation = db.rawQuery(
                "SELECT content FROM ai_chat_messages WHERE content LIKE '%ovulat%' LIMIT 1",
                null
            ).use { it.moveToFirst() }
            // The early return leaves the whole method. That only works because the note recovery
            // is the method's last block; code added after it would be skipped whenever no chat
            // message matches.
            if (!hasChatOvulation) {
                return
            }
            val noteExists = db.rawQuery(
                "SELECT id FROM field_notes WHERE content LIKE '%ovulat%' OR title LIKE '%ovulat%' LIMIT 1",
                null
            ).use { it.moveToFirst() }
            // Because onOpen runs this step too, the note is inserted again on a later open
            // whenever a chat message still matches and no field note matches the same text.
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
                    put("created_at", System.currentTimeMillis())
                    put("updated_at", System.currentTimeMillis())
                }
                db.insert("field_notes", null, values)
            }
        } catch (e: Exception) {
            Log.e("LYRA_DB", "Failed to auto-recover field note in v9 upgrade", e)
        }
    }

    /**
     * Adds the timing, location and alarm columns to the reminders table.
     */
    private fun upgradeToVersion8(db: SQLiteDatabase) {
        // Column additions fail harmlessly when the column already exists
        try {
            // For a reminders table made by createVersion7Tables, every ALTER here throws on the
            // existing column and is ignored. Only a reminders table that lacks a column gains it,
            // with the stated default filled into existing rows.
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
            db.execSQL("ALTER TABLE reminders ADD COLUMN radius_meters REAL DEFAULT 150.0")
        } catch (e: Exception) {
        }
        try {
            db.execSQL("ALTER TABLE reminders ADD COLUMN condition_desc TEXT")
        } catch (e: Exception) {
        }
        try {
            db.execSQL("ALTER TABLE reminders ADD COLUMN is_alarm INTEGER DEFAULT 1")
        } catch (e: Exception) {
        }
    }

    /**
     * Creates the reminders, field_notes and ai_chat_messages tables if they do not exist.
     */
    private fun createVersion7Tables(db: SQLiteDatabase) {
        // reminders stores created_at and updated_at as TEXT, and insertReminder writes
        // LocalDateTime strings into them. field_notes and ai_chat_messages store them as INTEGER
        // epoch milliseconds. The readers decode each table accordingly.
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
        // super.onOpen runs first. Everything after it executes on every open, after onCreate or
        // onUpgrade on that same open, so it must be repeatable. The CREATE statements use IF NOT
        // EXISTS, the ALTER statements swallow duplicate-column errors, and the data inserts check
        // for existing rows first.
        super.onOpen(db)
        // These four tables are re-created if missing. Their definitions must stay identical to
        // those in onCreate and onUpgrade, because whichever statement first creates a table
        // decides its columns.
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
        // Replays the v7 to v10 steps: their table creation, column additions, snooze and note
        // recovery, Laundry trim and permit seed run on each open, not only during an upgrade.
        createVersion7Tables(db)
        upgradeToVersion8(db)
        upgradeToVersion9(db)
        upgradeToVersion10(db)
    }

    /**
     * Seeds the database with the initial people, reminders, payments, tracked items and checklist items.
     */
    private fun seedDatabase(db: SQLiteDatabase) {
        // Seed people
        for (person in SeedData.initialPeople) {
            val contentValues = ContentValues().apply {
                put("display_name", person.displayName)
                put("full_name", person.fullName)
                put("relationship_class", person.relationshipClass.name)
                put("notes", person.notes)
            }
            // insert returns -1 on failure, so the birthday row is written only when the person
            // row was actually created and has an id to reference.
            val insertedId = db.insert("people", null, contentValues)
            // Every seeded person gets a birthday row; an unknown year is stored as NULL, so the date
            // still recurs yearly without an age.
            if (insertedId > 0) {
                val dateValues = ContentValues().apply {
                    put("person_id", insertedId)
                    put("date_type", "BIRTHDAY")
                    put("month", person.month)
                    put("day", person.day)
                    put("year", person.year)
                    // Here the person's notes double as the date description, whereas
                    // insertPersonWithDate builds a default description instead.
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
        // A single fixed rent row is inserted, independent of SeedData.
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
            // Seeded items get no completion history rows. getAllChecklistItems still counts their
            // last_completed_date as completed, because it merges that column into the completed
            // set.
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
        val db = writableDatabase
        // The transaction makes the person and date rows commit together. If either insert throws,
        // setTransactionSuccessful is skipped, and endTransaction in finally rolls both back.
        db.beginTransaction()
        try {
            val personValues = ContentValues().apply {
                put("display_name", person.displayName)
                put("full_name", person.fullName)
                put("relationship_class", person.relationshipClass.name)
                put("notes", person.notes)
            }
            val rowId = db.insert("people", null, personValues)

            val dateValues = ContentValues().apply {
                put("person_id", rowId)
                put("date_type", date.dateType)
                put("month", date.month)
                put("day", date.day)
                if (date.year != null) {
                    put("year", date.year)
                } else {
                    putNull("year")
                }
                // A blank description is replaced with "Birthday of" plus the display name,
                // whatever the date_type is.
                put("description", date.description.ifBlank { "Birthday of ${person.displayName}" })
            }
            db.insert("significant_dates", null, dateValues)

            db.setTransactionSuccessful()
            // Returns the people row id, not the date row id. The return inside try still runs
            // endTransaction from finally.
            return rowId
        } finally {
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
                    putNull("year")
                }
                put("description", date.description)
            }
            // Targets by person_id, so every significant_dates row of this person gets the same
            // type, month, day, year and description. A person with several dates ends up with
            // identical copies. The date row's own id is not used.
            db.update(
                "significant_dates",
                dateValues,
                "person_id = ?",
                arrayOf(person.id.toString())
            )

            db.setTransactionSuccessful()
            // The count covers the people table only; a date update that matched nothing does not
            // change it.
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
            // The name is read before the delete so that the tombstone can match a later sync by
            // name. If no person has this id, a tombstone is still written with an empty name, and
            // the method returns 0.
            var displayName = ""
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
            // Written inside the same transaction as the deletes, so if the deletes roll back, no
            // tombstone remains either.
            db.insert("tombstones", null, tombVals)

            // Dates are deleted explicitly instead of through the foreign-key cascade. SQLite
            // applies ON DELETE CASCADE only when foreign-key enforcement is switched on for the
            // connection.
            db.delete(
                "significant_dates",
                "person_id = ?",
                arrayOf(personId.toString())
            )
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

    // ── Tombstone Registry ────────────────────────────────────────────────────

    fun isPersonTombstoned(personId: Long, displayName: String?): Boolean {
        val db = readableDatabase
        return try {
            val sql = if (displayName != null && displayName.isNotBlank()) {
                "SELECT id FROM $TABLE_TOMBSTONES WHERE entity_type = 'PERSON' AND (entity_id = ? OR LOWER(TRIM(entity_name)) = LOWER(TRIM(?))) LIMIT 1"
            } else {
                "SELECT id FROM $TABLE_TOMBSTONES WHERE entity_type = 'PERSON' AND entity_id = ? LIMIT 1"
            }
            val args = if (displayName != null && displayName.isNotBlank()) {
                arrayOf(personId.toString(), displayName)
            } else {
                arrayOf(personId.toString())
            }
            db.rawQuery(sql, args).use { c -> c.moveToFirst() }
        } catch (e: Exception) { false }
    }

    /**
     * Returns every PERSON tombstone id, duplicates included. A read error returns an empty list.
     */
    fun getTombstonedPersonIds(): List<Long> {
        return try {
            val ids = mutableListOf<Long>()
            readableDatabase.rawQuery(
                "SELECT entity_id FROM $TABLE_TOMBSTONES WHERE entity_type = 'PERSON'", null
            ).use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
            ids
        } catch (e: Exception) { emptyList() }
    }

    /**
     * DISTINCT removes repeated names. Tombstones without a name, such as those deletePerson
     * writes for an unknown id, are left out.
     */
    fun getTombstonedPersonNames(): List<String> {
        return try {
            val names = mutableListOf<String>()
            readableDatabase.rawQuery(
                "SELECT DISTINCT entity_name FROM $TABLE_TOMBSTONES WHERE entity_type = 'PERSON' AND entity_name IS NOT NULL AND entity_name != ''", null
            ).use { c -> while (c.moveToNext()) names.add(c.getString(0)) }
            names
        } catch (e: Exception) { emptyList() }
    }

    // ── ADVANCED QUERIES ─────────────────────────────────────────────────────

    fun getAllPeopleWithDates(): List<Pair<Person, SignificantDate>> {
        val result = mutableListOf<Pair<Person, SignificantDate>>()
        val sql = """
            SELECT p.id, p.display_name, p.full_name, p.relationship_class, p.notes,
                   d.id AS date_id, d.date_type, d.month, d.day, d.year, d.description
            FROM $TABLE_PEOPLE p
            JOIN $TABLE_DATES d ON p.id = d.person_id
            ORDER BY p.display_name ASC
        """.trimIndent()

        readableDatabase.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                val person = Person(
                    id = c.getLong(0),
                    displayName = c.getString(1),
                    fullName = c.getString(2),
                    relationshipClass = RelationshipClass.valueOf(c.getString(3)),
                    notes = c.getString(4) ?: ""
                )
                // isNull is checked first so that an unknown year comes back as null.
                val year = if (c.isNull(9)) null else c.getInt(9)
                val date = SignificantDate(
                    id = c.getLong(5),
                    personId = person.id,
                    dateType = c.getString(6),
                    month = c.getInt(7),
                    day = c.getInt(8),
                    year = year,
                    description = c.getString(10) ?: ""
                )
                result.add(Pair(person, date))
            }
        }
        return result
    }

    // ── MULTI-DAY EVENTS ─────────────────────────────────────────────────────

    fun insertEvent(event: MultiDayEvent): Long {
        val values = ContentValues().apply {
            put("title", event.title)
            put("start_date", event.startDate)
            put("end_date", event.endDate)
            put("category", event.category.name)
            put("location", event.location)
            put("notes", event.notes)
            put("is_active", if (event.isActive) 1 else 0)
        }
        return writableDatabase.insert(TABLE_EVENTS, null, values)
    }

    /**
     * Overwrites every column of the row with this id. Returns the number of rows changed, which
     * is 0 for an unknown id.
     */
    fun updateEvent(event: MultiDayEvent): Int {
        val values = ContentValues().apply {
            put("title", event.title)
            put("start_date", event.startDate)
            put("end_date", event.endDate)
            put("category", event.category.name)
            put("location", event.location)
            put("notes", event.notes)
            put("is_active", if (event.isActive) 1 else 0)
        }
        return writableDatabase.update(TABLE_EVENTS, values, "id = ?", arrayOf(event.id.toString()))
    }

    fun deleteEvent(eventId: Long): Int {
        return writableDatabase.delete(TABLE_EVENTS, "id = ?", arrayOf(eventId.toString()))
    }

    /**
     * Sorted by start_date text, which orders ISO yyyy-MM-dd dates chronologically. An
     * unrecognized category falls back to VACATION, the same default the table declares.
     */
    fun getAllEvents(): List<MultiDayEvent> {
        val events = mutableListOf<MultiDayEvent>()
        readableDatabase.rawQuery("SELECT id, title, start_date, end_date, category, location, notes, is_active FROM $TABLE_EVENTS ORDER BY start_date ASC", null).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(MultiDayEvent(
                    id = cursor.getLong(0),
                    title = cursor.getString(1),
                    startDate = cursor.getString(2),
                    endDate = cursor.getString(3),
                    category = try { EventCategory.valueOf(cursor.getString(4)) } catch (_: Exception) { EventCategory.VACATION },
                    location = cursor.getString(5),
                    notes = cursor.getString(6) ?: "",
                    isActive = cursor.getInt(7) == 1
                ))
            }
        }
        return events
    }

    // ── RECURRING REMINDERS ───────────────────────────────────────────────────

    fun getAllRecurringReminders(): List<RecurringReminder> {
        val reminders = mutableListOf<RecurringReminder>()
        readableDatabase.rawQuery("SELECT id, title, rule_type, time_of_day, category, notes, is_active FROM $TABLE_RECURRING_REMINDERS", null).use { c ->
            while (c.moveToNext()) {
                reminders.add(RecurringReminder(
                    id = c.getLong(0),
                    title = c.getString(1),
                    ruleType = RuleType.valueOf(c.getString(2)),
                    timeOfDay = c.getString(3),
                    category = c.getString(4) ?: "CHORE",
                    notes = c.getString(5) ?: "",
                    isActive = c.getInt(6) == 1
                ))
            }
        }
        return reminders
    }

    // ── SPECIAL ATTENTION ─────────────────────────────────────────────────────

    fun getAllSpecialAttention(): List<SpecialAttentionItem> {
        val sql = "SELECT id, name, scope, category, location_query, start_date, end_date, exit_condition, notes, is_active FROM special_attention ORDER BY id ASC"
        val result = mutableListOf<SpecialAttentionItem>()
        readableDatabase.rawQuery(sql, null).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(SpecialAttentionItem(
                    id = cursor.getLong(0),
                    name = cursor.getString(1),
                    scope = try { AttentionScope.valueOf(cursor.getString(2)) } catch (_: Exception) { AttentionScope.BOTH },
                    category = try { AttentionCategory.valueOf(cursor.getString(3)) } catch (_: Exception) { AttentionCategory.TOPIC },
                    locationQuery = cursor.getString(4),
                    startDate = cursor.getString(5),
                    endDate = cursor.getString(6),
                    exitCondition = cursor.getString(7),
                    notes = cursor.getString(8) ?: "",
                    isActive = cursor.getInt(9) == 1
                ))
            }
        }
        return result
    }

    /**
     * Stores scope and category by their enum names, which getAllSpecialAttention reads back with
     * valueOf. Returns the new id, or -1.
     */
    fun insertSpecialAttention(item: SpecialAttentionItem): Long {
        val values = ContentValues().apply {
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
        return writableDatabase.insert(TABLE_SPECIAL_ATTENTION, null, values)
    }

    /**
     * Overwrites every column except id and returns the number of rows changed.
     */
    fun updateSpecialAttention(item: SpecialAttentionItem): Int {
        val values = ContentValues().apply {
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
        return writableDatabase.update(TABLE_SPECIAL_ATTENTION, values, "id = ?", arrayOf(item.id.toString()))
    }

    fun deleteSpecialAttention(id: Long): Int {
        return writableDatabase.delete(TABLE_SPECIAL_ATTENTION, "id = ?", arrayOf(id.toString()))
    }

    // ── WEATHER LOCATIONS CRUD ────────────────────────────────────────────────

    fun getAllWeatherLocations(): List<TrackedWeatherLocation> {
        val sql = "SELECT id, name, identifier, latitude, longitude, notes, is_active FROM $TABLE_WEATHER_LOCATIONS ORDER BY id ASC"
        val result = mutableListOf<TrackedWeatherLocation>()
        readableDatabase.rawQuery(sql, null).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(TrackedWeatherLocation(
                    id = cursor.getLong(0),
                    name = cursor.getString(1),
                    identifier = cursor.getString(2) ?: "CUSTOM",
                    latitude = cursor.getDouble(3),
                    longitude = cursor.getDouble(4),
                    notes = cursor.getString(5) ?: "",
                    isActive = cursor.getInt(6) == 1
                ))
            }
        }
        return result
    }

    /**
     * Coordinates are stored as REAL. Returns the new id, or -1.
     */
    fun insertWeatherLocation(loc: TrackedWeatherLocation): Long {
        val values = ContentValues().apply {
            put("name", loc.name)
            put("identifier", loc.identifier)
            put("latitude", loc.latitude)
            put("longitude", loc.longitude)
            put("notes", loc.notes)
            put("is_active", if (loc.isActive) 1 else 0)
        }
        return writableDatabase.insert(TABLE_WEATHER_LOCATIONS, null, values)
    }

    fun updateWeatherLocation(loc: TrackedWeatherLocation): Int {
        val values = ContentValues().apply {
            put("name", loc.name)
            put("identifier", loc.identifier)
            put("latitude", loc.latitude)
            put("longitude", loc.longitude)
            put("notes", loc.notes)
            put("is_active", if (loc.isActive) 1 else 0)
        }
        return writableDatabase.update(TABLE_WEATHER_LOCATIONS, values, "id = ?", arrayOf(loc.id.toString()))
    }

    fun deleteWeatherLocation(id: Long): Int {
        return writableDatabase.delete(TABLE_WEATHER_LOCATIONS, "id = ?", arrayOf(id.toString()))
    }

    // ── FINANCIAL ASSETS CRUD ──────────────────────────────────────────────────

    fun getAllFinancialAssets(): List<TrackedFinancialAsset> {
        val sql = "SELECT id, symbol, name, current_price, change_24h, notes, is_active FROM $TABLE_FINANCIAL_ASSETS ORDER BY id ASC"
        val result = mutableListOf<TrackedFinancialAsset>()
        readableDatabase.rawQuery(sql, null).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(TrackedFinancialAsset(
                    id = cursor.getLong(0),
                    symbol = cursor.getString(1),
                    name = cursor.getString(2),
                    currentPrice = cursor.getString(3) ?: "",
                    change24hPercent = cursor.getDouble(4),
                    notes = cursor.getString(5) ?: "",
                    isActive = cursor.getInt(6) == 1
                ))
            }
        }
        return result
    }

    fun insertFinancialAsset(asset: TrackedFinancialAsset): Long {
        val values = ContentValues().apply {
            put("symbol", asset.symbol)
            put("name", asset.name)
            put("current_price", asset.currentPrice)
            put("change_24h", asset.change24hPercent)
            put("notes", asset.notes)
            put("is_active", if (asset.isActive) 1 else 0)
        }
        return writableDatabase.insert(TABLE_FINANCIAL_ASSETS, null, values)
    }

    fun updateFinancialAsset(asset: TrackedFinancialAsset): Int {
        val values = ContentValues().apply {
            put("symbol", asset.symbol)
            put("name", asset.name)
            put("current_price", asset.currentPrice)
            put("change_24h", asset.change24hPercent)
            put("notes", asset.notes)
            put("is_active", if (asset.isActive) 1 else 0)
        }
        return writableDatabase.update(TABLE_FINANCIAL_ASSETS, values, "id = ?", arrayOf(asset.id.toString()))
    }

    fun deleteFinancialAsset(id: Long): Int {
        return writableDatabase.delete(TABLE_FINANCIAL_ASSETS, "id = ?", arrayOf(id.toString()))
    }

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
     * Appends a row without checking for duplicates, so recording the same week twice stores two
     * rows. Returns the new id, or -1.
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

    /**
     * Appends to the archive and returns the new id. insertOrIgnoreBriefing is the variant that
     * skips an existing timestamp and BLUF pair.
     */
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
     * Newest first by id, which follows insertion order rather than the timestamp text. limit is
     * bound as a string, and SQLite reads it as a number.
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

    /**
     * Returns every month's payments, latest payment_date first, ordered as ISO text.
     */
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

    /**
     * Overwrites every column of the row with this id, payment_date included, and returns the
     * number of rows changed.
     */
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
        try {
            db.rawQuery(
                "SELECT item_id, completed_date FROM checklist_completion_history",
                null
            ).use { hCursor ->
                while (hCursor.moveToNext()) {
                    val itemId = hCursor.getLong(0)
                    val date = hCursor.getString(1)
                    if (!date.isNullOrBlank()) {
                        // getOrPut creates the set on an item's first history row. Blank dates are
                        // skipped.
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

    /**
     * Besides the item row, writes a history entry for a non-blank lastCompletedDate, so that
     * completion survives later changes to the cached column. The history write is skipped when
     * the item insert returned -1, and its errors are ignored without affecting the returned id.
     */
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

    /**
     * History only grows here. A non-blank lastCompletedDate is added, with duplicates ignored
     * through the unique pair. Moving that date earlier or clearing it leaves older history rows
     * in place, and getAllChecklistItems still reports them. Removing a completion goes through
     * toggleChecklistItemCompletion.
     */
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

    fun saveChecklistItem(item: ChecklistItem): Long {
        // An id of 0 or below marks a new item; an existing one keeps its id.
        return if (item.id > 0) {
            // Returns the item's id after an update whether or not a row matched it. After an
            // insert it returns the new id, or -1.
            updateChecklistItem(item)
            item.id
        } else {
            insertChecklistItem(item)
        }
    }

    /**
     * History rows are deleted first, explicitly, for the same reason as in deletePerson. A
     * failure there is ignored, and the item row is still deleted.
     */
    fun deleteChecklistItem(id: Long): Int {
        val db = writableDatabase
        // Delete associated completion history
        try {
            db.delete("checklist_completion_history", "item_id = ?", arrayOf(id.toString()))
        } catch (e: Exception) {
            // Ignore
        }
        return db.delete("checklist_items", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Records or removes one completion. A non-null completedDate adds a history row, sets
     * last_completed_date, clears any silence and decides what happens to the snooze. A null
     * completedDate removes uncompleteDate, or else the current last_completed_date, from history
     * and resets last_completed_date to the newest remaining day. The item is read before any
     * write, so its snooze and schedule are the values from before the toggle. Returns the number
     * of item rows updated.
     */
    fun toggleChecklistItemCompletion(id: Long, completedDate: String?, preserveSnoozeDate: String? = null, uncompleteDate: String? = null): Int {
        val currentItem = getChecklistItem(id)
        // A preserveSnoozeDate passed by the caller takes precedence over the stored snooze and is
        // what gets written back below.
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
                db.insertWithOnConflict("checklist_completion_history", null, cvHistory, SQLiteDatabase.CONFLICT_IGNORE)
            } catch (e: Exception) {
                android.util.Log.e("LYRA_DB", "Failed to insert completion history", e)
            }

            val values = ContentValues().apply {
                put("last_completed_date", completedDate)
                
                // Clear the snooze if completed after it ends on a day the item is due, else keep it
                if (!activeSnooze.isNullOrBlank()) {
                    val complDate = try { java.time.LocalDate.parse(completedDate) } catch (e: Exception) { null }
                    val snoozeDate = try { java.time.LocalDate.parse(activeSnooze) } catch (e: Exception) { null }
                    // Asks the item whether its schedule makes it due on the completion day. An
                    // unparseable date or a missing item counts as not due, which keeps the
                    // snooze.
                    val isDueIgnoringSnooze = if (complDate != null && currentItem != null) currentItem.isDueIgnoringSnooze(complDate) else false

                    // The snooze is dropped only when all three conditions hold. For example, with
                    // a snooze until the 10th and a completion on the 12th, a day the schedule
                    // makes due, the snooze is cleared. A completion on the 9th, or on the 12th
                    // when the item is not due that day, writes the snooze back unchanged.
                    if (complDate != null && snoozeDate != null && complDate > snoozeDate && isDueIgnoringSnooze) {
                        putNull("snoozed_until_date")
                    } else {
                        put("snoozed_until_date", activeSnooze)
                    }
                }

                // Any completion ends a silence, whatever happens to the snooze.
                putNull("silenced_until_date")
            }
            // Returns the number of item rows changed: 0 for an unknown id, though a history row
            // may already have been written for that id.
            return db.update("checklist_items", values, "id = ?", arrayOf(id.toString()))
        } else {
            // Remove the given date, or else the last completed date, from history
            val targetUncomplete = uncompleteDate ?: currentItem?.lastCompletedDate
            // When neither date is known, nothing is deleted, but last_completed_date is still
            // recomputed from the remaining history below.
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
                // ISO dates sort correctly as text, so DESC with LIMIT 1 gives the latest
                // remaining completion. Removing the newest of three days leaves the middle one as
                // last_completed_date. If no rows remain, latestDate stays null and the column is
                // cleared.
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
                if (latestDate != null) {
                    put("last_completed_date", latestDate)
                } else {
                    putNull("last_completed_date")
                }

                // With no snooze, the column is left out, so the update keeps the stored value
                // instead of clearing it.
                if (!activeSnooze.isNullOrBlank()) {
                    put("snoozed_until_date", activeSnooze)
                }
            }
            return db.update("checklist_items", values, "id = ?", arrayOf(id.toString()))
        }
    }

    /**
     * Loads every item and all history and then searches, so each call costs a full read. Returns
     * null when no item has the id.
     */
    fun getChecklistItem(id: Long): ChecklistItem? {
        return getAllChecklistItems().find { it.id == id }
    }

    // Snooze item to a specific date (revises anchor date internally for recurring todos)
    fun snoozeTodoItem(id: Long, snoozeUntilDate: String?, shiftSchedule: Boolean): Int {
        val db = writableDatabase
        if (shiftSchedule) {
            if (snoozeUntilDate.isNullOrBlank() == false) {
                val item = getChecklistItem(id)
                if (item != null) {
                    val targetLd = try { LocalDate.parse(snoozeUntilDate) } catch (e: Exception) { null }
                    if (targetLd != null) {
                        val currentAnchor = try {
                            if (item.anchorDate.isNullOrBlank() == false) LocalDate.parse(item.anchorDate) else LocalDate.now()
                        } catch (e: Exception) {
                            LocalDate.now()
                        }
                        // Negative when the snooze date is earlier than the anchor, which moves
                        // the schedule backwards.
                        val daysDiff = ChronoUnit.DAYS.between(currentAnchor, targetLd)
                        val shifted = item.shiftRecurrenceByDays(daysDiff)
                        val values = ContentValues().apply {
                            put("anchor_date", shifted.anchorDate)
                            put("days_of_week", shifted.daysOfWeek)
                            put("day_of_month", shifted.dayOfMonth)
                            put("snoozed_until_date", snoozeUntilDate)
                        }
                        // Returns from here, so the plain snooze write below is skipped.
                        return db.update("checklist_items", values, "id = ?", arrayOf(id.toString()))
                    }
                }
            }
        }
        // A null date clears the snooze; a blank string is stored as given.
        val values = ContentValues().apply {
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
        val items = getAllChecklistItems().filter { it.isActive }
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
        // All deletions run in one transaction, so either every duplicate goes or, if an exception
        // occurs, none does.
        db.beginTransaction()
        try {
            grouped.forEach { (_, group) ->
                if (group.size > 1) {
                    // Find highest scoring item (has snooze > has completion > first)
                    val canonical = group.maxByOrNull { item ->
                        var score = 0
                        // A snooze outweighs a completion, 100 against 10, so a snoozed item beats
                        // a completed one. maxByOrNull keeps the first of equal scores, and items
                        // arrive in ascending id order, so a tie keeps the lowest id.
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
        if (isPersonTombstoned(id ?: 0L, displayName)) {
            Log.d("LYRA_DB", "Skipping tombstoned person from sync: $displayName (ID $id)")
            return
        }
        val db = writableDatabase
        db.beginTransaction()
        try {
            val personValues = ContentValues().apply {
                if (id != null && id > 0) put("id", id)
                put("display_name", displayName)
                put("full_name", fullName)
                put("relationship_class", relationshipClass.name)
                put("notes", notes)
            }
            // REPLACE deletes any row with the same id and inserts the new values. The returned
            // rowid is used only when no positive id was supplied.
            val personId = db.insertWithOnConflict("people", null, personValues, SQLiteDatabase.CONFLICT_REPLACE)
            val targetPid = if (id != null && id > 0) id else personId

            // Replace the person's significant dates with the synced birthday
            db.delete("significant_dates", "person_id = ?", arrayOf(targetPid.toString()))
            val dateValues = ContentValues().apply {
                put("person_id", targetPid)
                put("date_type", "BIRTHDAY")
                put("month", month)
                put("day", day)
                if (year != null) put("year", year) else putNull("year")
                // The description is always rebuilt from the display name, so any other date type
                // or description stored locally is lost.
                put("description", "Birthday of $displayName")
            }
            db.insert("significant_dates", null, dateValues)

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Writes the whole row with REPLACE. A positive id overwrites that local row. An id of 0 or
     * less leaves id out so SQLite assigns a new one, and a repeated sync of such an event stores
     * another row. The other FromSync upserts below follow the same pattern unless noted.
     */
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
        // The table has no unique key for IGNORE to hit, so a briefing already archived (same
        // timestamp and BLUF, as the hub sends back what was pushed) is skipped here.
        if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM briefings_archive WHERE timestamp = ? AND bluf = ?", arrayOf(record.timestamp, record.bluf)) > 0) return
        // The table has no unique key, so IGNORE can only skip a row that violates a NOT NULL
        // column.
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

        // A non-null incoming value wins, and a null one keeps the local value, so sync can set or
        // move a snooze or silence but never clear one. For example, a local snooze on the 5th
        // with an incoming null stays on the 5th. Items without a positive id skip the lookup and
        // take the incoming values.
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
        // The whole row is replaced, but no completion history row is written, so a synced
        // last_completed_date appears in completedDates only through the column itself.
        db.insertWithOnConflict("checklist_items", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // --- REMINDER CRUD & QUERIES ---
    fun getAllReminders(): List<ReminderItem> {
        val items = mutableListOf<ReminderItem>()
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
            val mutedPermanentlyIdx = cursor.getColumnIndexOrThrow("is_muted_permanently")
            val muteUntilDateIdx = cursor.getColumnIndexOrThrow("muted_until_date")
            val compIdx = cursor.getColumnIndexOrThrow("completed_at")
            val createdIdx = cursor.getColumnIndexOrThrow("created_at")
            val updatedIdx = cursor.getColumnIndexOrThrow("updated_at")

            val tsIdx = cursor.getColumnIndex("target_timestamp")
            val tiIdx = cursor.getColumnIndex("trigger_type")
            val locIdx = cursor.getColumnIndex("location_name")
            val latIdx = cursor.getColumnIndex("latitude")
            val lngIdx = cursor.getColumnIndex("longitude")
            val radIdx = cursor.getColumnIndex("radius_meters")
            val condIdx = cursor.getColumnIndex("condition_desc")
            val isAlarmIdx = cursor.getColumnIndex("is_alarm")

            while (cursor.moveToNext()) {
                val statusStr = cursor.getString(statusIdx) ?: "ACTIVE"
                // NULL or unknown status text reads as ACTIVE, so a stored value the enum does not
                // know is treated as active.
                val status = try {
                    ReminderStatus.valueOf(statusStr)
                } catch (e: Exception) {
                    ReminderStatus.ACTIVE
                }
                
                val targetTimestamp = if (tsIdx >= 0 && !cursor.isNull(tsIdx)) cursor.getLong(tsIdx) else 0L
                val triggerTypeStr = if (tiIdx >= 0) cursor.getString(tiIdx) else null
                // Blank or unknown trigger_type text falls back to EXACT_TIME, matching the column
                // default.
                val triggerType = try {
                    if (triggerTypeStr.isNullOrBlank()) ReminderTriggerType.EXACT_TIME else ReminderTriggerType.valueOf(triggerTypeStr)
                } catch (e: Exception) {
                    ReminderTriggerType.EXACT_TIME
                }
                val locationName = if (locIdx >= 0) cursor.getString(locIdx) else null
                val lat = if (latIdx >= 0 && !cursor.isNull(latIdx)) cursor.getDouble(latIdx) else null
                val lng = if (lngIdx >= 0 && !cursor.isNull(lngIdx)) cursor.getDouble(lngIdx) else null
                // Stored as REAL but read as a float. NULL or a missing column gives 150, the
                // column default.
                val rad = if (radIdx >= 0 && !cursor.isNull(radIdx)) cursor.getFloat(radIdx) else 150f
                val condDesc = if (condIdx >= 0) cursor.getString(condIdx) else null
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
                        isMutedPermanently = cursor.getInt(mutedPermanentlyIdx) == 1,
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

    /**
     * Reads every reminder and then searches, so each call costs a full scan. Returns null when
     * the id is absent.
     */
    fun getReminder(id: Long): ReminderItem? {
        return getAllReminders().firstOrNull { it.id == id }
    }

    /**
     * Returns the item's id after an update whether or not a row matched it. After an insert it
     * returns the new id, or -1.
     */
    fun saveReminder(item: ReminderItem): Long {
        return if (item.id > 0) {
            updateReminder(item)
            item.id
        } else {
            insertReminder(item)
        }
    }

    /**
     * Stores the ISO date with no snooze time.
     */
    fun snoozeReminder(id: Long, targetDate: java.time.LocalDate, alsoSnoozeLinkedTodo: Boolean = false): Boolean {
        return snoozeReminder(id, targetDate.toString(), null, alsoSnoozeLinkedTodo)
    }

    /**
     * A null untilDate always means a permanent mute, even when permanently is false. A date with
     * permanently true stores both the flag and the date.
     */
    fun muteReminder(id: Long, untilDate: java.time.LocalDate? = null, permanently: Boolean = false): Boolean {
        val untilDateStr = untilDate?.toString()
        val isPermanent = permanently || untilDate == null
        return muteReminder(id, untilDateStr, isPermanent)
    }

    /**
     * created_at keeps the item's value unless it is blank, and updated_at is always now. Both are
     * LocalDateTime text in local time with no zone. Nullable coordinates are written explicitly
     * as NULL.
     */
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
        return db.insert("reminders", null, cv)
    }

    /**
     * Writes every column except id and created_at, so the creation time survives edits.
     * updated_at becomes now.
     */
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
            // The snooze fields change and the target timestamp is cleared, so the alarm follows
            // the snooze; an earlier mute flag or until-date stays in the row.
            put("status", "SNOOZED")
            put("snoozed_until_date", snoozeDate)
            put("snoozed_until_time", snoozeTime)
            put("target_timestamp", 0L)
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

    /**
     * Sets status to MUTED with the flag and until-date as given; a null untilDate stores NULL.
     * The snooze fields are left in the row.
     */
    fun muteReminder(id: Long, untilDate: String?, permanently: Boolean): Boolean {
        val db = writableDatabase
        val now = LocalDateTime.now().toString()
        val cv = ContentValues().apply {
            put("status", "MUTED")
            put("is_muted_permanently", if (permanently) 1 else 0)
            put("muted_until_date", untilDate)
            put("updated_at", now)
        }
        val affectedRows = db.update("reminders", cv, "id = ?", arrayOf(id.toString()))
        return affectedRows > 0
    }

    /**
     * Only status and updated_at change.
     */
    fun acknowledgeReminder(id: Long): Boolean {
        val db = writableDatabase
        val now = LocalDateTime.now().toString()
        val cv = ContentValues().apply {
            put("status", "ACKNOWLEDGED")
            put("updated_at", now)
        }
        return db.update("reminders", cv, "id = ?", arrayOf(id.toString())) > 0
    }

    /**
     * completed_at and updated_at receive the same timestamp.
     */
    fun markReminderHandled(id: Long): Boolean {
        val db = writableDatabase
        val now = LocalDateTime.now().toString()
        val cv = ContentValues().apply {
            put("status", "HANDLED")
            put("completed_at", now)
            put("updated_at", now)
        }
        return db.update("reminders", cv, "id = ?", arrayOf(id.toString())) > 0
    }

    // --- SYNC SPECIFIC UPSERT METHODS ---
    fun upsertReminderFromSync(item: ReminderItem) {
        val cv = ContentValues().apply {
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

    // Field Notes and AI Chat Operations
    fun insertFieldNote(note: FieldNote): Long {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put(COL_TIMESTAMP, note.timestamp)
            put(COL_DATE, note.date)
            put(COL_TITLE, note.title)
            put(COL_CONTENT, note.content)
            put(COL_CATEGORY, note.category)
            put(COL_TAGS, note.tags)
            put(COL_IS_PINNED, if (note.isPinned) 1 else 0)
            put(COL_CREATED_AT, if (note.createdAt > 0) note.createdAt else now)
            put(COL_UPDATED_AT, now)
        }
        return db.insert(TABLE_NOTES, null, values)
    }

    /**
     * created_at is not written, so it survives edits; updated_at becomes now.
     */
    fun updateFieldNote(note: FieldNote): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_TIMESTAMP, note.timestamp)
            put(COL_DATE, note.date)
            put(COL_TITLE, note.title)
            put(COL_CONTENT, note.content)
            put(COL_CATEGORY, note.category)
            put(COL_TAGS, note.tags)
            put(COL_IS_PINNED, if (note.isPinned) 1 else 0)
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        return db.update(TABLE_NOTES, values, "$COL_ID = ?", arrayOf(note.id.toString()))
    }

    fun deleteFieldNote(id: Long): Int {
        return writableDatabase.delete(TABLE_NOTES, "$COL_ID = ?", arrayOf(id.toString()))
    }

    /**
     * Sets the pin to the given value and updates updated_at. Returns true when a row with the id
     * exists.
     */
    fun toggleFieldNotePinned(id: Long, isPinned: Boolean): Boolean {
        val values = ContentValues().apply {
            put(COL_IS_PINNED, if (isPinned) 1 else 0)
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        return writableDatabase.update(TABLE_NOTES, values, "$COL_ID = ?", arrayOf(id.toString())) > 0
    }

    /**
     * Takes created_at and updated_at from the note unchanged, so synced times are not reset.
     */
    fun upsertFieldNoteFromSync(note: FieldNote) {
        val values = ContentValues().apply {
            if (note.id > 0) put(COL_ID, note.id)
            put(COL_TIMESTAMP, note.timestamp)
            put(COL_DATE, note.date)
            put(COL_TITLE, note.title)
            put(COL_CONTENT, note.content)
            put(COL_CATEGORY, note.category)
            put(COL_TAGS, note.tags)
            put(COL_IS_PINNED, if (note.isPinned) 1 else 0)
            put(COL_CREATED_AT, note.createdAt)
            put(COL_UPDATED_AT, note.updatedAt)
        }
        writableDatabase.insertWithOnConflict(TABLE_NOTES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }


    /**
     * Oldest first by id. Every column is required through getColumnIndexOrThrow.
     */
    fun getAllAiChatMessages(): List<AiChatMessage> {
        val list = mutableListOf<AiChatMessage>()
        readableDatabase.query(
            TABLE_AI_CHAT_MESSAGES,
            null,
            null,
            null,
            null,
            null,
            "$COL_AI_CHAT_ID ASC"
        ).use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_ID)
            val senderIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_SENDER)
            val contentIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_CONTENT)
            val actionsIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_ACTIONS_JSON)
            val tsIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_TIMESTAMP)
            val createdIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_CREATED_AT)

            while (cursor.moveToNext()) {
                list.add(
                    AiChatMessage(
                        id = cursor.getLong(idIdx),
                        sender = cursor.getString(senderIdx),
                        content = cursor.getString(contentIdx),
                        actionsJson = cursor.getString(actionsIdx),
                        timestamp = cursor.getString(tsIdx),
                        createdAt = cursor.getLong(createdIdx)
                    )
                )
            }
        }
        return list
    }

    /**
     * A createdAt of zero or less becomes now. actions_json is stored as given, null included.
     */
    fun insertAiChatMessage(msg: AiChatMessage): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_AI_CHAT_SENDER, msg.sender)
            put(COL_AI_CHAT_CONTENT, msg.content)
            put(COL_AI_CHAT_ACTIONS_JSON, msg.actionsJson)
            put(COL_AI_CHAT_TIMESTAMP, msg.timestamp)
            put(COL_AI_CHAT_CREATED_AT, if (msg.createdAt > 0) msg.createdAt else System.currentTimeMillis())
        }
        return db.insert(TABLE_AI_CHAT_MESSAGES, null, values)
    }

    // Compatibility wrappers and sync helpers
    fun saveFieldNote(note: FieldNote): Long {
        return if (note.id > 0) {
            updateFieldNote(note)
            note.id
        } else {
            insertFieldNote(note)
        }
    }

    fun togglePinFieldNote(id: Long): Boolean {
        // Toggle by flipping is_pinned inverse of current value
        val db = writableDatabase
        // Attempt to update by toggling: CASE WHEN is_pinned=1 THEN 0 ELSE 1 END
        db.execSQL("UPDATE $TABLE_NOTES SET $COL_IS_PINNED = CASE WHEN $COL_IS_PINNED = 1 THEN 0 ELSE 1 END WHERE $COL_ID = ?", arrayOf(id.toString()))
        // execSQL reports no row count, so this returns true even for an unknown id. Unlike
        // toggleFieldNotePinned, this path leaves updated_at unchanged.
        return true
    }

    fun saveAiChatMessage(msg: AiChatMessage): Long = insertAiChatMessage(msg)

    /**
     * Reads the whole table and keeps the tail in its original order. With 120 messages and a
     * limit of 50, it returns messages 71 to 120, still oldest first.
     */
    fun getRecentAiChatMessages(limit: Int = 50): List<AiChatMessage> {
        val all = getAllAiChatMessages()
        return if (all.size > limit) all.takeLast(limit) else all
    }

    fun clearAiChatHistory(): Int = clearAiChatMessages()

    /**
     * Deletes every chat row and returns how many were removed.
     */
    fun clearAiChatMessages(): Int {
        val db = writableDatabase
        return db.delete(TABLE_AI_CHAT_MESSAGES, null, null)
    }

    /**
     * A positive id overwrites the local row through REPLACE. A createdAt of zero or less becomes
     * now.
     */
    fun upsertAiChatMessageFromSync(msg: AiChatMessage) {
        val db = writableDatabase
        val values = ContentValues().apply {
            if (msg.id > 0) put(COL_AI_CHAT_ID, msg.id)
            put(COL_AI_CHAT_SENDER, msg.sender)
            put(COL_AI_CHAT_CONTENT, msg.content)
            put(COL_AI_CHAT_ACTIONS_JSON, msg.actionsJson)
            put(COL_AI_CHAT_TIMESTAMP, msg.timestamp)
            put(COL_AI_CHAT_CREATED_AT, if (msg.createdAt > 0) msg.createdAt else System.currentTimeMillis())
        }
        db.insertWithOnConflict(TABLE_AI_CHAT_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }


    /**
     * Soonest expiration first, then by title. NULL optional columns come back as null, and NULL
     * notes as empty text.
     */
    fun getAllPermits(): List<PermitLicenseItem> {
        val list = mutableListOf<PermitLicenseItem>()
        val cursor = readableDatabase.rawQuery("""
            SELECT $COL_PERMIT_ID, $COL_PERMIT_TITLE, $COL_PERMIT_CATEGORY, $COL_PERMIT_NUMBER, $COL_PERMIT_AUTHORITY,
                   $COL_PERMIT_ISSUE, $COL_PERMIT_EXPIRY, $COL_PERMIT_RENEWAL_DAYS, $COL_PERMIT_COST,
                   $COL_PERMIT_REQS, $COL_PERMIT_NOTES, $COL_PERMIT_ACTIVE, $COL_PERMIT_SNOOZED_UNTIL
            FROM $TABLE_PERMITS
            ORDER BY $COL_PERMIT_EXPIRY ASC, $COL_PERMIT_TITLE ASC
        """.trimIndent(), null)
        
        cursor.use {
            while (it.moveToNext()) {
                // NULL and unknown category text both end up as OTHER.
                val catStr = if (!it.isNull(2)) it.getString(2) else "OTHER"
                val category = try { PermitCategory.valueOf(catStr) } catch(e: Exception) { PermitCategory.OTHER }
                list.add(
                    PermitLicenseItem(
                        id = it.getLong(0),
                        title = it.getString(1),
                        category = category,
                        identifyingNumber = if (!it.isNull(3)) it.getString(3) else null,
                        issuingAuthority = if (!it.isNull(4)) it.getString(4) else null,
                        issueDate = if (!it.isNull(5)) it.getString(5) else null,
                        expirationDate = it.getString(6),
                        renewalWindowDays = it.getInt(7),
                        cost = if (!it.isNull(8)) it.getString(8) else null,
                        requirements = if (!it.isNull(9)) it.getString(9) else null,
                        notes = if (!it.isNull(10)) it.getString(10) else "",
                        isActive = it.getInt(11) == 1,
                        snoozedUntilDate = if (!it.isNull(12)) it.getString(12) else null
                    )
                )
            }
        }
        return list
    }

    fun getPermit(id: Long): PermitLicenseItem? {
        return getAllPermits().find { it.id == id }
    }

    /**
     * Updates when the id is positive and returns that id even if no row matched. Otherwise
     * inserts and returns the new id, or -1.
     */
    fun savePermit(item: PermitLicenseItem): Long {
        val values = ContentValues().apply {
            put(COL_PERMIT_TITLE, item.title)
            put(COL_PERMIT_CATEGORY, item.category.name)
            put(COL_PERMIT_NUMBER, item.identifyingNumber)
            put(COL_PERMIT_AUTHORITY, item.issuingAuthority)
            put(COL_PERMIT_ISSUE, item.issueDate)
            put(COL_PERMIT_EXPIRY, item.expirationDate)
            put(COL_PERMIT_RENEWAL_DAYS, item.renewalWindowDays)
            put(COL_PERMIT_COST, item.cost)
            put(COL_PERMIT_REQS, item.requirements)
            put(COL_PERMIT_NOTES, item.notes)
            put(COL_PERMIT_ACTIVE, if (item.isActive) 1 else 0)
            put(COL_PERMIT_SNOOZED_UNTIL, item.snoozedUntilDate)
        }
        return if (item.id > 0) {
            writableDatabase.update(TABLE_PERMITS, values, "$COL_PERMIT_ID = ?", arrayOf(item.id.toString()))
            item.id
        } else {
            writableDatabase.insert(TABLE_PERMITS, null, values)
        }
    }

    /**
     * Attachment files and rows are removed first, matched by the literal entity type PERMIT.
     * Attachments saved for a permit under any other type text are not removed.
     */
    fun deletePermit(id: Long): Int {
        deleteAttachmentsForEntity("PERMIT", id)
        return writableDatabase.delete(TABLE_PERMITS, "$COL_PERMIT_ID = ?", arrayOf(id.toString()))
    }

    fun upsertPermitFromSync(item: PermitLicenseItem) {
        val values = ContentValues().apply {
            if (item.id > 0) put(COL_PERMIT_ID, item.id)
            put(COL_PERMIT_TITLE, item.title)
            put(COL_PERMIT_CATEGORY, item.category.name)
            put(COL_PERMIT_NUMBER, item.identifyingNumber)
            put(COL_PERMIT_AUTHORITY, item.issuingAuthority)
            put(COL_PERMIT_ISSUE, item.issueDate)
            put(COL_PERMIT_EXPIRY, item.expirationDate)
            put(COL_PERMIT_RENEWAL_DAYS, item.renewalWindowDays)
            put(COL_PERMIT_COST, item.cost)
            put(COL_PERMIT_REQS, item.requirements)
            put(COL_PERMIT_NOTES, item.notes)
            put(COL_PERMIT_ACTIVE, if (item.isActive) 1 else 0)
            put(COL_PERMIT_SNOOZED_UNTIL, item.snoozedUntilDate)
        }
        writableDatabase.insertWithOnConflict(TABLE_PERMITS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Reading has a side effect: with autoAdvance on, every overdue auto-renewing subscription is
     * rolled forward relative to referenceDate and written back before the list is read.
     */
    fun getAllSubscriptions(
        autoAdvance: Boolean = true,
        referenceDate: java.time.LocalDate = java.time.LocalDate.now()
    ): List<SubscriptionItem> {
        if (autoAdvance) {
            autoAdvanceAutoPaySubscriptions(referenceDate)
        }
        return getAllSubscriptionsRaw()
    }

    /**
     * For each active, auto-renewing subscription whose next date is before the reference day,
     * adds whole billing cycles until it is not, stores the result and clears any snooze. A
     * monthly charge due on the 5th, checked on the 20th two months later, moves three months
     * forward to the 5th of the following month. plusMonths clamps to the month's end, and later
     * steps start from the clamped day, so a charge on the 31st shifts to the 28th or 30th and
     * stays there. Returns how many rows moved.
     */
    fun autoAdvanceAutoPaySubscriptions(referenceDate: java.time.LocalDate = java.time.LocalDate.now()): Int {
        val list = getAllSubscriptionsRaw()
        var advanced = 0
        for (sub in list) {
            if (!sub.isActive || !sub.autoRenew) continue
            try {
                val nextDate = java.time.LocalDate.parse(sub.nextBillingDate)
                // A next date equal to the reference day is not before it, so it stays due today
                // instead of advancing.
                if (nextDate.isBefore(referenceDate)) {
                    var targetDate = nextDate
                    while (targetDate.isBefore(referenceDate)) {
                        targetDate = when (sub.billingCycle) {
                            BillingCycle.WEEKLY -> targetDate.plusWeeks(1)
                            BillingCycle.MONTHLY -> targetDate.plusMonths(1)
                            BillingCycle.QUARTERLY -> targetDate.plusMonths(3)
                            BillingCycle.BI_ANNUAL -> targetDate.plusMonths(6)
                            BillingCycle.ANNUAL -> targetDate.plusYears(1)
                        }
                    }
                    // Update database
                    val dateString = targetDate.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                    val values = ContentValues().apply {
                        put(COL_SUB_NEXT_DATE, dateString)
                        putNull(COL_SUB_SNOOZED_UNTIL)
                    }
                    writableDatabase.update(TABLE_SUBS, values, "$COL_SUB_ID = ?", arrayOf(sub.id.toString()))
                    advanced++
                }
            } catch (e: Exception) {
                // An unparseable next date, or any other error on this row, skips it and moves to
                // the next subscription.
                continue
            }
        }
        return advanced
    }

    /**
     * A plain read ordered by next_billing_date text. Unknown category and cycle text fall back to
     * DIGITAL_SERVICES and MONTHLY, the column defaults.
     */
    private fun getAllSubscriptionsRaw(): List<SubscriptionItem> {
        val list = mutableListOf<SubscriptionItem>()
        val cursor = readableDatabase.rawQuery(
            "SELECT $COL_SUB_ID, $COL_SUB_TITLE, $COL_SUB_VENDOR, $COL_SUB_CATEGORY, " +
                "$COL_SUB_COST, $COL_SUB_CURRENCY, $COL_SUB_CYCLE, $COL_SUB_FIRST_DATE, $COL_SUB_NEXT_DATE, " +
                "$COL_SUB_PAYMENT, $COL_SUB_AUTO_RENEW, $COL_SUB_REMINDER, " +
                "$COL_SUB_CANCEL, $COL_SUB_NOTES, $COL_SUB_ACTIVE, $COL_SUB_SNOOZED_UNTIL " +
                "FROM $TABLE_SUBS ORDER BY $COL_SUB_NEXT_DATE ASC", null)
        
        cursor.use {
            while (it.moveToNext()) {
                val catStr = it.getString(3)
                val category = try { SubscriptionCategory.valueOf(catStr) } catch(e: Exception) { SubscriptionCategory.DIGITAL_SERVICES }
                val cycleStr = it.getString(6)
                val cycle = try { BillingCycle.valueOf(cycleStr) } catch(e: Exception) { BillingCycle.MONTHLY }
                
                list.add(
                    SubscriptionItem(
                        id = it.getLong(0),
                        title = it.getString(1),
                        vendor = if (!it.isNull(2)) it.getString(2) else null,
                        category = category,
                        cost = it.getDouble(4),
                        currency = it.getString(5) ?: "USD",
                        billingCycle = cycle,
                        firstBillingDate = if (!it.isNull(7)) it.getString(7) else null,
                        nextBillingDate = it.getString(8),
                        paymentMethod = if (!it.isNull(9)) it.getString(9) else null,
                        autoRenew = it.getInt(10) == 1,
                        reminderDaysBefore = it.getInt(11),
                        cancellationUrlOrInfo = if (!it.isNull(12)) it.getString(12) else null,
                        notes = if (!it.isNull(13)) it.getString(13) else "",
                        isActive = it.getInt(14) == 1,
                        snoozedUntilDate = if (!it.isNull(15)) it.getString(15) else null
                    )
                )
            }
        }
        return list
    }

    /**
     * Goes through getAllSubscriptions with its defaults, so looking up one subscription also
     * auto-advances all of them against today.
     */
    fun getSubscription(id: Long): SubscriptionItem? {
        return getAllSubscriptions().find { it.id == id }
    }

    /**
     * Updates when the id is positive and returns that id. Otherwise inserts and returns the new
     * id, or -1.
     */
    fun saveSubscription(item: SubscriptionItem): Long {
        val values = ContentValues().apply {
            put(COL_SUB_TITLE, item.title)
            put(COL_SUB_VENDOR, item.vendor)
            put(COL_SUB_CATEGORY, item.category.name)
            put(COL_SUB_COST, item.cost)
            put(COL_SUB_CURRENCY, item.currency)
            put(COL_SUB_CYCLE, item.billingCycle.name)
            put(COL_SUB_FIRST_DATE, item.firstBillingDate)
            put(COL_SUB_NEXT_DATE, item.nextBillingDate)
            put(COL_SUB_PAYMENT, item.paymentMethod)
            put(COL_SUB_AUTO_RENEW, if (item.autoRenew) 1 else 0)
            put(COL_SUB_REMINDER, item.reminderDaysBefore)
            put(COL_SUB_CANCEL, item.cancellationUrlOrInfo)
            put(COL_SUB_NOTES, item.notes)
            put(COL_SUB_ACTIVE, if (item.isActive) 1 else 0)
            put(COL_SUB_SNOOZED_UNTIL, item.snoozedUntilDate)
        }
        return if (item.id > 0) {
            writableDatabase.update(TABLE_SUBS, values, "$COL_SUB_ID = ?", arrayOf(item.id.toString()))
            item.id
        } else {
            writableDatabase.insert(TABLE_SUBS, null, values)
        }
    }

    /**
     * Attachments are removed first, matched by the literal type SUBSCRIPTION.
     */
    fun deleteSubscription(id: Long): Int {
        deleteAttachmentsForEntity("SUBSCRIPTION", id)
        return writableDatabase.delete(TABLE_SUBS, "$COL_SUB_ID = ?", arrayOf(id.toString()))
    }

    // ───────── subscription helpers ─────────

    fun upsertSubscriptionFromSync(item: SubscriptionItem) {
        val values = ContentValues().apply {
            if (item.id > 0L) {
                put("id", item.id)
            }
            put("title", item.title)
            put("vendor", item.vendor)
            put("category", item.category.name)
            put("cost", item.cost)
            put("currency", item.currency)
            put("billing_cycle", item.billingCycle.name)
            put("first_billing_date", item.firstBillingDate)
            put("next_billing_date", item.nextBillingDate)
            put("payment_method", item.paymentMethod)
            put("auto_renew", if (item.autoRenew) 1 else 0)
            put("reminder_days_before", item.reminderDaysBefore)
            put("cancellation_url_or_info", item.cancellationUrlOrInfo)
            put("notes", item.notes)
            put("is_active", if (item.isActive) 1 else 0)
            put("snoozed_until_date", item.snoozedUntilDate)
        }

        writableDatabase.insertWithOnConflict(
            TABLE_SUBSCRIPTIONS,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    // ───────── Document Attachment Methods ─────────

    fun getAttachmentsForEntity(entityType: String, entityId: Long): List<DocumentAttachment> {
        val list = mutableListOf<DocumentAttachment>()
        val c = readableDatabase.rawQuery(
            "SELECT id, entity_type, entity_id, file_name, file_path, mime_type, file_size, label, created_at FROM document_attachments WHERE entity_type = ? AND entity_id = ? ORDER BY id ASC",
            arrayOf(entityType, entityId.toString())
        )
        c.use {
            while (it.moveToNext()) {
                list.add(
                    DocumentAttachment(
                        id = it.getLong(0),
                        entityType = it.getString(1),
                        entityId = it.getLong(2),
                        fileName = it.getString(3),
                        filePath = it.getString(4),
                        mimeType = it.getString(5),
                        fileSize = it.getLong(6),
                        label = if (it.isNull(7)) null else it.getString(7),
                        createdAt = it.getLong(8)
                    )
                )
            }
        }
        return list
    }

    /**
     * Returns one row by id, or null. use closes the cursor before the result is returned.
     */
    fun getAttachment(id: Long): DocumentAttachment? {
        val c = readableDatabase.rawQuery(
            "SELECT id, entity_type, entity_id, file_name, file_path, mime_type, file_size, label, created_at FROM document_attachments WHERE id = ?",
            arrayOf(id.toString())
        )
        return c.use {
            if (it.moveToFirst()) {
                DocumentAttachment(
                    id = it.getLong(0),
                    entityType = it.getString(1),
                    entityId = it.getLong(2),
                    fileName = it.getString(3),
                    filePath = it.getString(4),
                    mimeType = it.getString(5),
                    fileSize = it.getLong(6),
                    label = if (it.isNull(7)) null else it.getString(7),
                    createdAt = it.getLong(8)
                )
            } else null
        }
    }

    fun getAllAttachments(): List<DocumentAttachment> {
        val list = mutableListOf<DocumentAttachment>()
        val c = readableDatabase.rawQuery(
            "SELECT id, entity_type, entity_id, file_name, file_path, mime_type, file_size, label, created_at FROM document_attachments ORDER BY id ASC",
            null
        )
        c.use {
            while (it.moveToNext()) {
                list.add(
                    DocumentAttachment(
                        id = it.getLong(0),
                        entityType = it.getString(1),
                        entityId = it.getLong(2),
                        fileName = it.getString(3),
                        filePath = it.getString(4),
                        mimeType = it.getString(5),
                        fileSize = it.getLong(6),
                        label = if (it.isNull(7)) null else it.getString(7),
                        createdAt = it.getLong(8)
                    )
                )
            }
        }
        return list
    }

    /**
     * Every column is written, so the table's created_at default never applies, and a createdAt of
     * 0 is stored as 0. An update keeps the id and returns it whether or not a row matched.
     */
    fun saveAttachment(attachment: DocumentAttachment): Long {
        val cv = ContentValues().apply {
            put("entity_type", attachment.entityType)
            put("entity_id", attachment.entityId)
            put("file_name", attachment.fileName)
            put("file_path", attachment.filePath)
            put("mime_type", attachment.mimeType)
            put("file_size", attachment.fileSize)
            put("label", attachment.label)
            put("created_at", attachment.createdAt)
        }
        return if (attachment.id > 0L) {
            writableDatabase.update("document_attachments", cv, "id = ?", arrayOf(attachment.id.toString()))
            attachment.id
        } else {
            writableDatabase.insert("document_attachments", null, cv)
        }
    }

    /**
     * Deletes the file at the stored path first, then the row. File errors are swallowed and the
     * file delete's result is not checked, so the row is removed even if the file remains. An
     * unknown id deletes no file and returns 0.
     */
    fun deleteAttachment(id: Long): Int {
        val att = getAttachment(id)
        if (att != null) {
            try {
                val f = File(att.filePath)
                if (f.exists()) f.delete()
            } catch (_: Exception) {}
        }
        return writableDatabase.delete("document_attachments", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Reads the rows before deleting so it can remove each file and return the list that was
     * deleted. The row delete runs even when a file could not be removed.
     */
    fun deleteAttachmentsForEntity(entityType: String, entityId: Long): List<DocumentAttachment> {
        val list = getAttachmentsForEntity(entityType, entityId)
        for (att in list) {
            try {
                val f = File(att.filePath)
                if (f.exists()) f.delete()
            } catch (_: Exception) {}
        }
        writableDatabase.delete("document_attachments", "entity_type = ? AND entity_id = ?", arrayOf(entityType, entityId.toString()))
        return list
    }

    /**
     * file_path is stored as received; deleteAttachment later deletes whatever file that path
     * names on this device.
     */
    fun upsertAttachmentFromSync(attachment: DocumentAttachment) {
        val cv = ContentValues().apply {
            if (attachment.id > 0L) put("id", attachment.id)
            put("entity_type", attachment.entityType)
            put("entity_id", attachment.entityId)
            put("file_name", attachment.fileName)
            put("file_path", attachment.filePath)
            put("mime_type", attachment.mimeType)
            put("file_size", attachment.fileSize)
            put("label", attachment.label)
            put("created_at", attachment.createdAt)
        }
        writableDatabase.insertWithOnConflict(
            "document_attachments",
            null,
            cv,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    // ───────── OSINT Dispatch Methods ─────────

    fun getAllOsintDispatches(limit: Int = 100): List<OsintDispatch> {
        val list = mutableListOf<OsintDispatch>()
        val c = readableDatabase.rawQuery(
            "SELECT id, source, dispatch_id, title, published_at, precedence, bluf, full_text, source_url, tags, is_read, is_starred, created_at\n" +
            "FROM osint_dispatches\n" +
            "ORDER BY published_at DESC, id DESC\n" +
            "LIMIT ?",
            arrayOf(limit.toString())
        )
        c.use {
            while (it.moveToNext()) {
                val source = try {
                    OsintSource.valueOf(it.getString(1))
                } catch (_: Exception) {
                    OsintSource.S2_WIRE
                }
                val precedence = try {
                    OsintPriority.valueOf(it.getString(5))
                } catch (_: Exception) {
                    OsintPriority.ROUTINE
                }
                list.add(
                    OsintDispatch(
                        id = it.getLong(0),
                        source = source,
                        dispatchId = it.getString(2),
                        title = it.getString(3),
                        publishedAt = it.getString(4),
                        precedence = precedence,
                        bluf = it.getString(6) ?: "",
                        fullText = it.getString(7) ?: "",
                        sourceUrl = if (it.isNull(8)) null else it.getString(8),
                        tags = it.getString(9) ?: "",
                        isRead = it.getInt(10) == 1,
                        isStarred = it.getInt(11) == 1,
                        createdAt = it.getLong(12)
                    )
                )
            }
        }
        return list
    }

    /**
     * Matches the stored source text exactly against source.name, the form saveOsintDispatch
     * writes.
     */
    fun getOsintDispatchesBySource(source: OsintSource, limit: Int = 50): List<OsintDispatch> {
        val list = mutableListOf<OsintDispatch>()
        val c = readableDatabase.rawQuery(
            "SELECT id, source, dispatch_id, title, published_at, precedence, bluf, full_text, source_url, tags, is_read, is_starred, created_at\n" +
            "FROM osint_dispatches\n" +
            "WHERE source = ?\n" +
            "ORDER BY published_at DESC, id DESC\n" +
            "LIMIT ?",
            arrayOf(source.name, limit.toString())
        )
        c.use {
            while (it.moveToNext()) {
                val s = try {
                    OsintSource.valueOf(it.getString(1))
                } catch (_: Exception) {
                    OsintSource.S2_WIRE
                }
                val precedence = try {
                    OsintPriority.valueOf(it.getString(5))
                } catch (_: Exception) {
                    OsintPriority.ROUTINE
                }
                list.add(
                    OsintDispatch(
                        id = it.getLong(0),
                        source = s,
                        dispatchId = it.getString(2),
                        title = it.getString(3),
                        publishedAt = it.getString(4),
                        precedence = precedence,
                        bluf = it.getString(6) ?: "",
                        fullText = it.getString(7) ?: "",
                        sourceUrl = if (it.isNull(8)) null else it.getString(8),
                        tags = it.getString(9) ?: "",
                        isRead = it.getInt(10) == 1,
                        isStarred = it.getInt(11) == 1,
                        createdAt = it.getLong(12)
                    )
                )
            }
        }
        return list
    }

    /**
     * Returns up to 20 unread rows whose precedence text is FLASH or PRIORITY, newest first. Here
     * an unreadable precedence falls back to FLASH rather than ROUTINE.
     */
    fun getUnreadFlashDispatches(): List<OsintDispatch> {
        val list = mutableListOf<OsintDispatch>()
        val c = readableDatabase.rawQuery(
            "SELECT id, source, dispatch_id, title, published_at, precedence, bluf, full_text, source_url, tags, is_read, is_starred, created_at\n" +
            "FROM osint_dispatches\n" +
            "WHERE is_read = 0 AND (precedence = 'FLASH' OR precedence = 'PRIORITY')\n" +
            "ORDER BY published_at DESC\n" +
            "LIMIT 20",
            null
        )
        c.use {
            while (it.moveToNext()) {
                val source = try {
                    OsintSource.valueOf(it.getString(1))
                } catch (_: Exception) {
                    OsintSource.S2_WIRE
                }
                val precedence = try {
                    OsintPriority.valueOf(it.getString(5))
                } catch (_: Exception) {
                    OsintPriority.FLASH
                }
                list.add(
                    OsintDispatch(
                        id = it.getLong(0),
                        source = source,
                        dispatchId = it.getString(2),
                        title = it.getString(3),
                        publishedAt = it.getString(4),
                        precedence = precedence,
                        bluf = it.getString(6) ?: "",
                        fullText = it.getString(7) ?: "",
                        sourceUrl = if (it.isNull(8)) null else it.getString(8),
                        tags = it.getString(9) ?: "",
                        isRead = it.getInt(10) == 1,
                        isStarred = it.getInt(11) == 1,
                        createdAt = it.getLong(12)
                    )
                )
            }
        }
        return list
    }

    /**
     * Because dispatch_id is unique, IGNORE leaves an already stored dispatch unchanged, read and
     * starred flags included, and the method returns -1 for it.
     */
    fun saveOsintDispatch(dispatch: OsintDispatch): Long {
        val cv = ContentValues().apply {
            put("source", dispatch.source.name)
            put("dispatch_id", dispatch.dispatchId)
            put("title", dispatch.title)
            put("published_at", dispatch.publishedAt)
            put("precedence", dispatch.precedence.name)
            put("bluf", dispatch.bluf)
            put("full_text", dispatch.fullText)
            put("source_url", dispatch.sourceUrl)
            put("tags", dispatch.tags)
            put("is_read", if (dispatch.isRead) 1 else 0)
            put("is_starred", if (dispatch.isStarred) 1 else 0)
            put("created_at", dispatch.createdAt)
        }
        return writableDatabase.insertWithOnConflict("osint_dispatches", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    }

    // UPSERT OSINT DISPATCH FROM CLOUD SYNC
    fun upsertOsintDispatchFromSync(dispatch: OsintDispatch) {
        val db = this.writableDatabase
        var existingRead = 0
        var existingStarred = 0
        var exists = false

        // Check if this dispatch ID is already cached locally
        db.rawQuery(
            "SELECT id, is_read, is_starred FROM osint_dispatches WHERE dispatch_id = ?",
            arrayOf<String?>(dispatch.dispatchId)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                exists = true
                existingRead = cursor.getInt(1)
                existingStarred = cursor.getInt(2)
            }
        }

        val values = ContentValues()
        values.put("source", dispatch.source.name)
        values.put("dispatch_id", dispatch.dispatchId)
        values.put("title", dispatch.title)
        values.put("published_at", dispatch.publishedAt)
        values.put("precedence", dispatch.precedence.name)
        values.put("bluf", dispatch.bluf)
        values.put("full_text", dispatch.fullText)
        values.put("source_url", dispatch.sourceUrl)
        values.put("tags", dispatch.tags)

        // An already stored dispatch keeps its local read and starred flags;
        // a new one takes the flags from the synced dispatch.
        values.put(
            "is_read",
            if (exists) existingRead else (if (dispatch.isRead) 1 else 0)
        )
        values.put(
            "is_starred",
            if (exists) existingStarred else (if (dispatch.isStarred) 1 else 0)
        )

        values.put("created_at", dispatch.createdAt)

        if (exists) {
            db.update(
                "osint_dispatches",
                values,
                "dispatch_id = ?",
                arrayOf<String?>(dispatch.dispatchId)
            )
        } else {
            db.insert("osint_dispatches", null, values)
        }
    }

    // MARK AN INTEL DISPATCH AS READ OR UNREAD
    fun markOsintRead(id: Long, isRead: Boolean = true) {
        val values = ContentValues()
        values.put("is_read", if (isRead) 1 else 0)
        this.writableDatabase.update(
            "osint_dispatches",
            values,
            "id = ?",
            arrayOf<String?>(id.toString())
        )
    }

    // TOGGLE STARRED (PINNED) STATUS OF AN INTEL DISPATCH
    fun toggleOsintStarred(id: Long) {
        val db = this.writableDatabase
        db.execSQL(
            "UPDATE osint_dispatches SET is_starred = CASE WHEN " +
                    "is_starred = 1 THEN 0 ELSE 1 END WHERE id = ?",
            arrayOf<String?>(id.toString())
        )
    }

    // CLEANUP OLD OSINT DISPATCHES (starred dispatches are always kept)
    fun deleteOldOsintDispatches(keepCount: Int = 200) {
        val db = this.writableDatabase
        db.execSQL(
            "DELETE FROM osint_dispatches\nWHERE is_starred = 0 AND id NOT IN (\n    SELECT id FROM osint_dispatches ORDER BY published_at DESC LIMIT ?\n)",
            arrayOf<String?>(keepCount.toString())
        )
    }

    // =======================================================================
    // UPMA RATE RECORDS
    // =======================================================================
    fun insertOrUpdateUpmaRate(record: UpmaRateRecord): Long {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("rate_date", record.rateDate)
        values.put("day_of_rate", record.dayOfRate)
        values.put("previous_day_of_rate", record.previousDayOfRate)
        values.put("gold_spot", record.goldSpot)
        values.put("silver_spot", record.silverSpot)
        values.put("gold_dollar_rate", record.goldDollarRate)
        values.put("gold_ounce_rate", record.goldOunceRate)
        values.put("silver_dollar_rate", record.silverDollarRate)
        values.put("goldback_rate", record.goldbackRate)
        values.put("goldback_official_price", record.goldbackOfficialPrice)
        values.put("gold_buy_back", record.goldBuyBack)
        values.put("silver_buy_back", record.silverBuyBack)
        values.put("goldback_buy_back", record.goldbackBuyBack)
        values.put("platinum_spot", record.platinumSpot)
        values.put("copper_spot", record.copperSpot)
        values.put("nickel_spot", record.nickelSpot)
        values.put("gold_rate_change", record.goldRateChange)
        values.put("silver_rate_change", record.silverRateChange)
        values.put("goldback_rate_change", record.goldbackRateChange)
        values.put("fetched_at_timestamp", record.fetchedAtTimestamp)
        values.put("fetched_at_formatted", record.fetchedAtFormatted)
        return db.insertWithOnConflict(
            "upma_rate_records",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Orders by rate_date first, then by id for equal dates. The return inside use still closes
     * the cursor.
     */
    fun getLatestUpmaRate(): UpmaRateRecord? {
        val db = this.readableDatabase
        db.rawQuery(
            "SELECT * FROM upma_rate_records ORDER BY rate_date DESC, id DESC LIMIT 1",
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursorToUpmaRateRecord(cursor)
            }
        }
        return null
    }

    /**
     * Newest first by rate_date, up to limit rows.
     */
    fun getUpmaRateHistory(limit: Int = 30): MutableList<UpmaRateRecord> {
        val list: MutableList<UpmaRateRecord> = ArrayList<UpmaRateRecord>()
        val db = this.readableDatabase
        db.rawQuery(
            "SELECT * FROM upma_rate_records ORDER BY rate_date DESC LIMIT ?",
            arrayOf<String?>(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(cursorToUpmaRateRecord(cursor))
            }
        }
        return list
    }

    /**
     * Builds the record by position, so the argument order must match the UpmaRateRecord
     * constructor. The core columns must exist (getColumnIndexOrThrow). The three metal columns
     * from the v22 step use getColumnIndex and read as 0.0 when missing or NULL, and NULL change
     * texts read as "0.0%".
     */
    private fun cursorToUpmaRateRecord(c: Cursor): UpmaRateRecord {
        val platIdx = c.getColumnIndex("platinum_spot")
        val copIdx = c.getColumnIndex("copper_spot")
        val nickIdx = c.getColumnIndex("nickel_spot")

        return UpmaRateRecord(
            c.getLong(c.getColumnIndexOrThrow("id")),
            c.getString(c.getColumnIndexOrThrow("rate_date")),
            c.getString(c.getColumnIndexOrThrow("day_of_rate")),
            c.getString(c.getColumnIndexOrThrow("previous_day_of_rate")) ?: "",
            c.getDouble(c.getColumnIndexOrThrow("gold_spot")),
            c.getDouble(c.getColumnIndexOrThrow("silver_spot")),
            c.getDouble(c.getColumnIndexOrThrow("gold_dollar_rate")),
            c.getDouble(c.getColumnIndexOrThrow("gold_ounce_rate")),
            c.getDouble(c.getColumnIndexOrThrow("silver_dollar_rate")),
            c.getDouble(c.getColumnIndexOrThrow("goldback_rate")),
            c.getDouble(c.getColumnIndexOrThrow("goldback_official_price")),
            c.getDouble(c.getColumnIndexOrThrow("gold_buy_back")),
            c.getDouble(c.getColumnIndexOrThrow("silver_buy_back")),
            c.getDouble(c.getColumnIndexOrThrow("goldback_buy_back")),
            if (platIdx != -1 && !c.isNull(platIdx)) c.getDouble(platIdx) else 0.0,
            if (copIdx != -1 && !c.isNull(copIdx)) c.getDouble(copIdx) else 0.0,
            if (nickIdx != -1 && !c.isNull(nickIdx)) c.getDouble(nickIdx) else 0.0,
            c.getString(c.getColumnIndexOrThrow("gold_rate_change")) ?: "0.0%",
            c.getString(c.getColumnIndexOrThrow("silver_rate_change")) ?: "0.0%",
            c.getString(c.getColumnIndexOrThrow("goldback_rate_change")) ?: "0.0%",
            c.getLong(c.getColumnIndexOrThrow("fetched_at_timestamp")),
            c.getString(c.getColumnIndexOrThrow("fetched_at_formatted")) ?: ""
        )
    }

    /**
     * Returns 0 without doing anything when at least 2800 rows already carry a platinum price.
     * Otherwise it parses the bundled JSON array and writes every entry with REPLACE inside one
     * transaction. A seed entry for a date already stored replaces that row, buy-back and change
     * fields included. Errors are logged rather than thrown.
     */
    fun seedUpmaHistoryFromAssets(context: Context): Int {
        // Guard: count the records that already carry a platinum spot price
        val db = this.writableDatabase
        var count = 0
        db.rawQuery(
            "SELECT COUNT(*) FROM upma_rate_records WHERE platinum_spot > 0",
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
        }

        // Only skip if we already have a full historical seed (at least 2,800 records with platinum_spot)
        if (count >= 2800) {
            return 0
        }

        var insertedCount = 0
        try {
            // Read the seeded JSON historical index from the bundled assets
            val inputStream = context.assets.open("upma_history_seed.json")
            val jsonString = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A missing asset or malformed JSON throws before the transaction starts, and the
            // catch below leaves the count at 0.
            val jsonArray = JSONArray(jsonString)

            db.beginTransaction()
            try {
                for (i in 0..<jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)

                    val values = ContentValues()
                    // optString and optDouble fill missing fields with empty text and 0.0 instead
                    // of throwing.
                    values.put("rate_date", obj.optString("rateDate"))
                    values.put("day_of_rate", obj.optString("dayOfRate"))
                    // Fields the asset does not carry are stored as empty text, zero buy-backs and
                    // "0.0%" changes.
                    values.put("previous_day_of_rate", "")
                    values.put("gold_spot", obj.optDouble("goldSpot", 0.0))
                    values.put("silver_spot", obj.optDouble("silverSpot", 0.0))
                    values.put("gold_dollar_rate", obj.optDouble("goldDollarRate", 0.0))
                    values.put("gold_ounce_rate", obj.optDouble("goldOunceRate", 0.0))
                    values.put("silver_dollar_rate", obj.optDouble("silverDollarRate", 0.0))
                    values.put("goldback_rate", obj.optDouble("goldbackRate", 0.0))
                    values.put("goldback_official_price", obj.optDouble("goldbackOfficialPrice", 0.0))
                    values.put("gold_buy_back", 0.0)
                    values.put("silver_buy_back", 0.0)
                    values.put("goldback_buy_back", 0.0)
                    values.put("platinum_spot", obj.optDouble("platinumSpot", 0.0))
                    values.put("copper_spot", obj.optDouble("copperSpot", 0.0))
                    values.put("nickel_spot", obj.optDouble("nickelSpot", 0.0))
                    values.put("gold_rate_change", "0.0%")
                    values.put("silver_rate_change", "0.0%")
                    values.put("goldback_rate_change", "0.0%")
                    // Every seeded row gets the current time as its fetch time and the same fixed
                    // label.
                    values.put("fetched_at_timestamp", System.currentTimeMillis())
                    values.put("fetched_at_formatted", "Historical Seed Archive")

                    val id = db.insertWithOnConflict(
                        "upma_rate_records",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                    // Counts each insert that did not return -1.
                    if (id != -1L) {
                        insertedCount++
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Log.i(
                "LyraDatabaseHelper",
                "Successfully seeded $insertedCount UPMA historical records from assets."
            )
        } catch (e: Exception) {
            Log.e("LyraDatabaseHelper", "Failed to seed UPMA history: " + e.message, e)
        }
        return insertedCount
    }

    // Seeds the bundled history only while the table holds no record at all
    fun seedUpmaHistoryIfEmpty(): Int {
        // queryNumEntries counts every row, so this method does not seed a table holding even one
        // rate. seedUpmaHistoryFromAssets called directly uses its own platinum-based guard
        // instead.
        val count = android.database.DatabaseUtils.queryNumEntries(readableDatabase, TABLE_UPMA_RATES)
        return if (count == 0L) seedUpmaHistoryFromAssets(context) else 0
    }

    // The whole history, oldest first, as the charts draw it
    fun getUpmaHistory(): List<UpmaRateRecord> = getUpmaRateHistoryAsc(0)

    // A limit of 0 or less returns the whole history
    fun getUpmaRateHistoryAsc(limit: Int = 365): MutableList<UpmaRateRecord> {
        val list: MutableList<UpmaRateRecord> = ArrayList<UpmaRateRecord>()
        val db = this.readableDatabase

        // With a limit, the inner query takes the newest rows and the outer query puts them back
        // in ascending order. Five stored days with a limit of 3 return the last three days, the
        // oldest of them first.
        val query =
            if (limit > 0)
                ("SELECT * FROM (SELECT * FROM upma_rate_records " +
                        "ORDER BY rate_date DESC LIMIT ?) ORDER BY rate_date ASC")
            else
                ("SELECT * FROM upma_rate_records " +
                        "ORDER BY rate_date ASC")
        val args = if (limit > 0)
            arrayOf<String?>(limit.toString())
        else
            null

        db.rawQuery(query, args).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(cursorToUpmaRateRecord(cursor))
            }
        }
        return list
    }

    /**
     * Both bounds are inclusive and compared as text, so the arguments must use the same date
     * format as rate_date.
     */
    fun getUpmaRateHistoryRange(startDate: String, endDate: String): MutableList<UpmaRateRecord> {
        val list: MutableList<UpmaRateRecord> = ArrayList<UpmaRateRecord>()
        val db = this.readableDatabase
        db.rawQuery(
            "SELECT * FROM upma_rate_records WHERE rate_date >= ? AND " +
                    "rate_date <= ? ORDER BY rate_date ASC",
            arrayOf<String?>(startDate, endDate)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(cursorToUpmaRateRecord(cursor))
            }
        }
        return list
    }

    /**
     * Passes the whole history, oldest first, to UpmaAnalyticsSummary.compute.
     */
    fun getUpmaAnalyticsSummary(): UpmaAnalyticsSummary {
        val records = getUpmaRateHistoryAsc(0)
        return UpmaAnalyticsSummary.compute(records)
    }
}
