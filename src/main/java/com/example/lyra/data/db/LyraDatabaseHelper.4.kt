/*
 * Builds and migrates the app's SQLite schema. A fresh install runs onCreate, which creates
 * several tables inline, calls the versioned helper methods in ascending order, and then seeds
 * starter data. An existing install runs onUpgrade instead, which applies each versioned step
 * whose threshold is above the stored version. Both paths share the same helpers, so a helper runs
 * on either path and must suit both. SQLiteOpenHelper picks the callback by comparing the stored
 * version with DATABASE_VERSION when the database is first opened.
 */
package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.SignificantDate

/**
 * The null argument is the cursor factory, so queries use the default cursor. Nothing is opened
 * until a readable or writable database is first requested.
 */
class LyraDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    /**
     * Runs only when no database file exists yet. SQLiteOpenHelper wraps this call in a
     * transaction, so if any statement throws, the whole creation rolls back. The next open then
     * starts onCreate again from an empty database.
     */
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
        // The version 9 and 10 steps follow version 8 in the same order onUpgrade applies them, so
        // a fresh install ends with the same layout as an upgraded one.
        upgradeToVersion9(db)
        // Seeding comes after every schema step, so the starter rows are written into the final
        // table layout.
        upgradeToVersion10(db)

        // Prepopulate with starter data!
        seedDatabase(db)
    }

    /**
     * Runs when the stored version is below DATABASE_VERSION. The checks are separate ifs, not
     * else-ifs, so every threshold above oldVersion fires in ascending order. For example,
     * oldVersion 7 skips the first three blocks and runs the version 8, 9 and 10 steps. newVersion
     * is never read.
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
        // Both calls sit under one threshold, so createVersion7Tables always runs before
        // upgradeToVersion8, matching the order in onCreate.
        if (oldVersion < 8) {
            createVersion7Tables(db)
            upgradeToVersion8(db)
        }
        if (oldVersion < 9) {
            upgradeToVersion9(db)
        }
        // Each later step appears both here and at the end of onCreate's schema steps. A new
        // version needs a new block here with the next threshold and a matching call in onCreate.
        if (oldVersion < 10) {
            upgradeToVersion10(db)
        }
    }}
