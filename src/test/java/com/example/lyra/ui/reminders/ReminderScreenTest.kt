/*
 * Renders the reminder screen under Robolectric with every callback appending to one list. The
 * tests check which reminders each status tab keeps and what the card buttons and the snooze
 * dialog send back. The fixtures are four reminders, one per status, dated relative to today in a
 * fixed zone. show must run before any node lookup.
 */
package com.example.lyra.ui.reminders

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.ui.ComposeHostActivity
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ReminderScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private val today = LocalDate.now(ZoneId.of("America/New_York"))
    /**
     * A plain reminder due today, and the only one counted under active.
     */
    private val rent = ReminderItem(id = 1, title = "Pay rent", targetDate = today.toString())
    /**
     * Snoozed until three days out, so it falls under snoozed rather than active even though its
     * target date is today.
     */
    private val vet = ReminderItem(id = 2, title = "Call vet", targetDate = today.toString(),
        status = ReminderStatus.SNOOZED, snoozedUntilDate = today.plusDays(3).toString())
    private val taxes = ReminderItem(id = 3, title = "File taxes", targetDate = today.minusDays(9).toString(), status = ReminderStatus.HANDLED)
    /**
     * Acknowledged rather than handled, yet the test expects it in the handled tab next to taxes.
     */
    private val tags = ReminderItem(id = 4, title = "Renew tags", targetDate = today.minusDays(2).toString(), status = ReminderStatus.ACKNOWLEDGED)
    /**
     * Callbacks log here in firing order: plain strings for ids, a Triple for snoozes and the item
     * itself for saves.
     */
    private val calls = mutableListOf<Any>()

    private fun show(reminders: List<ReminderItem>) = rule.setContent {
        ReminderScreen(
            reminders = reminders,
            onSaveReminder = { calls += it },
            onDeleteReminder = { calls += "delete:$it" },
            onSnoozeReminder = { id, date, linked -> calls += Triple(id, date, linked) },
            onMuteReminder = { id, date -> calls += "mute:$id:$date" },
            onAcknowledgeReminder = { calls += "ack:$it" },
            onMarkHandled = { calls += "done:$it" }
        )
    }

    private fun assertShown(vararg titles: String) = listOf(rent, vet, taxes, tags).forEach {
        if (it.title in titles) rule.onNodeWithText(it.title).assertExists() else rule.onNodeWithText(it.title).assertDoesNotExist()
    }

    @Test @Config(qualifiers = "w400dp-h2000dp") // every card of the list in view
    fun tabsPickTheirReminders() {
        show(listOf(rent, vet, taxes, tags))
        // No tab is clicked yet, so the default view shows all four reminders.
        assertShown("Pay rent", "Call vet", "File taxes", "Renew tags")
        rule.onNodeWithText("active: 1").performClick()
        assertShown("Pay rent")
        rule.onNodeWithText("snoozed: 1").performClick()
        assertShown("Call vet")
        // The handled tab is expected to show both the handled and the acknowledged reminder.
        rule.onNodeWithText("handled: 1").performClick()
        assertShown("File taxes", "Renew tags")
    }

    @Test fun cardActionsCallBackWithTheItem() {
        show(listOf(rent))
        rule.onNodeWithText("MARK DONE").performClick()
        // MUTE is expected to pass the reminder id and today's date.
        rule.onNodeWithText("MUTE").performClick()
        // SNOOZE opens a dialog, and its 'Snooze' button confirms with the defaults: one day ahead
        // and the linked flag false, hence the Triple of id 1, today plus one and false.
        rule.onNodeWithText("SNOOZE").performClick()
        rule.onNodeWithText("Snooze").performClick()
        assertEquals(listOf("done:1", "mute:1:$today", Triple(1L, today.plusDays(1), false)), calls)
        // Confirming the snooze also closes the dialog.
        rule.onNodeWithText("Snooze").assertDoesNotExist()
    }
}
