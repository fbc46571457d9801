/*
 * Writes the vault backup from a database holding two people, an event and AI settings, then wipes
 * that data and restores it. The order matters: a person deleted after the backup is still in the
 * vault file. Restore must still leave that person out, because the deletion left a tombstone.
 */
package com.example.lyra.data.backup

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.ai.AiPreferences
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.SignificantDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultBackupManagerTest {
    @Test
    fun vaultIsWrittenAndRestoredIntoAnEmptyDatabaseWithoutTombstonedPeople() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val db = LyraDatabaseHelper(context)
        val ai = AiPreferences(context)
        db.insertPersonWithDate(Person(displayName = "Vault Keeper", relationshipClass = RelationshipClass.FAMILY), SignificantDate(month = 7, day = 8, year = 1990))
        val goneId = db.insertPersonWithDate(Person(displayName = "Vault Gone", relationshipClass = RelationshipClass.FRIEND), SignificantDate(month = 9, day = 10, year = 1985))
        db.insertEvent(MultiDayEvent(title = "Vault Trip", startDate = "2026-11-01", endDate = "2026-11-05"))
        // The API key is checked after restore, so the vault must carry the AI settings as well as
        // the tables.
        ai.saveSettings(AiSettings(isEnabled = true, provider = AiProvider.CLAUDE, apiKey = "vault-key"))

        assertTrue(VaultBackupManager.saveAutoBackup(context, db, ai))
        assertTrue(VaultBackupManager.vaultFile(context).length() > 0)

        // the person is deleted after that backup, then the data is lost
        db.deletePerson(goneId)
        for (table in listOf("people", "significant_dates", "multi_day_events")) db.writableDatabase.delete(table, null, null)
        // Default settings replace the saved ones, so the restored key can only come from the
        // vault.
        ai.saveSettings(AiSettings())

        // Restore must work into tables that are completely empty.
        assertTrue(VaultBackupManager.autoRestoreIfAvailable(context, db, ai))
        val people = db.getAllPeopleWithDates().map { it.first.displayName }
        assertTrue("Vault Keeper" in people)
        assertFalse("Vault Gone" in people)
        assertTrue(db.getAllEvents().any { it.title == "Vault Trip" })
        assertEquals("vault-key", ai.loadSettings().apiKey)
    }
}
