/*
 * Shows the calendar with one event running from 14 to 20 March 2026 and three items all on 17
 * March: a to-do, a reminder and a birthday. Every callback appends its argument to `calls`. The
 * first test selects the 17th, where all four appear, then clicks each control in a fixed order
 * and compares the log. The second selects the 15th, where only the event falls, and adds an event
 * through the dialog.
 */
package com.example.lyra.ui.calendar

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.ui.ComposeHostActivity
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * The 15th lies inside the event's span but is not 17 March, which separates the two tests'
     * expectations.
     */
    private val day = LocalDate.of(2026, 3, 15)
    private val todo = ChecklistItem(id = 3, title = "Dentist call", recurrenceType = RecurrenceType.SPECIFIC_DATE, specificDate = "2026-03-17")
    private val calls = mutableListOf<Any>()

    private fun show(selected: LocalDate) = rule.setContent {
        CalendarScreen(
            selectedCalendarDate = selected,
            events = listOf(MultiDayEvent(title = "Beach week", startDate = "2026-03-14", endDate = "2026-03-20")),
            checklistItems = listOf(todo),
            reminders = listOf(ReminderItem(title = "Renew tags", targetDate = "2026-03-17")),
            people = listOf(Person(displayName = "Ada", relationshipClass = RelationshipClass.FAMILY) to SignificantDate(month = 3, day = 17)),
            onDateSelected = { calls += it }, onMonthChanged = { calls += it }, onResetToToday = { calls += "today" },
            onToggleChecklistDone = { item, date -> calls += item to date }, onNavigateToTodosForDate = { calls += "todos:$it" },
            onNavigateToPerigee = { calls += "perigee" }, onNavigateToReminders = { calls += "reminders" },
            onAddEvent = { calls += it }
        )
    }

    @Test fun dayListAndControlsCallBackWithTheDate() {
        val selected = day.plusDays(2)
        show(selected)
        rule.onNodeWithText("MARCH 2026").assertExists()
        // Birthday row text has two spaces between "BIRTHDAY" and the name. Substring matching
        // lets a row carry more text around each value.
        listOf("Beach week", "Dentist call", "Renew tags", "BIRTHDAY  Ada").forEach { rule.onNodeWithText(it, substring = true).assertExists() }
        // The to-do's checkbox is the only toggleable node, and its callback gets the item paired
        // with the selected date, 17 March.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // The arrows report month shifts of -1 and +1 as Long values. "20" is the day cell that
        // selects 2026-03-20. Each click's result lands in `calls` in this same order.
        listOf("<", ">", "TODAY", "20", "TODOS FOR THIS DAY", "PERIGEE", "REMINDERS").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        assertEquals(listOf(todo to selected, -1L, 1L, "today", LocalDate.of(2026, 3, 20), "todos:$selected", "perigee", "reminders"), calls)
    }

    @Test fun otherDayShowsOnlyItsItemsAndAddEventSaves() {
        show(day)
        rule.onNodeWithText("Beach week", substring = true).assertExists()
        // On the 15th the to-do, reminder and birthday, all dated the 17th, must be absent.
        listOf("Dentist call", "Renew tags", "Ada").forEach { rule.onNodeWithText(it, substring = true).assertDoesNotExist() }
        rule.onNodeWithText("ADD EVENT").performClick()
        // The first editable field in the add dialog is the title.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Trip")
        rule.onNodeWithText("SAVE").performScrollTo().performClick()
        // Exactly one callback fires, and it carries an event titled "Trip".
        assertEquals("Trip", (calls.single() as MultiDayEvent).title)
        // Saving closes the dialog.
        rule.onNodeWithText("SAVE").assertDoesNotExist()
    }
}
