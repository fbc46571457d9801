/*
 * Exercises ChecklistItem date rules on plain values: due, overdue, completed, snooze, silence and
 * recurrence shifting. Then tests the completion toggle in LyraDatabaseHelper, which changes
 * snooze, silence and completion history together in a stored row. Every date falls in September
 * 2026 and is built with d(day).
 */
package com.example.lyra.data.db

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.RecurrenceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ChecklistRulesTest {
    private fun d(day: Int) = LocalDate.of(2026, 9, day)

    @Test
    fun dueSnoozedSilencedAndMissedRules() {
        val snoozed = ChecklistItem(title = "Laundry", snoozedUntilDate = "2026-09-10")
        // Snoozed until the 10th, the item is not due before it and is due on it. It stays due and
        // overdue afterwards while no completion is recorded.
        assertFalse(snoozed.isDueOn(d(9), today = d(12)))
        assertTrue(snoozed.isDueOn(d(10), today = d(12)))
        assertTrue(snoozed.isDueOn(d(12), today = d(12)))          // still pending after the snooze
        assertTrue(snoozed.isOverdueOn(d(12), today = d(12)))
        val doneAfterSnooze = snoozed.copy(completedDates = setOf("2026-09-11"), lastCompletedDate = "2026-09-11")
        // A completion on the 11th, after the snooze ended, ends the overdue state on the 12th.
        assertFalse(doneAfterSnooze.isOverdueOn(d(12), today = d(12)))
        assertTrue(doneAfterSnooze.isCompletedOn(d(11)))

        val silenced = ChecklistItem(title = "Meds", silencedUntilDate = "2026-09-10")
        // Silence covers its own date, and the item is due again from the next day.
        assertFalse(silenced.isDueOn(d(10), today = d(10)))
        assertTrue(silenced.isDueOn(d(11), today = d(11)))

        val weekdays = ChecklistItem(title = "Standup", recurrenceType = RecurrenceType.WEEKDAY)
        // 2026-09-12 is a Saturday, so a weekday item is not due that day.
        assertFalse(weekdays.isDueOn(d(12), today = d(12)))        // 2026-09-12 is a Saturday

        // Shifting a weekly schedule moves abbreviated days too.
        val twiceWeekly = ChecklistItem(title = "Gym", recurrenceType = RecurrenceType.DAYS_OF_WEEK, daysOfWeek = "MON,THURSDAY")
        // Both the short MON and the full THURSDAY are read, and the shifted result uses full day
        // names.
        assertEquals("TUESDAY,FRIDAY", twiceWeekly.shiftRecurrenceByDays(1).daysOfWeek)

        val missed = ChecklistItem(title = "Report", recurrenceType = RecurrenceType.SPECIFIC_DATE, specificDate = "2026-09-08")
        // A one-off item dated the 8th is not due before that date. It stays due and overdue on
        // later days until a completion on or after the 8th.
        assertFalse(missed.isDueOn(d(7), today = d(10)))
        assertTrue(missed.isDueOn(d(10), today = d(10)))
        assertTrue(missed.isOverdueOn(d(10), today = d(10)))
        val missedDone = missed.copy(lastCompletedDate = "2026-09-09", completedDates = setOf("2026-09-09"))
        assertFalse(missedDone.isDueOn(d(10), today = d(10)))
    }

    @Test
    fun togglingCompletionKeepsHistoryAndSnoozeRules() {
        val helper = LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>())
        val id = helper.saveChecklistItem(ChecklistItem(title = "Water plants", snoozedUntilDate = "2026-09-10"))
        // Both silence and snooze are set before the first toggle, so the test can see which of
        // them a completion clears.
        helper.silenceTodoItem(id, d(9))

        helper.toggleChecklistItemCompletion(id, "2026-09-09")
        var item = helper.getChecklistItem(id)!!
        // Completing on the 9th, before the snooze date, keeps the snooze but clears the silence.
        assertEquals("2026-09-10", item.snoozedUntilDate)          // completed before the snooze ends: kept
        assertNull(item.silencedUntilDate)

        helper.toggleChecklistItemCompletion(id, "2026-09-11")
        item = helper.getChecklistItem(id)!!
        assertNull(item.snoozedUntilDate)                          // completed after it on a due day: cleared
        assertEquals(setOf("2026-09-09", "2026-09-11"), item.completedDates)
        assertEquals("2026-09-11", item.lastCompletedDate)

        // With a null date the toggle undid the latest completion, the 11th. lastCompletedDate
        // fell back to the remaining 9th.
        helper.toggleChecklistItemCompletion(id, null)
        item = helper.getChecklistItem(id)!!
        assertEquals(setOf("2026-09-09"), item.completedDates)
        assertEquals("2026-09-09", item.lastCompletedDate)

        // Saving an item that already has an id updates that row and returns the same id.
        assertEquals(id, helper.saveChecklistItem(item.copy(title = "Water all plants")))
        // uncompleteDate removes that exact date, and with no completions left lastCompletedDate
        // becomes null.
        helper.toggleChecklistItemCompletion(id, null, uncompleteDate = "2026-09-09")
        item = helper.getChecklistItem(id)!!
        assertEquals("Water all plants", item.title)
        assertTrue(item.completedDates.isEmpty())
        assertNull(item.lastCompletedDate)
    }
}
