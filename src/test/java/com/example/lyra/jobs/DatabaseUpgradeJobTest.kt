/*
 * Writes a version-6 database file before the activity starts, then launches MainActivity on it
 * and checks the upgrade to version 23. The checks cover the tables later versions add, rows they
 * seed or migrate, duplicate people merged, deleted people tombstoned, and the upgrade's notes
 * shown in NOTES. The order matters: the rule chain runs LocalHub, then version6File, then the
 * compose rule, so the file is ready before the activity first opens it.
 */
package com.example.lyra.jobs

import android.app.Application
import android.database.DatabaseUtils
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.LocalHub
import com.example.lyra.MainActivity
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.db.SeedData
import com.example.lyra.firstLoadDone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J02: an install whose lyra.db is still at version 6 is opened by the app (MainActivity's start). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class DatabaseUpgradeJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** A v6 file: the tables of version 6 (today's, without those versions 7-23 added), holding a duplicated person and two deleted ones. */
    private val version6File = object : ExternalResource() {
        override fun before() {
            // Opening the helper creates today's schema. Dropping the listed tables brings it back
            // to version 6's set, and setting version to 6 makes the next open run the upgrade
            // from 6.
            LyraDatabaseHelper(app).apply {
                writableDatabase.apply {
                    for (t in listOf("reminders", "field_notes", "ai_chat_messages", "permits_licenses", "checklist_completion_history",
                            "subscriptions", "document_attachments", "osint_dispatches", "upma_rate_records", "tombstones")) {
                        execSQL("DROP TABLE $t")
                    }
                    // The first two names differ only in case and a trailing space, so the upgrade
                    // must treat them as one person.
                    for (name in listOf("Robin Ridley", "robin ridley ", "Pepper", "Nora Vance")) {
                        execSQL("INSERT INTO people (display_name, relationship_class) VALUES (?, 'FAMILY')", arrayOf(name))
                        // last_insert_rowid() ties each date to the person inserted just before,
                        // so the two statements must stay in this order.
                        execSQL("INSERT INTO significant_dates (person_id, month, day) VALUES (last_insert_rowid(), 5, 14)")
                    }
                    version = 6
                }
                // Closed so the activity's own helper opens the file fresh and runs the upgrade.
                close()
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(LocalHub()).around(version6File).around(compose)

    @Test fun j02_version6DatabaseIsUpgradedStepByStepAndTheAppStartsOnIt() {
        compose.waitUntil(60_000) { firstLoadDone(compose.activity) }
        compose.onNodeWithText("LYRA DASHBOARD").assertIsDisplayed()
        val db = LyraDatabaseHelper(app)
        // The version the upgrade ends at.
        assertEquals(23, db.readableDatabase.version)
        fun count(sql: String) = DatabaseUtils.longForQuery(db.readableDatabase, sql, null)
        for (t in listOf("reminders", "ai_chat_messages", "subscriptions", "document_attachments", "osint_dispatches", "upma_rate_records")) {
            count("SELECT COUNT(*) FROM $t") // each table versions 7-21 add is there (a missing one throws)
        }
        // Only ids up to the seed count are counted, so permits with other ids don't affect the
        // check.
        assertEquals(SeedData.initialPermitsLicenses.size, db.getAllPermits().count { it.id <= SeedData.initialPermitsLicenses.size }) // v10
        assertTrue(db.getAllEvents().any { it.title == "Milo's Birthday Party at Chuck E. Cheese" }) // v12
        assertEquals(4L, count("SELECT COUNT(*) FROM checklist_completion_history h JOIN checklist_items c ON c.id = h.item_id " +
            "WHERE c.title = 'Take Medicine' AND h.completed_date BETWEEN '2026-09-06' AND '2026-09-09'")) // v15
        assertTrue(db.getAllRentPayments().any { it.paymentDate == "2026-09-10" && it.notes.contains("uhsy6md3r") }) // v16
        assertTrue(db.getAllChecklistItems().any { it.title.startsWith("Submit Late-to-Close Report") }) // v17
        // Trimming and ignoring case gathers both spellings. single() then proves the upgrade kept
        // exactly one, and its date carries the year the upgrade set.
        val robin = db.getAllPeopleWithDates().filter { it.first.displayName.trim().equals("Robin Ridley", ignoreCase = true) }
        assertEquals(2021, robin.single().second.year) // v18 kept one, v23 set the year
        assertEquals(setOf("Pepper", "Nora Vance"), db.getTombstonedPersonNames().toSet()) // v23
        // Tombstoned people are also gone from the people list.
        assertTrue(db.getAllPeopleWithDates().none { it.first.displayName in setOf("Pepper", "Nora Vance") })

        // the notes the upgrade wrote are the app's notes
        compose.onNodeWithContentDescription("NOTES").performScrollTo().performClick()
        compose.onNodeWithText("[FINANCIAL] Rent Payment Confirmation #uhsy6md3r").performScrollTo().assertIsDisplayed()
    }
}
