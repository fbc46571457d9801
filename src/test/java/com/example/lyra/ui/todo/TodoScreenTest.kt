/*
 * Drives the to-do screen for a fixed Tuesday with two checklist items: one with default
 * recurrence, already completed that day, and one recurring on weekends. Every callback appends to
 * one list. The first test checks which items are due and what the day-strip controls send. The
 * second walks the snooze, edit, delete and add dialogs and inspects the recorded items field by
 * field.
 */
package com.example.lyra.ui.todo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.ui.ComposeHostActivity
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * A weekday, so the weekend-only item is not due, and the day strip offers the Thursday two
     * days later.
     */
    private val tuesday = LocalDate.of(2026, 3, 17)
    /**
     * Its completed set holds that Tuesday's ISO date, so it shows as done on the shown day.
     */
    private val plants = ChecklistItem(id = 1, title = "Water plants", completedDates = setOf("2026-03-17"))
    private val lawn = ChecklistItem(id = 2, title = "Mow lawn", recurrenceType = RecurrenceType.WEEKEND)
    private val calls = mutableListOf<Any>()

    private fun show() = rule.setContent {
        TodoScreen(
            checklistItems = listOf(plants, lawn), selectedTodoDate = tuesday,
            onDateSelected = { calls += it }, onDayChanged = { calls += it }, onResetToToday = { calls += "today" },
            onToggleChecklistDone = { item, date -> calls += item.id to date }, onAddChecklistItem = { calls += it },
            onDeleteChecklistItem = { calls += "delete:$it" }, onSnoozeTodo = { id, date, shift -> calls += Triple(id, date, shift) },
            onSilenceTodo = { id, date -> calls += "silence:$id:$date" }
        )
    }

    @Test fun showsTheDaysDueItemsAndDayControlsCallBack() {
        show()
        rule.onNodeWithText("Water plants").assertExists()
        rule.onNodeWithText("Mow lawn").assertDoesNotExist()
        // The only toggle is the due item's checkbox, and it reports the item's id with the shown
        // date.
        rule.onNode(isToggleable()).performClick()
        // The arrows send day shifts of -1 and +1, TODAY resets, the Thursday chip (weekday
        // letters and day number on two lines) selects that date, and SILENCE silences item 1 for
        // the shown date.
        listOf("<", ">", "TODAY", "TH\n19", "SILENCE").forEach { rule.onNodeWithText(it).performClick() }
        assertEquals(listOf(1L to tuesday, -1L, 1L, "today", LocalDate.of(2026, 3, 19), "silence:1:$tuesday"), calls)
    }

    @Test fun dialogsSnoozeEditDeleteAndAdd() {
        show()
        // The card's SNOOZE opens the dialog; the dialog has its own SNOOZE button.
        rule.onNodeWithText("SNOOZE").performClick()
        // the dialog does not scroll and its button lies below a small screen: click through semantics
        rule.onNode(hasText("SNOOZE") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("EDIT").performClick()
        // Saving the edit unchanged is expected to return the item with its id, title and
        // completed dates intact.
        rule.onNodeWithText("SAVE PROTOCOL").performScrollTo().performClick()
        rule.onNodeWithText("EDIT").performClick()
        // The edit dialog's DELETE TASK reports the item's id.
        rule.onNodeWithText("DELETE TASK").performScrollTo().performClick()
        rule.onNodeWithText("ADD TODO").performClick()
        // In the add dialog, the first text field is the title.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Pay phone bill")
        rule.onNodeWithText("SAVE PROTOCOL").performScrollTo().performClick()
        // Confirming the snooze sends the next day with the shift flag false.
        assertEquals(Triple(1L, tuesday.plusDays(1), false), calls[0])
        assertEquals(listOf(1L, "Water plants", setOf("2026-03-17")), (calls[1] as ChecklistItem).let { listOf(it.id, it.title, it.completedDates) })
        assertEquals("delete:1", calls[2])
        // A newly added item comes back with id 0 and the typed title.
        assertEquals(listOf(0L, "Pay phone bill"), (calls[3] as ChecklistItem).let { listOf(it.id, it.title) })
    }
}
