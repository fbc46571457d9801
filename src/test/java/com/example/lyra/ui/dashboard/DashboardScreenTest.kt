/*
 * Builds a perigee snapshot from a real database helper for today in New York at noon, then
 * overrides its checklist and birthday data with fixed values. It adds a fixed weather-and-market
 * snapshot and renders the dashboard. The test checks that highlights appear and that inactive or
 * unpinned items do not, clicks each control in turn and compares the callback log. Last, it flips
 * the update-check state and checks the button becomes disabled.
 */
package com.example.lyra.ui.dashboard

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.perigee.BirthdayHorizons
import com.example.lyra.perigee.BirthdayOccurrence
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.sidereal.HomelandSnapshot
import com.example.lyra.sidereal.LocationWeatherReport
import com.example.lyra.sidereal.MarketSummary
import com.example.lyra.sidereal.SiderealSnapshot
import com.example.lyra.ui.AppTab
import com.example.lyra.ui.ComposeHostActivity
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Every expected date below is derived from this one value, so expected text and callback
     * dates come from the same day.
     */
    private val today = LocalDate.now(ZoneId.of("America/New_York"))
    private val todo = ChecklistItem(id = 7, title = "Water plants")
    private val ada = Person(displayName = "Ada", relationshipClass = RelationshipClass.FAMILY)
    /**
     * `use` closes the helper once the snapshot is generated. Only the returned data class is
     * kept.
     */
    private val perigee = LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>())
        .use { PerigeeEngine(it).generateSnapshot(today, LocalTime.NOON) }.let {
            // The birthday is dated two days ahead, and the screen is expected to render it as
            // "<Month d>: Ada - TURNS 40".
            val next = today.plusDays(2)
            // The second chore is inactive and must not be shown. The only active to-do is id 7.
            it.copy(checklistItems = listOf(todo, ChecklistItem(id = 8, title = "Retired chore", isActive = false)),
                birthdayHorizons = BirthdayHorizons(today, listOf(BirthdayOccurrence(ada, SignificantDate(month = next.monthValue, day = next.dayOfMonth), next, 2, 40, "")),
                    emptyList(), emptyList(), emptyList()))
        }
    /**
     * One weather report and one market line. Their text is asserted verbatim as "Home Base: 61°F,
     * Clear" and "SLV -9%".
     */
    private val sidereal = SiderealSnapshot(listOf(LocationWeatherReport("Home Base", "HOME", "61°F", "Clear")),
        MarketSummary(emptyList(), 85.0, listOf("SLV -9%"), ""), HomelandSnapshot(emptyList(), emptyList()))
    private val calls = mutableListOf<Any>()
    /**
     * Held in Compose state, so setting it later recomposes the screen with the new value.
     */
    private var checking by mutableStateOf(false)

    @Test fun showsTheHighlightsAndEachControlCallsBack() {
        rule.setContent {
            DashboardScreen(
                currentBriefing = CompiledBriefing("0700", "PRIORITY", "Rent due Thursday.", "full"),
                perigeeSnapshot = perigee, siderealSnapshot = sidereal,
                reminders = listOf(ReminderItem(title = "Call vet", targetDate = today.toString())),
                fieldNotes = listOf(FieldNote(title = "Gate code", content = "4711", isPinned = true), FieldNote(title = "Loose", content = "x")),
                onTabSelected = { calls += it }, onAddSoundMoneyClick = { calls += "sound" },
                onToggleChecklistDone = { calls += it }, onSnoozeTodo = { id, date, shift -> calls += Triple(id, date, shift) },
                onRefresh = { calls += "refresh" }, onSyncWithSbx = { calls += "sync" }, syncStatusText = "SBX: LOCAL MODE",
                onCheckUpdates = { calls += "updates" }, isCheckingUpdates = checking
            )
        }
        // Each string only has to appear somewhere on screen. If `today` is 2026-03-15, `next()`
        // gives "March 17", so the birthday line reads "March 17: Ada - TURNS 40".
        listOf("PRIORITY", "Rent due Thursday.", perigee.rentState.summaryDisplay, "${next()}: Ada - TURNS 40", "Water plants",
            "Home Base: 61°F, Clear", "SLV -9%", "Call vet", "Gate code", "SBX: LOCAL MODE").forEach { rule.onNodeWithText(it, substring = true).assertExists() }
        // The inactive chore and the unpinned note "Loose" must be absent, while the pinned "Gate
        // code" is shown.
        listOf("Retired chore", "Loose").forEach { rule.onNodeWithText(it).assertDoesNotExist() }

        // The checkbox belongs to the one active to-do, and its callback receives the item itself.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // The first SNOOZE is the card's button and opens the snooze dialog. The dialog's own
        // button, clicked next, produces the snooze call.
        rule.onNodeWithText("SNOOZE").performScrollTo().performClick()
        // the dialog does not scroll and its button lies below a small screen: click through semantics
        rule.onNode(hasText("SNOOZE") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        listOf("REFRESH", "SYNC", "CHECK UPDATES", "ADD SOUND MONEY", "CALENDAR").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        // Snoozing with the dialog's defaults yields id 7, tomorrow, and false. The remaining
        // entries follow the click order above.
        assertEquals(listOf(todo, Triple(7L, today.plusDays(1), false), "refresh", "sync", "updates", "sound", AppTab.CALENDAR), calls)

        checking = true
        // While checking, the button's label becomes "CHECKING..." and it is disabled.
        rule.onNodeWithText("CHECKING...").assertIsNotEnabled()
    }

    /**
     * Formats the birthday date as full month name plus day, such as "April 3", to match the
     * dashboard line.
     */
    private fun next() = today.plusDays(2).format(java.time.format.DateTimeFormatter.ofPattern("MMMM d"))
}
