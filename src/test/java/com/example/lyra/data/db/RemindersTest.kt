/*
 * Walks one reminder through snooze, timed mute, permanent mute and acknowledgement, reading each
 * state back from the database. Also takes a timed reminder through being handled. The first
 * reminder is linked to a checklist item, so the snooze can be passed on to that item.
 */
package com.example.lyra.data.db

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @Test
    fun snoozeMuteAcknowledgeAndHandle() {
        val helper = LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>())
        val todoId = helper.saveChecklistItem(ChecklistItem(title = "Take out trash"))
        val id = helper.saveReminder(ReminderItem(title = "Trash night", targetDate = "2026-09-10", linkedTodoId = todoId))
        assertTrue(helper.getReminder(id)!!.isDueOn(LocalDate.of(2026, 9, 10)))

        // The snooze also reaches the linked checklist item, setting its snoozedUntilDate to the
        // same day.
        assertTrue(helper.snoozeReminder(id, LocalDate.of(2026, 9, 12), alsoSnoozeLinkedTodo = true))
        var r = helper.getReminder(id)!!
        assertEquals(ReminderStatus.SNOOZED, r.status)
        assertFalse(r.isDueOn(LocalDate.of(2026, 9, 11)))
        assertTrue(r.isDueOn(LocalDate.of(2026, 9, 12)))
        assertEquals("2026-09-12", helper.getChecklistItem(todoId)!!.snoozedUntilDate)

        // The mute date is inclusive: the reminder is silent on the 15th and due again on the
        // 16th.
        helper.muteReminder(id, LocalDate.of(2026, 9, 15))
        r = helper.getReminder(id)!!
        assertEquals(ReminderStatus.MUTED, r.status)
        assertFalse(r.isDueOn(LocalDate.of(2026, 9, 15)))
        assertTrue(r.isDueOn(LocalDate.of(2026, 9, 16)))
        // Without a date the mute is permanent.
        helper.muteReminder(id)
        assertTrue(helper.getReminder(id)!!.isMutedPermanently)

        assertTrue(helper.acknowledgeReminder(id))
        r = helper.getReminder(id)!!
        assertEquals(ReminderStatus.ACKNOWLEDGED, r.status)
        // Clearing the permanent mute in a copy shows that acknowledgement alone keeps the
        // reminder from being due.
        assertFalse(r.copy(isMutedPermanently = false).isDueOn(LocalDate.of(2026, 9, 20)))

        val alarmId = helper.saveReminder(ReminderItem(title = "Call", targetDate = "2026-09-10", targetTimestamp = 1_000L))
        // targetTimestamp 1000 is before the given time of 2000, so the reminder is due until it
        // is handled.
        assertTrue(helper.getReminder(alarmId)!!.isDueNow(2_000L))
        assertTrue(helper.markReminderHandled(alarmId))
        r = helper.getReminder(alarmId)!!
        assertEquals(ReminderStatus.HANDLED, r.status)
        assertNotNull(r.completedAt)
        assertFalse(r.isDueNow(2_000L))
    }
}
