/*
 * Drives MainActivity's record-keeping screens through Compose test actions under Robolectric, and
 * checks every change both on screen and in the rows LyraDatabaseHelper reads back. The rule chain
 * starts LocalHub first, then runs a per-test setup lambda from `earlier`, keyed by method name,
 * and only then launches the activity, so rows written there are present at first load. Each test
 * waits for settled() before touching the UI. The small helpers find nodes by text, description or
 * role, scroll lazy lists until the node is composed, and wrap clicks in compose.settling. The
 * ViewModel's state supplies counts and dates that expected labels are built from.
 */
package com.example.lyra.jobs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.LocalHub
import com.example.lyra.MainActivity
import com.example.lyra.ai.AiPreferences
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.db.SeedData
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.PermitStatus
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.firstLoadDone
import com.example.lyra.ui.LyraViewModel
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J14-J16, J18-J20, J27, J28: the record-keeping tabs, run as the user runs them from MainActivity. Each delete is
 * checked after the silent sync it starts, so a row the hub sent back would show.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp") // a material3 AlertDialog with a text field never settles 411dp wide
class RecordJobsTest {
    /**
     * Not registered as a rule on its own: it is the innermost link of `rules`, so the activity
     * launches only after LocalHub and `before` have run.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The application context, shared by the database helper, the FileProvider calls and the setup
     * lambdas.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /** What earlier sessions left behind, written before MainActivity starts (by test name). */
    private val before = TestRule { base, description ->
        object : Statement() {
            // Tests with no entry in `earlier` get a null lookup and run with no extra setup.
            override fun evaluate() { earlier[description.methodName]?.invoke(); base.evaluate() }
        }
    }
    /**
     * The order matters: LocalHub wraps `before`, which wraps the activity rule. Setup data is
     * therefore written while the hub is up and before MainActivity's first load reads the store.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(LocalHub()).around(before).around(compose)
    /**
     * Built lazily on first use inside a test, after the rules have set up the Robolectric
     * application.
     */
    private val db by lazy { LyraDatabaseHelper(app) }
    /**
     * Every expected date comes from this value, for example today.plusDays(1) for a permit that
     * expires tomorrow.
     */
    private val today = LocalDate.now(ZoneId.of("America/New_York"))

