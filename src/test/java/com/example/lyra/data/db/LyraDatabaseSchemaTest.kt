/*
 * Checks the schema LyraDatabaseHelper builds. A fresh database gets every table, filled with the
 * SeedData rows. A database marked as version 22 is upgraded to 23 when reopened. The upgrade test
 * prepares the old file through the helper itself, then closes it so the next helper opens it
 * afresh.
 */
package com.example.lyra.data.db

import android.app.Application
import android.database.DatabaseUtils
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyraDatabaseSchemaTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun freshInstallCreatesEveryTableAndSeedsIt() {
        val helper = LyraDatabaseHelper(context)
        val db = helper.readableDatabase
        fun rows(table: String) = DatabaseUtils.queryNumEntries(db, table).toInt()

        assertEquals(SeedData.initialPeople.size, rows("people"))
        // There is one date row per seeded person, so both tables match the size of the people
        // list.
        assertEquals(SeedData.initialPeople.size, rows("significant_dates"))
        val people = helper.getAllPeopleWithDates()
        assertEquals(SeedData.initialPeople.size, people.size)
        // A seeded person may have no birth year, and that pair still comes back with a null year.
        assertTrue(people.any { it.first.displayName == "Brianna Ostrow" && it.second.year == null })
        assertEquals(SeedData.initialReminders.size, rows("recurring_reminders"))
        assertEquals(SeedData.initialChecklistItems.size, rows("checklist_items"))
        assertEquals(SeedData.initialPermitsLicenses.size, rows("permits_licenses"))
        assertEquals(SeedData.initialFinancialAssets.size, rows("financial_assets"))
        assertEquals(SeedData.initialWeatherLocations.size, rows("weather_locations"))
        assertEquals(SeedData.initialSpecialAttention.size, rows("special_attention"))
        // The rent table starts with exactly one row rather than a SeedData list.
        assertEquals(1, rows("rent_payments"))
        // Tables that start empty must still exist (queryNumEntries throws on a missing table)
        for (t in listOf("reminders", "field_notes", "ai_chat_messages", "subscriptions", "document_attachments",
                "osint_dispatches", "upma_rate_records", "tombstones", "checklist_completion_history")) {
            assertEquals(t, 0, rows(t))
        }
        assertTrue(helper.getAllReminders().isEmpty())
    }

    @Test
    fun version22DatabaseIsUpgradedKeepingItsData() {
        // A v22 file: today's schema without what v23 adds (the tombstones table)
        LyraDatabaseHelper(context).apply {
            writableDatabase.apply {
                // Dropping tombstones and setting the version to 22 makes the file look like the
                // older schema. Four people then get June dates on days 1 to 4.
                execSQL("DROP TABLE tombstones")
                execSQL("DELETE FROM significant_dates")
                execSQL("DELETE FROM people")
                for ((id, name) in listOf(1 to "Robin Ridley", 2 to "Pepper", 3 to "Nora Vance", 4 to "Keeper Vale")) {
                    execSQL("INSERT INTO people (id, display_name, relationship_class) VALUES (?, ?, 'FAMILY')", arrayOf<Any>(id, name))
                    execSQL("INSERT INTO significant_dates (person_id, month, day) VALUES (?, 6, ?)", arrayOf<Any>(id, id))
                }
                version = 22
            }
            // Closing releases the file, so the next helper sees version 22 and upgrades it to 23.
            close()
        }

        val helper = LyraDatabaseHelper(context)
        assertEquals(23, helper.readableDatabase.version)
        val people = helper.getAllPeopleWithDates()
        // Only ids 1 and 4 survive, and id 4 is listed first, so the expected order is not by id.
        assertEquals(listOf("Keeper Vale", "Robin Ridley"), people.map { it.first.displayName })
        // The upgrade gives id 1 the year 2021 and leaves id 4 with no year.
        assertEquals(2021, people.single { it.first.id == 1L }.second.year)
        assertEquals(null, people.single { it.first.id == 4L }.second.year)
        assertEquals(2L, DatabaseUtils.queryNumEntries(helper.readableDatabase, "significant_dates"))
        // The other two people lose their dates and become tombstones, visible both by name and by
        // id.
        assertEquals(setOf("Pepper", "Nora Vance"), helper.getTombstonedPersonNames().toSet())
        assertTrue(helper.isPersonTombstoned(2L, null))
        // Checklist items and permits stay at their seed counts, so the upgrade does not seed them
        // a second time.
        assertEquals(SeedData.initialChecklistItems.size, helper.getAllChecklistItems().size)
        assertEquals(SeedData.initialPermitsLicenses.size, helper.getAllPermits().size)
    }
}
