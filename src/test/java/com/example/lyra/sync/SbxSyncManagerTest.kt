/*
 * Runs one SbxSyncManager.performBidirectionalSync round against SbxHub on the loopback interface
 * and then inspects both sides. Before syncing, the test creates a local person, and creates and
 * deletes another so a tombstone exists. It also pushes two people straight to the hub over HTTP,
 * one of them the deleted person. After the round it checks the local database for hub rows and
 * the hub's pull endpoint for local rows, expecting the deletion to win on both sides.
 */
package com.example.lyra.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.SignificantDate
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SbxHub

/** A sync round against the hub stand-in on 127.0.0.1 (the custom host), never the 10.0.0.x addresses. */
@RunWith(RobolectricTestRunner::class)
class SbxSyncManagerTest {
    private val hub = "http://127.0.0.1:8443"

    @Test
    fun syncRoundPushesLocalRowsAndTombstonesAndStoresHubRows() = runBlocking {
        // The hub must be running before the direct push below and before the sync.
        SbxHub.start()
        val db = LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>())
        db.insertPersonWithDate(Person(displayName = "Sync Local", relationshipClass = RelationshipClass.WORK), SignificantDate(month = 3, day = 4))
        val ghostId = db.insertPersonWithDate(Person(displayName = "Sync Ghost", relationshipClass = RelationshipClass.FRIEND), SignificantDate(month = 5, day = 6))
        // Deleting right after inserting leaves a tombstone for ghostId for the sync to push.
        db.deletePerson(ghostId)
        // another device already put a new person on the hub, and still has the one deleted here
        post(JSONObject().put("people", JSONArray()
            .put(person(9001, "Sync From Hub"))
            .put(person(ghostId, "Sync Ghost"))))

        // The hub copy reuses ghostId, so the round must match it to the local tombstone rather
        // than treat it as new.
        val report = SbxSyncManager(db).performBidirectionalSync("127.0.0.1")

        // report.message is the failure text shown if the round did not reach SYNCED.
        assertEquals(report.message, SyncState.SYNCED, report.state)
        assertEquals("127.0.0.1", report.connectedHost)
        val local = db.getAllPeopleWithDates().map { it.first.displayName }
        assertTrue("Sync From Hub" in local)
        // The hub's copy of the deleted person must not come back.
        assertFalse("Sync Ghost" in local)
        // The round also pulls hub dispatches and the UPMA rate, not only people.
        assertTrue(db.getAllOsintDispatches().any { it.dispatchId == "hub-s2-0001" })
        assertEquals("2026-10-09", db.getLatestUpmaRate()?.rateDate)

        // Read straight from the hub; its pull output names the field display_name, unlike the
        // camelCase push body.
        val onHub = JSONObject(URL("$hub/api/sync/pull").readText()).getJSONArray("people")
        val hubNames = (0 until onHub.length()).map { onHub.getJSONObject(it).getString("display_name") }
        assertTrue("Sync Local" in hubNames)
        assertFalse("Sync Ghost" in hubNames)
    }

    /**
     * JSONObject.NULL keeps the year key with an explicit null, whereas putting a Kotlin null
     * would remove the key.
     */
    private fun person(id: Long, name: String) = JSONObject()
        .put("id", id).put("displayName", name).put("fullName", name).put("relationshipClass", "FRIEND")
        .put("notes", "").put("month", 1).put("day", 2).put("year", JSONObject.NULL)

    private fun post(body: JSONObject) {
        val conn = URL("$hub/api/sync/push").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode sends the request, and anything but 200 fails the test before the
        // sync runs.
        assertEquals(200, conn.responseCode)
        conn.disconnect()
    }
}