    /**
     * With the activity as owner, ViewModelProvider returns the instance the activity already
     * holds, so uiState here is the state the screen renders.
     */
    private fun vm() = ViewModelProvider(compose.activity)[LyraViewModel::class.java]
    /**
     * Waits up to 60 seconds for firstLoadDone; every test calls this before its first UI action.
     */
    private fun settled() = compose.waitUntil(60_000) { firstLoadDone(compose.activity) }
    /**
     * Matching isSelectable as well as the text picks the tab itself, not other text with the same
     * label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performScrollTo().performClick()
    private fun field(label: String) = compose.onNodeWithText(label).performScrollTo()
    /**
     * Scrolls in two steps: scrollListTo brings a node that a lazy list has not composed yet into
     * the tree, then performScrollTo handles ordinary scroll containers, and only then does it
     * click.
     */
    private fun tap(text: String) = compose.settling { hasText(text).let { scrollListTo(it); compose.onNode(it).performScrollTo().performClick() } }
    /** Taps the button [button] (its text or icon description) on the card that shows [title], scrolling the screen's list to it. */
    private fun tapOnCard(title: String, button: String) = compose.settling {
        // Matches a clickable node, labelled by text or content description, whose parent either
        // carries the title itself or has a child carrying it. This covers both a button inside
        // the title's node and a button beside the title.
        val target = (hasText(button) or hasContentDescription(button)) and hasClickAction() and hasParent(hasText(title) or hasAnyChild(hasText(title)))
        scrollListTo(target)
        compose.onNode(target).performScrollTo().performClick()
    }
    /** Brings the node into view on the screen's lazy list if it is not composed yet. */
    private fun scrollListTo(target: SemanticsMatcher) {
        // A lazy vertical list: it has a vertical scroll range and a scroll-to-index action.
        // onNode needs exactly one such node on screen.
        val list = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToIndexAction()
        // Scrolls only when the target has no semantics node yet, because a lazy list composes
        // only the items near its viewport.
        if (compose.onAllNodes(target).fetchSemanticsNodes().isEmpty()) compose.onNode(list).performScrollToNode(target)
    }
    /**
     * With substring = true the text only has to appear inside the node's text, which lets a
     * caller match the start of a longer line.
     */
    private fun shows(text: String, substring: Boolean = false) =
        hasText(text, substring).let { scrollListTo(it); compose.onNode(it).performScrollTo().assertIsDisplayed() }
    /**
     * Unlike tab, this does not scroll first, so the chip must already be composed.
     */
    private fun chip(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * The node's y in root coordinates; a smaller value is higher on screen. Order checks compare
     * two of these, and each text must match exactly one node.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /** FileProvider keeps each authority's roots for the process, but Robolectric gives every test its own app dir. */
    @Before @After fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Covers creating a permit with validation, filtering by status chip, renewing, editing and
     * deleting.
     */
    @Test fun j14_permits() {
        settled()
        tab("PERMITS")
        tap("NEW PERMIT")
        tap("SAVE")
        // Saving the empty form must raise the title error before any field is filled.
        compose.onNodeWithText("Title is required").assertExists()
        field("Permit / License Title *").performTextInput("Boat registration")
        // Replacement rather than input, so whatever the field already holds is overwritten.
        field("Expiration Date (YYYY-MM-DD) *").performTextReplacement(today.plusDays(1).toString())
        tap("SAVE")
        // single() also proves the first, failed save stored nothing under this title.
        val boat = db.getAllPermits().single { it.title == "Boat registration" }
        assertEquals(today.plusDays(1).toString(), boat.expirationDate)

        // The chip label carries a count computed with the same `today`, so it must equal the
        // app's own count, e.g. "EXPIRING SOON (2)" when two permits qualify.
        chip("EXPIRING SOON (${vm().uiState.value.permits.count { it.status(today) == PermitStatus.EXPIRING_SOON }})")
        tapOnCard("Boat registration", "RENEW")
        // renewed for a year from today
        assertEquals(today.plusYears(1).toString(), db.getAllPermits().single { it.id == boat.id }.expirationDate)
        // Once renewed, the permit is no longer in the expiring-soon filter, so its card is gone.
        compose.onNodeWithText("Boat registration").assertDoesNotExist()
        chip("ACTIVE (${vm().uiState.value.permits.count { it.status(today) == PermitStatus.ACTIVE }})")
        // Matches the new expiry date followed by " (", the start of the card's date line.
        shows("${today.plusYears(1)} (", substring = true)

        tapOnCard("Boat registration", "EDIT")
        field("Permit / License Title *").performTextReplacement("Boat registration MD")
        tap("UPDATE")
        assertEquals("Boat registration MD", db.getAllPermits().single { it.id == boat.id }.title)
        shows("Boat registration MD")
        tapOnCard("Boat registration MD", "DELETE")
        // Checked after the delete's sync round, so a row sent back by the hub would still show
        // here.
        assertTrue(db.getAllPermits().none { it.id == boat.id })
        compose.onNodeWithText("Boat registration MD").assertDoesNotExist()
    }

    /**
     * Covers creating, validating, advancing, editing and deleting subscriptions, including a
     * yearly auto-pay one whose billing date has already passed.
     */
    @Test fun j15_subscriptions() {
        settled()
        tab("SUBS")
        tap("NEW SUBSCRIPTION")
        tap("ADD SUBSCRIPTION")
        // The first save with an empty form only raises the title error.
        compose.onNodeWithText("Subscription title is required.").assertExists()
        field("Title *").performTextInput("Cloud storage")
        field("Cost").performTextInput("9.99")
        field("Next Billing Date (YYYY-MM-DD)").performTextReplacement(today.plusDays(10).toString())
        tap("ADD SUBSCRIPTION")
        // an auto-pay yearly domain whose billing date has passed: it moves on by itself
        tap("NEW SUBSCRIPTION")
        field("Title *").performTextInput("Domain name")
        field("Cost").performTextInput("12")
        // Selects the yearly billing cycle for the second subscription.
        tap("Annual")
        field("Next Billing Date (YYYY-MM-DD)").performTextReplacement(today.minusDays(3).toString())
        tap("ADD SUBSCRIPTION")

        // Every read here uses autoAdvance = false, so any moved date comes from the app's own
        // actions and not from the query.
        val subs = db.getAllSubscriptions(autoAdvance = false)
        val cloud = subs.single { it.title == "Cloud storage" }
        // Worked case: a yearly date three days in the past is stored as today minus 3 days plus
        // one year.
        assertEquals(today.minusDays(3).plusYears(1).toString(), subs.single { it.title == "Domain name" }.nextBillingDate)
        // The monthly cost 9.99 is shown with its period; the yearly cost typed as "12" appears
        // below as 12.00.
        shows("USD 9.99/mo")
        shows("${today.plusDays(10)} (10d)")
        shows("USD 12.00/yr")

        // Advancing a monthly cycle moves the stored date by one month: today plus 10 days becomes
        // that date plus one month.
        tapOnCard("Cloud storage", "ADVANCE CYCLE")
        assertEquals(today.plusDays(10).plusMonths(1).toString(), db.getAllSubscriptions(autoAdvance = false).single { it.id == cloud.id }.nextBillingDate)
        tapOnCard("Cloud storage", "EDIT")
        field("Cost").performTextReplacement("11.5")
        tap("SAVE CHANGES")
        // A delta of 0.0 requires exact equality; 11.5 is exactly representable as a double.
        assertEquals(11.5, db.getAllSubscriptions(autoAdvance = false).single { it.id == cloud.id }.cost, 0.0)
        shows("USD 11.50/mo")
        tapOnCard("Cloud storage", "DELETE")
        assertTrue(db.getAllSubscriptions(autoAdvance = false).none { it.id == cloud.id })
        compose.onNodeWithText("Cloud storage").assertDoesNotExist()
    }

    /**
     * Attaches a PNG and a PDF to the earliest-expiring permit through the system picker flow,
     * views and opens them, then deletes one.
     */
    @Test fun j16_documentAttachments() {
        settled()
        tab("PERMITS")
        // minBy compares the ISO date strings, and YYYY-MM-DD strings sort in date order, so this
        // is the permit on the first card.
        val permit = vm().uiState.value.permits.minBy { it.expirationDate } // the first card
        val activity = compose.activity
        // Taps ADD, takes the GET_CONTENT intent the activity started for a result, and answers it
        // with a content Uri for the file.
        fun attach(file: File, label: String?) {
            tapOnCard(permit.title, "ADD")
            // Takes the most recent activity the shadow recorded as started for a result.
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            // the picker hands back a content:// Uri, here the app's own FileProvider serving the file
            val picked = FileProvider.getUriForFile(app, "com.example.lyra.fileprovider", file)
            // The result is delivered on the UI thread, the thread the activity's result callback
            // runs on.
            compose.runOnUiThread { shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked)) }
            // A null label leaves the description empty, so the second attachment is stored
            // without one.
            label?.let { compose.onNodeWithText("Description").performTextInput(it) }
            compose.settling { compose.onNodeWithText("ATTACH").performClick() }
        }
        // A real 60×40 PNG, so the thumbnail and the viewer have image data to decode.
        val photo = File(app.cacheDir, "card.png").apply { outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val scan = File(app.cacheDir, "scan.pdf").apply { writeText("%PDF-1.4 scan") }
        attach(photo, "front")
        attach(scan, null)

        // Both attachments for this permit, expected in the order they were attached.
        val stored = db.getAllAttachments().filter { it.entityType == "PERMIT" && it.entityId == permit.id }
        assertEquals(listOf("card.png", "scan.pdf"), stored.map { it.fileName })
        assertEquals(listOf("front", null), stored.map { it.label })
        // The app keeps its own copy under filesDir/attachments rather than pointing at the cache
        // file it was given.
        stored.forEach { assertTrue(it.filePath.startsWith(File(app.filesDir, "attachments").path)) }
        // The PDF's bytes survive the copy unchanged.
        assertEquals("%PDF-1.4 scan", File(stored[1].filePath).readText())
        shows("FRONT")
        // The thumbnail is found through its content description, which is the file name.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("card.png").fetchSemanticsNodes().isNotEmpty() } // its thumbnail

        tapOnCard("card.png", "VIEW") // the image viewer
        // Waits until no node reads "IMAGE UNAVAILABLE" before closing the viewer.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("IMAGE UNAVAILABLE").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Close").performClick()
        tapOnCard("scan.pdf", "OPEN")
        // The PDF is handed to another app as an ACTION_VIEW intent whose Uri carries the app's
        // FileProvider authority.
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("com.example.lyra.fileprovider", open.data!!.authority)

        tapOnCard("scan.pdf", "Delete")
        // Only the photo's row remains for this permit.
        assertEquals(listOf(stored[0].id), db.getAllAttachments().filter { it.entityType == "PERMIT" && it.entityId == permit.id }.map { it.id })
        // Deleting the row also removes the stored file from disk.
        assertFalse(File(stored[1].filePath).exists())
        compose.onNodeWithText("scan.pdf").assertDoesNotExist()
    }

