/*
 * Runs each add/edit dialog on a stored item through the same clear-save-retype-save sequence in
 * `rename`. The expected result is always the input copied with only the name changed, so any
 * field the form drops or resets makes the equality fail. The compose rule is wrapped by a rule
 * that registers its host activity first.
 */
package com.example.lyra.ui.dialogs

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.models.AttentionCategory
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.SubscriptionItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each add/edit dialog, opened on a stored item: an emptied required field is refused with the
 * dialog's own message, and the typed name comes back on an item that keeps the id and every
 * field the form does not show.
 */
@RunWith(RobolectricTestRunner::class)
class AddEditDialogsTest {
    /**
     * Not annotated on its own. It runs only through the rule chain below, so its order against
     * `declareHost` is fixed.
     */
    private val rule = createComposeRule()

    // The app's manifest declares no ComponentActivity, the host createComposeRule starts.
    private val declareHost = TestRule { base, _ ->
        object : Statement() {
            // Registers ComponentActivity with Robolectric's package manager before
            // `base.evaluate()`, which starts the compose rule and its activity.
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    /**
     * The outer rule runs first, so the activity is registered before the compose rule launches
     * it. Two separately annotated rules would have no fixed order.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(declareHost).around(rule)

    /**
     * Opens the dialog with a save callback that collects results, then clears the named field and
     * saves. It then expects the dialog's error text and no saved item. Next it types "Renamed",
     * saves again and returns the single saved item, which fails if zero or several saves came
     * out. Fields are found by their label text and scrolled to first because long forms extend
     * past the screen.
     */
    private fun <T : Any> rename(field: String, save: String, error: String, dialog: @Composable ((T) -> Unit) -> Unit): T {
        val saved = mutableListOf<T>()
        rule.setContent { dialog { saved += it } }
        rule.onNodeWithText(field).performScrollTo().performTextClearance()
        rule.onNodeWithText(save).performScrollTo().performClick()
        rule.onNodeWithText(error).assertExists()
        assertTrue(saved.isEmpty())
        rule.onNodeWithText(field).performScrollTo().performTextInput("Renamed")
        rule.onNodeWithText(save).performScrollTo().performClick()
        return saved.single()
    }

    /**
     * Completion dates, last completion, cadence target and definition id are not edited here and
     * must survive unchanged.
     */
    @Test fun checklistEditKeepsCompletionHistory() {
        val item = ChecklistItem(id = 7, title = "Pay rent", lastCompletedDate = "2026-01-08",
            completedDates = setOf("2026-01-01", "2026-01-08"), cadenceTargetDate = "2026-01-15", originalDefinitionId = 3)
        val saved = rename<ChecklistItem>("Title", "SAVE PROTOCOL", "Protocol title cannot be empty") {
            AddEditChecklistDialog(initialItem = item, onDismiss = {}, onSave = it)
        }
        assertEquals(item.copy(title = "Renamed"), saved)
    }

    /**
     * Snooze times, status, timestamp, location trigger, coordinates and radius all have to come
     * back exactly as given.
     */
    @Test fun reminderEditKeepsSnoozeAndGeofence() {
        val item = ReminderItem(id = 4, title = "Refill", targetDate = "2026-03-01", targetTime = "09:00",
            status = ReminderStatus.SNOOZED, snoozedUntilDate = "2026-03-02", snoozedUntilTime = "08:30",
            notes = "with food", description = "with food", targetTimestamp = 1_772_000_000_000L,
            triggerType = ReminderTriggerType.LOCATION_ENTER, locationName = "Pharmacy",
            latitude = 39.1, longitude = -76.6, radiusMeters = 300f, isAlarm = false)
        val saved = rename<ReminderItem>("TITLE", "SAVE", "Title cannot be empty.") {
            AddEditReminderDialog(initialItem = item, onDismiss = {}, onSave = it)
        }
        assertEquals(item.copy(title = "Renamed"), saved)
    }

    /**
     * Location query, start date and notes must be kept alongside the new name.
     */
    @Test fun watchlistEditKeepsStartDate() {
        val item = SpecialAttentionItem(id = 11, name = "Storm", category = AttentionCategory.LOCATION,
            locationQuery = "Dallas, TX", startDate = "2026-02-01", notes = "watch")
        val saved = rename<SpecialAttentionItem>("Tracking Topic / Watchlist Item *", "SAVE TOPIC", "Topic name cannot be empty") {
            AddEditSpecialAttentionDialog(initialItem = item, onDismiss = {}, onSave = it)
        }
        assertEquals(item.copy(name = "Renamed"), saved)
    }

    @Test fun personEditKeepsIdsAndBuildsBirthday() {
        val person = Person(id = 5, displayName = "Eli", relationshipClass = RelationshipClass.FAMILY)
        val date = SignificantDate(id = 9, personId = 5, month = 4, day = 19, year = 2021)
        val saved = rename<Pair<Person, SignificantDate>>("Display Name", "SAVE REGISTER", "Display name cannot be empty.") { save ->
            AddEditPersonDialog(initialPerson = person, initialDate = date, onDismiss = {}, onSave = { p, d -> save(p to d) })
        }
        // Both ids are kept, and the date's description is rebuilt from the new name as "Birthday
        // of Renamed". The month, day and year stay 4/19/2021.
        assertEquals(person.copy(displayName = "Renamed") to date.copy(description = "Birthday of Renamed"), saved)
    }

    @Test fun eventEditKeepsId() {
        val event = MultiDayEvent(id = 3, title = "Trip", startDate = "2026-05-01", endDate = "2026-05-04", location = "Ocean City")
        val saved = rename<MultiDayEvent>("Event Title", "SAVE", "Title cannot be empty.") {
            AddEditEventDialog(initialEvent = event, onDismiss = {}, onSave = it)
        }
        // Id, dates and location stay as given.
        assertEquals(event.copy(title = "Renamed"), saved)
    }

    @Test fun permitEditKeepsIdAndSnooze() {
        val permit = PermitLicenseItem(id = 8, title = "Carry permit", expirationDate = "2027-01-31", snoozedUntilDate = "2026-12-01")
        val saved = rename<PermitLicenseItem>("Permit / License Title *", "UPDATE", "Title is required") {
            AddEditPermitDialog(initialPermit = permit, onDismiss = {}, onSave = it)
        }
        // Expiration and snooze dates must be kept with id 8.
        assertEquals(permit.copy(title = "Renamed"), saved)
    }

    @Test fun subscriptionEditKeepsIdAndSnooze() {
        val sub = SubscriptionItem(id = 6, title = "Cloud", cost = 12.5, nextBillingDate = "2026-04-01",
            firstBillingDate = "2025-04-01", snoozedUntilDate = "2026-03-25")
        val saved = rename<SubscriptionItem>("Title *", "SAVE CHANGES", "Subscription title is required.") {
            AddEditSubscriptionDialog(initialSubscription = sub, onDismiss = {}, onSave = it)
        }
        // Cost, both billing dates and the snooze date must come back unchanged.
        assertEquals(sub.copy(title = "Renamed"), saved)
    }
}
