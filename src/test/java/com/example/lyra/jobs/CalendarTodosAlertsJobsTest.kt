package com.example.lyra.jobs

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.lyra.LocalHub
import com.example.lyra.MainActivity
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.db.SeedData
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.firstLoadDone
import com.example.lyra.notifications.LyraAlarmReceiver
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.sync.SyncState
import com.example.lyra.ui.AppTab
import com.example.lyra.ui.LyraViewModel
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J09-J13 as their users run them: MainActivity on a fresh install, the hub at 127.0.0.1 (LocalHub).
 * The hub stand-in keeps what earlier tests pushed, so rows are found by their own titles, and rows are
 * stored directly only after the first sync (its pull keeps the hub's ids).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp") // wider windows never let a dialog holding a text field idle under Robolectric
class CalendarTodosAlertsJobsTest {
    /**
     * Not annotated as a rule itself: it runs only as the inner rule of rules, so it is applied
     * once and inside LocalHub.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain runs LocalHub's setup before the activity launches and its teardown after the
     * activity closes, so the hub is up for the activity's whole life.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(LocalHub()).around(compose)
    /**
     * These are lazy, so each is built inside the test body after the rule chain has started the
     * activity, not when the test instance is created.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db by lazy { LyraDatabaseHelper(app) }
    /**
     * The shadow of the system AlarmManager; its scheduledAlarms list is what alarmFor searches.
     */
    private val alarms by lazy { shadowOf(app.getSystemService(AlarmManager::class.java)) }
    private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }
    /**
     * Computed once per test instance in the same zone epochMs uses, so typed dates and expected
     * trigger instants agree.
     */
    private val today = LocalDate.now(ZoneId.of("America/New_York"))

    /**
     * The provider is keyed to the activity's ViewModelStore, so this returns the instance the
     * screen renders from, and uiState here is what the UI shows.
     */
    private fun vm() = ViewModelProvider(compose.activity)[LyraViewModel::class.java]
    /**
     * Every test calls this first, because the helpers below assume the first load has finished;
     * it fails after 60 s.
     */
    private fun started() = compose.waitUntil(60_000) { firstLoadDone(compose.activity) }
    /**
     * Waits for [condition] with no hub sync running. The main looper is run meanwhile: the app's background work
     * (a sync, a polling tick) hands its results over to it, and the compose rule's wait alone doesn't run it.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // The condition alone is not enough: while syncState is SYNCING the wait goes on, so a
        // result seen mid-sync is only accepted once that sync has finished.
        condition() && vm().uiState.value.syncState != SyncState.SYNCING
    }
    /** Does [action] and waits for the end of the hub sync it starts (a sync ending later shows the rows as they were before). */
    private fun andSync(action: () -> Unit) {
        // The wait ends only when lastSyncTimestamp differs from this value, meaning a sync
        // completed after the action; an action that starts no sync makes until time out after 20
        // s.
        val before = vm().uiState.value.lastSyncTimestamp
        action()
        until { vm().uiState.value.lastSyncTimestamp != before }
    }
    /** The node, scrolled into view (a lazy list is first scrolled to it when it isn't composed). */
    private fun reveal(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // A lazy list composes only visible items, so a target that matches nothing yet is brought
        // in by scrolling the one node with a scroll-to-node action; onNode throws if the screen
        // has zero or several such nodes.
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        // performScrollTo needs a scrollable ancestor, so it is done only for nodes inside one;
        // targets elsewhere are returned as they are.
        val inScroll = compose.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        // onNode demands exactly one match, which is why callers narrow a label by role, parent or
        // dialog when it occurs twice.
        return compose.onNode(matcher).apply { if (inScroll) performScrollTo() }
    }
    private fun click(text: String) = reveal(hasText(text)).performClick()
    private fun role(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)
    /**
     * The role makes a label that also appears as plain text resolve to the single button or tab
     * with it.
     */
    private fun button(text: String) = reveal(hasText(text) and role(Role.Button)).performClick()
    private fun tab(label: String) = reveal(hasText(label) and role(Role.Tab)).performClick()
    /**
     * Only nodes under a dialog match, so a confirm label that the card behind also carries, such
     * as SNOOZE, is not ambiguous. The click goes through the OnClick semantics action.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * The index follows semantics order among the text fields on screen. In the event dialog 0 is
     * the title, 1 the start date and 2 the end date, as j09 uses them.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /** A control on the card that shows [title]. */
    private fun onCard(title: String, control: SemanticsMatcher) = reveal(control and hasParent(hasAnyDescendant(hasText(title))))
    /**
     * Read straight from the database, not the UI; null when no row has that title.
     */
    private fun reminder(title: String) = db.getAllReminders().firstOrNull { it.title == title }
    private fun status(id: Long) = vm().uiState.value.reminders.firstOrNull { it.id == id }?.status // what the list shows
    private fun todo(title: String) = db.getAllChecklistItems().firstOrNull { it.title == title }
    /**
     * Matches the alarm whose PendingIntent request code is the reminder id cut to Int; null when
     * nothing is scheduled for it, as after a mute or delete.
     */
    private fun alarmFor(id: Long) = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).requestCode == id.toInt() }
    /**
     * Combines a date and an HH:mm time into epoch milliseconds in the test's zone; for example,
     * tomorrow with 08:15 gives the instant compared with triggerAtMs.
     */
    private fun epochMs(date: LocalDate, time: String) = LocalDateTime.of(date, LocalTime.parse(time)).atZone(ZoneId.of("America/New_York")).toInstant().toEpochMilli()
    private fun shown(text: String) = until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun j09_calendar() {
        started()
        // Picks the first seeded person whose birthday month differs from the current one, so the
        // birthday lies 1 to 11 months ahead.
        val person = SeedData.initialPeople.first { it.month != today.monthValue } // a seeded birthday, some months ahead
        // floorMod keeps the month gap in 0..11; for example, current month 11 and birthday month
        // 3 give floorMod(-8, 12) = 4 months ahead.
        val months = Math.floorMod(person.month - today.monthValue, 12)
        // The birthday's next occurrence: the first of the current month, moved months ahead, then
        // set to the person's day.
        val day = today.withDayOfMonth(1).plusMonths(months.toLong()).withDayOfMonth(person.day)
        // A non-alarm reminder on the birthday, checked later to show the reminders are reloaded
        // after the event's sync.
        db.insertReminder(ReminderItem(title = "Renew passport", targetDate = "$day", isAlarm = false))
        fun month(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)).uppercase(Locale.US)

        tab("CALENDAR")
        shown(month(today))
        // One month back, then months + 1 forward, lands on the birthday's month and exercises
        // both arrows.
        click("<")
        shown(month(today.minusMonths(1)))
        repeat(months + 1) { click(">") }
        // Selecting the birthday's day number lists that day's entries, the birthday line among
        // them.
        click("${person.day}")
        shown("BIRTHDAY  ${person.displayName}")
        click("ADD EVENT")
        field(0).performTextInput("Harbor cruise")
        field(1).performTextReplacement("$day")
        // An end date a day before the start must be rejected with the message below, and nothing
        // is saved.
        field(2).performTextReplacement("${day.minusDays(1)}")
        click("SAVE")
        shown("End date must be on or after start date.")
        field(2).performTextReplacement("${day.plusDays(1)}")
        // The save starts a hub sync, which is waited out before the event row and label are
        // checked.
        andSync { click("SAVE") }
        shown("EVENT  Harbor cruise ($day → ${day.plusDays(1)})")
        assertTrue(db.getAllEvents().any { it.title == "Harbor cruise" && it.startDate == "$day" })
        shown("Renew passport") // the reminders, reloaded by the save's sync
        // Tick the day's medicine: the checkbox on the title's line.
        val y = compose.onNodeWithText("Take Medicine").performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        andSync { compose.onNode(isToggleable() and SemanticsMatcher("beside Take Medicine") { abs(it.boundsInRoot.center.y - y) < 2f }).performClick() }
        // The completion is stored for the calendar's selected day, not for today.
        assertTrue("$day" in todo("Take Medicine")!!.completedDates)

        button("TODOS FOR THIS DAY")
        shown(day.format(DateTimeFormatter.ofPattern("EEE, MMM d yyyy", Locale.US)).uppercase(Locale.US))
        tab("CALENDAR")
        click("TODAY")
        shown(month(today))
        // PERIGEE and REMINDERS are shortcuts out of the calendar: one switches the tab, the other
        // opens the alerts list headed Responsibilities.
        button("PERIGEE")
        assertEquals(AppTab.PERIGEE, vm().uiState.value.currentTab)
        tab("CALENDAR")
        button("REMINDERS")
        shown("Responsibilities")
    }

    @Test fun j10_todos() {
        started()
        fun header(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("EEE, MMM d yyyy", Locale.US)).uppercase(Locale.US)
        tab("TODOS")
        shown(header(today))
        shown("Take Medicine")
        click("ADD TODO")
        // An empty title must be rejected while the dialog stays open, so the title can still be
        // typed into field 0.
        click("SAVE PROTOCOL")
        shown("Protocol title cannot be empty")
        field(0).performTextInput("Water ferns")
        // Choosing this recurrence adds the anchor date field at index 2.
        click("Every N Days (Fixed)")
        field(2).performTextReplacement("$today") // anchor
        andSync { click("SAVE PROTOCOL") }
        click("ADD TODO")
        field(0).performTextInput("Wipe counters")
        andSync { click("SAVE PROTOCOL") }
        onCard("Wipe counters", hasText("EDIT")).performClick()
        field(0).performTextReplacement("Wipe all counters")
        andSync { click("SAVE PROTOCOL") }
        // Silence hides the item for today only; its silencedUntilDate becomes today, as asserted
        // below.
        andSync { onCard("Wipe all counters", hasText("SILENCE")).performClick() }
        onCard("Water ferns", hasText("SNOOZE")).performClick()
        click("+3 Days")
        // With the whole schedule shifted, the snooze moves the anchor date as well as the snooze
        // date, both 3 days later.
        click("Shift entire repeating schedule (+3d)")
        andSync { inDialog("SNOOZE") }
        assertEquals("${today.plusDays(3)}", todo("Water ferns")!!.snoozedUntilDate)
        assertEquals("${today.plusDays(3)}", todo("Water ferns")!!.anchorDate) // the schedule moved along
        assertEquals("$today", todo("Wipe all counters")!!.silencedUntilDate)
        // Both the snoozed and the silenced items are gone from today's list.
        compose.onNodeWithText("Water ferns").assertDoesNotExist()
        compose.onNodeWithText("Wipe all counters").assertDoesNotExist()

        // On the next day the silenced item appears again, so it can be edited and deleted there.
        click(">") // tomorrow: silenced for today only
        onCard("Wipe all counters", hasText("EDIT")).performClick()
        andSync { click("DELETE TASK") } // gone still after the sync the delete starts
        assertNull(todo("Wipe all counters"))
        compose.onNodeWithText("Wipe all counters").assertDoesNotExist()
        // Next week's Thursday: ticking the rent item stores its completion and records the rent.
        val thursday = today.with(TemporalAdjusters.next(DayOfWeek.THURSDAY)).plusWeeks(1)
        // The list already shows tomorrow, so one click fewer than the day gap; a 14-day gap takes
        // 13 clicks.
        repeat(ChronoUnit.DAYS.between(today, thursday).toInt() - 1) { click(">") }
        shown(header(thursday))
        // Pay Rent is expected on that Thursday's list. One tick stores the completion for the
        // shown day and a rent payment dated that day.
        andSync { onCard("Pay Rent", isToggleable()).performClick() }
        assertTrue(db.getAllRentPayments().any { it.paymentDate == "$thursday" })
        assertTrue("$thursday" in todo("Pay Rent")!!.completedDates)
        onCard("Pay Rent", isToggleable()).assertIsOn()
        click("TODAY")
        shown(header(today))
    }

    @Test fun j11_reminders() {
        started()
        val prescription = db.insertChecklistItem(ChecklistItem(title = "Refill prescription", recurrenceType = RecurrenceType.SPECIFIC_DATE, specificDate = "$today"))
        // Due at 17:00 today, with a trigger timestamp 7,200,000 ms (two hours) from now; its
        // alarm is checked after the snooze.
        val pickup = db.insertReminder(ReminderItem(title = "Pharmacy pickup", targetDate = "$today", targetTime = "17:00", linkedTodoId = prescription, targetTimestamp = System.currentTimeMillis() + 7_200_000))
        val dentist = db.insertReminder(ReminderItem(title = "Book dentist", targetDate = "$today"))
        tab("ALERTS")
        click("Add")
        // Creating with no title must show the error and leave the dialog open.
        click("CREATE")
        shown("Title cannot be empty.")
        field(0).performTextInput("Call plumber")
        click("+1h")
        andSync { click("CREATE") }
        val plumber = reminder("Call plumber")!!
        // The scheduled alarm fires at exactly the timestamp the new reminder stores.
        assertEquals(plumber.targetTimestamp, alarmFor(plumber.id)!!.triggerAtMs)
        onCard("Call plumber", hasContentDescription("Edit")).performClick()
        field(0).performTextReplacement("Call the plumber")
        field(1).performTextReplacement("${today.plusDays(1)}")
        field(2).performTextReplacement("08:15")
        andSync { click("SAVE") }
        assertEquals("Call the plumber", db.getReminder(plumber.id)!!.title)
        assertEquals(epochMs(today.plusDays(1), "08:15"), alarmFor(plumber.id)!!.triggerAtMs) // the alarm moves with a typed date and time
        // The alarm's intent carries the new title, so the edit re-set the alarm rather than only
        // moving its time.
        assertEquals("Call the plumber", shadowOf(alarmFor(plumber.id)!!.operation).savedIntent.getStringExtra(LyraAlarmScheduler.EXTRA_REMINDER_TITLE))

        // Snooze takes the linked todo along and moves the alarm to the new day (at the reminder's time).
        onCard("Pharmacy pickup", hasText("SNOOZE")).performClick()
        click("+3 Days")
        andSync { inDialog("Snooze") }
        assertEquals(ReminderStatus.SNOOZED, status(pickup))
        assertEquals("${today.plusDays(3)}", db.getReminder(pickup)!!.snoozedUntilDate)
        assertEquals("${today.plusDays(3)}", db.getChecklistItem(prescription)!!.snoozedUntilDate)
        // The trigger is the snooze day at the reminder's own 17:00.
        assertEquals(epochMs(today.plusDays(3), "17:00"), alarmFor(pickup)!!.triggerAtMs)
        shown("SNOOZED UNTIL: ${today.plusDays(3)}")
        andSync { onCard("Pharmacy pickup", hasText("MUTE")).performClick() }
        assertEquals(ReminderStatus.MUTED, status(pickup))
        assertEquals("$today", db.getReminder(pickup)!!.mutedUntilDate)
        // Muting stores today as mutedUntilDate and cancels the alarm.
        assertNull(alarmFor(pickup))
        andSync { onCard("Pharmacy pickup", hasText("UNMUTE")).performClick() } // back to ACTIVE, its alarm set again
        assertEquals(ReminderStatus.ACTIVE, status(pickup))
        assertNull(db.getReminder(pickup)!!.mutedUntilDate)
        // After unmuting, the alarm is again on the snoozed day at 17:00, so the snooze date
        // survives the mute.
        assertEquals(epochMs(today.plusDays(3), "17:00"), alarmFor(pickup)!!.triggerAtMs)
        andSync { onCard("Pharmacy pickup", hasContentDescription("Acknowledge")).performClick() }
        assertEquals(ReminderStatus.ACKNOWLEDGED, status(pickup))
        andSync { onCard("Book dentist", hasText("MARK DONE")).performClick() }
        assertEquals(ReminderStatus.HANDLED, status(dentist))

        // The filter labels are matched by substring because the text after the colon varies. The
        // handled filter shows acknowledged and handled reminders but not the active one.
        reveal(hasText("handled:", substring = true)).performClick()
        shown("Pharmacy pickup")
        shown("Book dentist")
        compose.onNodeWithText("Call the plumber").assertDoesNotExist()
        reveal(hasText("active:", substring = true)).performClick()
        compose.onNodeWithText("Book dentist").assertDoesNotExist()
        onCard("Call the plumber", hasContentDescription("Edit")).performClick()
        andSync { click("DELETE") } // gone still after the sync the delete starts
        assertNull(db.getReminder(plumber.id))
        // Deleting also cancels the reminder's alarm.
        assertNull(alarmFor(plumber.id))
        compose.onNodeWithText("Call the plumber").assertDoesNotExist()
    }

    @Test fun j12_alarmDelivery() {
        started()
        // What ALERTS' dialog saves (J11): an alarm and a plain reminder, each due in a minute.
        val at = System.currentTimeMillis() + 60_000
        // Stretch sets isAlarm = false, while bins keeps the model's default, which the ALARM
        // title below shows to be an alarm.
        andSync { vm().saveReminder(ReminderItem(title = "Take out bins", targetDate = "$today", targetTimestamp = at)) }
        andSync { vm().saveReminder(ReminderItem(title = "Stretch", targetDate = "$today", targetTimestamp = at, isAlarm = false)) }
        val bins = reminder("Take out bins")!!
        val stretch = reminder("Stretch")!!
        // The time comes: AlarmManager hands each alarm's broadcast to the manifest's LyraAlarmReceiver.
        fun deliver(intent: Intent) = LyraAlarmReceiver().onReceive(app, intent)
        // Each scheduled PendingIntent's saved intent is handed to the receiver, which posts the
        // notification.
        listOf(bins, stretch).forEach { deliver(shadowOf(alarmFor(it.id)!!.operation).savedIntent) }
        // Notifications are keyed by the reminder id cut to Int.
        val alarm = notifications.getNotification(bins.id.toInt())
        val plain = notifications.getNotification(stretch.id.toInt())
        assertEquals("🚨 ALARM: Take out bins", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Only the alarm gets a full-screen intent; the plain reminder has none.
        assertNotNull(alarm.fullScreenIntent)
        assertEquals("⏰ REMINDER: Stretch", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertNull(plain.fullScreenIntent)
        // The action order matters below: index 0 dismisses, index 1 snoozes.
        assertEquals(listOf("DISMISS", "SNOOZE 10M"), alarm.actions.map { it.title.toString() })

        deliver(shadowOf(alarm.actions[0].actionIntent).savedIntent) // dismiss
        deliver(shadowOf(plain.actions[1].actionIntent).savedIntent) // snooze
        // Both actions remove their notifications. Dismiss acknowledges bins, and snooze re-sets
        // the alarm for stretch.
        assertEquals(0, notifications.size())
        assertEquals(ReminderStatus.ACKNOWLEDGED, db.getReminder(bins.id)!!.status)
        // A 10-minute snooze is 600,000 ms; the 590,000 lower bound allows up to 10 s between
        // scheduling and this check.
        assertTrue(alarmFor(stretch.id)!!.triggerAtMs - System.currentTimeMillis() in 590_000L..600_000L)

        // Tapped while the app runs (singleTop: onNewIntent) and from a cold start (onCreate).
        val tap = shadowOf(alarm.contentIntent).savedIntent
        // Activity callbacks must run on the main thread, hence runOnUiThread.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        shown("Responsibilities")
        shown("Take out bins")
        // A second activity launched with the same tap intent must open on the REMINDERS tab; use
        // closes the scenario afterwards.
        ActivityScenario.launch<MainActivity>(tap).use { cold ->
            cold.onActivity { assertEquals(AppTab.REMINDERS, ViewModelProvider(it)[LyraViewModel::class.java].uiState.value.currentTab) }
        }
    }

    @Test fun j13_locationTriggeredReminders() {
        started()
        // Builds a non-alarm reminder at the given latitude and a fixed longitude; by default it
        // fires on entering the place and has no time condition.
        fun place(title: String, where: String, lat: Double, trigger: ReminderTriggerType = ReminderTriggerType.LOCATION_ENTER, at: Long = 0L) =
            db.insertReminder(ReminderItem(title = title, targetDate = "$today", triggerType = trigger, locationName = where,
                latitude = lat, longitude = -76.5, targetTimestamp = at, isAlarm = false))
        val stamps = place("Buy stamps", "Post office", 39.1)
        place("Return books", "Library", 39.2)
        // Same place as Buy stamps, but it needs its time as well, and that is a day ahead, so
        // arriving alone must not fire it.
        place("Collect parcel", "Post office", 39.1, ReminderTriggerType.COMPOSITE_AND, System.currentTimeMillis() + 86_400_000L) // not yet time
        // Without the fine-location grant the app can't read the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double) = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = -76.5; time = System.currentTimeMillis() })
        // Lists broadcasts aimed at LyraAlarmReceiver carrying the given title, so firings are
        // counted per reminder.
        fun fired(title: String) = shadowOf(app).broadcastIntents.filter {
            it.component?.className == LyraAlarmReceiver::class.java.name && it.getStringExtra(LyraAlarmScheduler.EXTRA_REMINDER_TITLE) == title
        }

        // 0.0002° of latitude is about 22 m from the post office (about 111 km per degree); the
        // library at 39.2 is about 11 km away.
        fix(39.1002)
        // The sentinel settings' foreground interval, shortened so polling ticks come at once.
        vm().updateSentinelSettings(vm().uiState.value.sentinelSettings.copy(foregroundIntervalSeconds = 1))
        until { fired("Buy stamps").isNotEmpty() }
        // Three more seconds at a 1 s interval give further ticks on the same fix, yet the count
        // stays 1: one firing per arrival, not per tick.
        val ticks = System.currentTimeMillis() + 3_000
        until { System.currentTimeMillis() > ticks } // more ticks on the same fix
        assertEquals(1, fired("Buy stamps").size)
        assertTrue(fired("Return books").isEmpty() && fired("Collect parcel").isEmpty())
        // About 11 m from the library. Moving there fires it, and Buy stamps is not fired again.
        fix(39.2001)
        until { fired("Return books").isNotEmpty() }
        assertEquals(1, fired("Buy stamps").size)

        // The system hands the broadcast to the manifest's receiver, which posts the notification.
        LyraAlarmReceiver().onReceive(app, fired("Buy stamps").single())
        // The notification is posted under the reminder's id cut to Int.
        val posted = notifications.getNotification(stamps.toInt())
        assertEquals("⏰ REMINDER: Buy stamps", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The text begins with the trigger and names the place arrived at.
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("[Trigger: Arrived at Post office"))
    }
}