    /**
     * Covers note validation, ordering (newest first, pinned first), editing, unpinning and
     * deleting.
     */
    @Test fun j18_fieldNotes() {
        settled()
        tab("NOTES")
        tap("SAVE NOTE")
        // Saving with both fields empty only raises this error.
        compose.onNodeWithText("Note is empty.").assertExists()
        field("Title").performTextInput("Gate code")
        field("Note").performTextInput("4411 then #")
        tap("SAVE NOTE")
        field("Title").performTextInput("Radio check")
        field("Note").performTextInput("Channel 3 at 0600")
        tap("SAVE NOTE")
        val radio = db.getAllFieldNotes().single { it.title == "Radio check" }
        // Radio check was saved second, so it sits higher on screen.
        assertTrue(top("Radio check") < top("Gate code")) // newest first

        tapOnCard("Gate code", "PIN")
        assertTrue(db.getAllFieldNotes().single { it.title == "Gate code" }.isPinned)
        // Pinning lifts the older note above the newer one.
        assertTrue(top("Gate code") < top("Radio check")) // pinned first
        tapOnCard("Radio check", "EDIT")
        field("Note").performTextReplacement("Channel 5 at 0600")
        tap("SAVE NOTE")
        // The edit updates the existing row, keeping its id.
        assertEquals("Channel 5 at 0600", db.getAllFieldNotes().single { it.id == radio.id }.content)
        shows("Channel 5 at 0600")
        tapOnCard("Gate code", "UNPIN")
        assertFalse(db.getAllFieldNotes().single { it.title == "Gate code" }.isPinned)
        tapOnCard("Radio check", "DELETE")
        assertTrue(db.getAllFieldNotes().none { it.id == radio.id })
        compose.onNodeWithText("Radio check").assertDoesNotExist()
    }

    /**
     * Covers watchlist search, validating and saving a topic, editing it, deactivating and
     * reactivating it, and deleting it.
     */
    @Test fun j19_watchlist() {
        settled()
        tab("WATCHLIST")
        // hasSetTextAction must match exactly one node, so on this screen the search box is the
        // only text field.
        compose.onNode(hasSetTextAction()).performTextInput("silsbee")
        shows("Silsbee, Texas")
        // Another seeded entry that does not match the query is filtered out.
        compose.onNodeWithText("Northrop Grumman").assertDoesNotExist()
        // Clears the search so the full list returns.
        compose.onNode(hasSetTextAction()).performTextReplacement("")

        tap("ADD SUBJECT")
        tap("SAVE TOPIC")
        // The empty-name error appears before anything is saved.
        compose.onNodeWithText("Topic name cannot be empty").assertExists()
        field("Tracking Topic / Watchlist Item *").performTextInput("Harbor closure")
        field("Capture / Notes / Watchpoints").performTextInput("Port authority notice")
        tap("SAVE TOPIC")
        val harbor = db.getAllSpecialAttention().single { it.name == "Harbor closure" }
        // New topics are stored as active.
        assertTrue(harbor.isActive)

        compose.onNode(hasSetTextAction()).performTextInput("harbor")
        shows("DEACTIVATE") // the collapsed card's own toggle keeps its width beside the summary line
        // Expands the card so its EDIT and DELETE buttons become reachable.
        tap("▼ DEFINE CLASSIFICATION & DETAILS")
        tap("EDIT")
        field("Capture / Notes / Watchpoints").performTextReplacement("Reopens Friday")
        tap("SAVE TOPIC")
        assertEquals("Reopens Friday", db.getAllSpecialAttention().single { it.id == harbor.id }.notes)
        tapOnCard("Harbor closure", "Deactivate")
        assertFalse(db.getAllSpecialAttention().single { it.id == harbor.id }.isActive)
        // The ACTIVE filter hides the now inactive topic.
        chip("ACTIVE")
        compose.onNodeWithText("Harbor closure").assertDoesNotExist()
        // The RESOLVED filter lists it again, with a button to activate it.
        chip("RESOLVED")
        shows("Harbor closure")
        tapOnCard("Harbor closure", "Activate")
        assertTrue(db.getAllSpecialAttention().single { it.id == harbor.id }.isActive)
        chip("ACTIVE")
        tap("▼ DEFINE CLASSIFICATION & DETAILS")
        // Deleted from the expanded card under the ACTIVE filter, after reactivation.
        tap("DELETE")
        assertTrue(db.getAllSpecialAttention().none { it.id == harbor.id })
        compose.onNodeWithText("Harbor closure").assertDoesNotExist()
    }

    /**
     * Covers the PERIGEE screen: rent payments and the ledger, a person with a birthday inside
     * this week's horizon, and an event in today's horizon.
     */
    @Test fun j20_perigee() {
        settled()
        tab("PERIGEE")
        // The snapshot must exist after first load; !! fails the test otherwise.
        val snapshot = vm().uiState.value.perigeeSnapshot!!
        shows(snapshot.laundryState.summaryDisplay)
        shows(snapshot.medicineState.summaryDisplay)

        // rent: this week's payment, then a past one logged in the ledger
        val paid = db.getAllRentPayments().size
        tap("RECORD THIS WEEK'S RENT")
        assertEquals(paid + 1, db.getAllRentPayments().count())
        assertTrue(db.getAllRentPayments().any { it.paymentDate == today.toString() })
        // The ledger button shows the new count, so its label is built from paid + 1.
        tap("RENT LEDGER (${paid + 1})")
        tap("+ LOG HISTORICAL RENT PAYMENT")
        // A date without zero-padded month and day must be rejected.
        field("PAYMENT DATE (YYYY-MM-DD)").performTextReplacement("2025-3-6")
        tap("SAVE RECORD")
        compose.onNodeWithText("Invalid date format. Use YYYY-MM-DD").assertExists()
        field("PAYMENT DATE (YYYY-MM-DD)").performTextReplacement("2025-03-06")
        field("WEEK (1-5)").performTextReplacement("1")
        tap("SAVE RECORD")
        // The fixed record is stored with week 1.
        assertTrue(db.getAllRentPayments().any { it.paymentDate == "2025-03-06" && it.weekNumber == 1 })
        shows("2025-03-06", substring = true)
        // The ledger row is found through its date text, which serves as the card title.
        tapOnCard("2025-03-06", "DELETE")
        assertTrue(db.getAllRentPayments().none { it.paymentDate == "2025-03-06" })
        compose.onNodeWithText("2025-03-06", substring = true).assertDoesNotExist()
        tap("CLOSE LEDGER")

        // a person whose birthday is tomorrow: this week's horizon, not today's
        val tomorrow = snapshot.referenceDate.plusDays(1)
        tap("ADD PERSON")
        tap("SAVE REGISTER")
        compose.onNodeWithText("Display name cannot be empty.").assertExists()
        field("Display Name").performTextInput("Mira Quill")
        field("Month (1-12)").performTextReplacement(tomorrow.monthValue.toString())
        field("Day (1-31)").performTextReplacement(tomorrow.dayOfMonth.toString())
        tap("SAVE REGISTER")
        // Each element pairs the person (first) with their significant date (second).
        val mira = db.getAllPeopleWithDates().single { it.first.displayName == "Mira Quill" }
        assertEquals(tomorrow.dayOfMonth, mira.second.day)
        // Tomorrow's birthday is outside the TODAY horizon but inside THIS WEEK.
        chip("TODAY")
        compose.onNodeWithText("Mira Quill").assertDoesNotExist()
        chip("THIS WEEK")
        shows("Mira Quill")
        // The clickable row carrying the name opens the person's editor.
        compose.settling { compose.onNode(hasText("Mira Quill") and hasClickAction()).performScrollTo().performClick() }
        field("Display Name").performTextReplacement("Mira Quill-Hart")
        tap("SAVE REGISTER")
        assertEquals("Mira Quill-Hart", db.getAllPeopleWithDates().single { it.first.id == mira.first.id }.first.displayName)
        compose.settling { compose.onNode(hasText("Mira Quill-Hart") and hasClickAction()).performScrollTo().performClick() }
        tap("DELETE")
        assertTrue(db.getAllPeopleWithDates().none { it.first.id == mira.first.id })
        // Besides removing the row, the delete keeps a tombstone for the id and the person's last
        // name.
        assertTrue(db.isPersonTombstoned(mira.first.id, "Mira Quill-Hart"))

        // an event from today: stored and shown in today's horizon
        chip("TODAY")
        tap("ADD EVENT")
        field("Event Title").performTextInput("Lake trip")
        field("Start Date (YYYY-MM-DD)").performTextReplacement(today.toString())
        tap("SAVE")
        assertEquals(today.toString(), db.getAllEvents().single { it.title == "Lake trip" }.startDate)
        // The event row's text holds more than the title, hence the substring match.
        shows("Lake trip", substring = true)
        compose.settling { compose.onNode(hasText("Lake trip", substring = true) and hasClickAction()).performScrollTo().performClick() }
        tap("DELETE")
        assertTrue(db.getAllEvents().none { it.title == "Lake trip" })
        compose.onNodeWithText("Lake trip", substring = true).assertDoesNotExist()
    }

    /**
     * Checks the briefing archive seeded in `earlier`: its order, no duplicates after the hub
     * sends entries back, and expanding one.
     */
    @Test fun j27_archive() {
        settled()
        tab("ARCHIVE")
        // newest first, each once although the hub sends back what was pushed (onNodeWithText wants exactly one)
        assertTrue(top("2026.02.10-1245") < top("2026.01.05-0445"))
        val archived = db.getRecentBriefings(50).map { it.timestamp to it.bluf }
        // Compares (timestamp, bluf) pairs; any repeated pair makes the distinct list shorter.
        assertEquals(archived.distinct(), archived)
        // Tapping a briefing's summary line shows its full text.
        tap("Storm watch for the county.")
        shows("Storm watch for the county. Generator fuelled.")
    }

    /**
     * Checks that the store, wiped in `earlier`, is refilled from the vault at startup, and that
     * later changes write the vault again.
     */
    @Test fun j28_vaultBackupAndRestore() {
        settled()
        // the wiped store was filled again from the vault at start, without the person deleted after that backup
        assertTrue(db.getAllPeopleWithDates().none { it.first.displayName == "Lena Vault" })
        // The AI key comes back from the vault; `earlier` reset the settings to their defaults.
        assertEquals("sk-vault", AiPreferences(app).loadSettings().apiKey)
        // the permits come back as the vault holds them, not beside the ones the start seeded afresh
        assertEquals(SeedData.initialPermitsLicenses.size, db.getAllPermits().size)
        tab("NOTES")
        shows("Vault note")

        // each change writes the vault again: every table and the AI settings
        field("Title").performTextInput("After restore")
        // Saving a note is the change that should rewrite the vault.
        tap("SAVE NOTE")
        val vault = JSONObject(VaultBackupManager.vaultFile(app).readText())
        val notes = vault.getJSONObject("tables").getJSONArray("field_notes")
        assertTrue((0 until notes.length()).any { notes.getJSONObject(it).getString("title") == "After restore" })
        // Lists the app's own tables, leaving out SQLite's and Android's bookkeeping tables.
        val tables = db.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
        // The vault must hold every table and nothing more.
        assertEquals(tables, vault.getJSONObject("tables").keys().asSequence().toSet())
        // The AI settings are written into the vault along with the tables.
        assertEquals("sk-vault", vault.getJSONObject("aiSettings").getString("apiKey"))
    }

    /**
     * Setup per test method name, run by `before` ahead of MainActivity's launch.
     */
    private val earlier: Map<String, () -> Unit> = mapOf(
        "j27_archive" to {
            // A helper of its own, because the test's lazy `db` must not be built this early.
            val db = LyraDatabaseHelper(app)
            // Two briefings saved in chronological order; the test expects the later one first on
            // screen.
            db.saveBriefing(BriefingRecord(timestamp = "2026.01.05-0445", precedence = "ROUTINE", bluf = "Quiet night.", fullText = "Quiet night."))
            db.saveBriefing(BriefingRecord(timestamp = "2026.02.10-1245", precedence = "PRIORITY", bluf = "Storm watch for the county.",
                fullText = "Storm watch for the county. Generator fuelled."))
        },
        "j28_vaultBackupAndRestore" to {
            val db = LyraDatabaseHelper(app)
            val ai = AiPreferences(app)
            // The return value is the id used for the delete below.
            val lena = db.insertPersonWithDate(Person(displayName = "Lena Vault", relationshipClass = RelationshipClass.FRIEND), SignificantDate(month = 4, day = 9, year = 1988))
            db.insertFieldNote(FieldNote(title = "Vault note", content = "kept", date = today.toString()))
            ai.saveSettings(AiSettings(provider = AiProvider.OPENAI, apiKey = "sk-vault"))
            // saveAutoBackup suspends, so runBlocking waits for the vault file to be written.
            runBlocking { VaultBackupManager.saveAutoBackup(app, db, ai) } // the last backup
            // Deleting after the backup, so the vault still holds this person.
            db.deletePerson(lena) // deleted after it
            // the wipe: a store with no people, reminders, notes, todos or permits
            for (table in listOf("people", "significant_dates", "reminders", "field_notes", "checklist_items", "permits_licenses")) db.writableDatabase.delete(table, null, null)
            // Resets the AI settings to their defaults, so only the vault can bring the key back.
            ai.saveSettings(AiSettings())
        }
    )
}
