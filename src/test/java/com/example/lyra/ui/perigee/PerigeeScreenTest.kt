/*
 * Builds a real perigee snapshot for 1 April 2026 using the shared calculators, with three
 * birthdays at 5, 20 and 100 days out, four three-day events starting at -1, 3, 15 and 90 days,
 * and one rent payment. The first test checks which people and events each horizon filter shows.
 * The second drives the rent ledger and the person and event dialogs, and compares a string log of
 * every callback in order.
 */
package com.example.lyra.ui.perigee

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.perigee.BirthdayCalculator
import com.example.lyra.perigee.ChoresCalculator
import com.example.lyra.perigee.EventHorizonCalculator
import com.example.lyra.perigee.PerigeeSnapshot
import com.example.lyra.perigee.RentCalculator
import com.example.lyra.ui.ComposeHostActivity
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PerigeeScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private val ref = LocalDate.of(2026, 4, 1)
    /**
     * The birthday falls `inDays` after the reference date, and the date's id is the person's id
     * plus 10. For example, Bo at 5 days gets 6 April and date id 11.
     */
    private fun person(id: Long, name: String, inDays: Long) = ref.plusDays(inDays).let {
        Person(id = id, displayName = name, relationshipClass = RelationshipClass.FRIEND) to
            SignificantDate(id = id + 10, personId = id, month = it.monthValue, day = it.dayOfMonth, year = 1990)
    }
    /**
     * Each event lasts three days from `startIn`. Fair starts at -1, running 31 March to 2 April,
     * so it covers the reference day itself.
     */
    private fun event(id: Long, title: String, startIn: Long) =
        MultiDayEvent(id = id, title = title, startDate = ref.plusDays(startIn).toString(), endDate = ref.plusDays(startIn + 2).toString())
    private val people = listOf(person(1, "Bo", 5), person(2, "Cy", 20), person(3, "Di", 100))
    /**
     * The default view expects Bo, Cy, Fair, Camp and Expo, and leaves out Di (100 days) and
     * Cruise (starting at 90 days).
     */
    private val events = listOf(event(4, "Fair", -1), event(5, "Camp", 3), event(6, "Expo", 15), event(7, "Cruise", 90))
    private val paid = RentPayment(id = 8, year = 2026, month = 3, paymentDate = "2026-03-26", weekNumber = 4)
    private val calls = mutableListOf<String>()

    private fun show() = rule.setContent {
        PerigeeScreen(
            snapshot = PerigeeSnapshot(
                referenceDate = ref,
                birthdayHorizons = BirthdayCalculator.calculateHorizons(people, ref),
                eventHorizons = EventHorizonCalculator.calculateEventHorizons(events, ref),
                rentState = RentCalculator.calculateRentState(ref),
                laundryState = ChoresCalculator.calculateLaundryState(ref),
                medicineState = ChoresCalculator.calculateMedicineState(LocalTime.NOON),
                personalSpecialAttention = emptyList(),
                allPeople = people,
                allEvents = events,
                allRentPayments = listOf(paid)
            ),
            onRecordRentPayment = { calls += "rent" },
            onAddPerson = { p, d -> calls += "person:${p.id}:${p.displayName}:${d.id}:${d.month}/${d.day}" },
            onDeletePerson = { calls += "deletePerson:$it" },
            onAddEvent = { calls += "event:${it.id}:${it.title}" },
            onDeleteEvent = { calls += "deleteEvent:$it" },
            onAddRentPayment = { calls += "pay:${it.id}:${it.weekNumber}" },
            onDeleteRentPayment = { calls += "unpay:$it" }
        )
    }

    private fun assertShown(vararg names: String) {
        // People are matched by exact name, events by substring, since event rows can carry more
        // text around the title.
        people.forEach { (p, _) -> rule.onNodeWithText(p.displayName).run { if (p.displayName in names) assertExists() else assertDoesNotExist() } }
        events.forEach { rule.onNodeWithText(it.title, substring = true).run { if (it.title in names) assertExists() else assertDoesNotExist() } }
    }

    @Test @Config(qualifiers = "w400dp-h3000dp") // every card in view (a dialog's text field never idles in so tall a window)
    fun horizonFilterPicksBirthdaysAndEvents() {
        show()
        assertShown("Bo", "Cy", "Fair", "Camp", "Expo")
        rule.onNodeWithText("TODAY").performClick()
        // Only Fair covers 1 April itself.
        assertShown("Fair")
        rule.onNodeWithText("THIS WEEK").performClick()
        // Bo (day 5) and Camp (day 3) fall inside the week, Fair is ongoing, and Expo at day 15 is
        // left out.
        assertShown("Bo", "Fair", "Camp")
        rule.onNodeWithText("ALL PEOPLE").performClick()
        // This filter lifts every limit, so the far-off Di and Cruise appear too.
        assertShown("Bo", "Cy", "Di", "Fair", "Camp", "Expo", "Cruise")
    }

    /**
     * Scrolls the first scrollable container until a node with the text comes into view, then
     * clicks it. This reaches cards lying beyond the visible area.
     */
    private fun tap(text: String, substring: Boolean = false) {
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring))
        rule.onNodeWithText(text, substring).performClick()
    }

    @Test fun controlsCallBackWithTheirRecords() {
        show()
        // Records this week's rent directly, which gives "rent".
        rule.onNodeWithText("RECORD THIS WEEK'S RENT").performClick()
        // The ledger heading counts the one stored payment.
        rule.onNodeWithText("RENT LEDGER (1)").performClick()
        // Deleting that payment reports its id, "unpay:8".
        rule.onNodeWithText("DELETE").performScrollTo().performClick()
        rule.onNodeWithText("+ LOG HISTORICAL RENT PAYMENT").performScrollTo().performClick()
        // Saving the historical form untouched reports a new payment with id 0 and week 1.
        rule.onNodeWithText("SAVE RECORD").performScrollTo().performClick()
        rule.onNodeWithText("CLOSE LEDGER").performScrollTo().performClick()
        tap("Bo")
        // Saving the edit dialog untouched keeps both ids and the date, giving
        // "person:1:Bo:11:4/6".
        rule.onNodeWithText("SAVE REGISTER").performScrollTo().performClick()
        tap("Bo")
        rule.onNodeWithText("DELETE").performScrollTo().performClick()
        tap("ADD PERSON")
        rule.onNodeWithText("Display Name").performTextInput("Ed")
        // The new person and date both get id 0, and the date defaults to 1/1.
        rule.onNodeWithText("SAVE REGISTER").performScrollTo().performClick()
        tap("Camp", substring = true)
        rule.onNodeWithText("DELETE").performScrollTo().performClick()
        tap("ADD EVENT")
        rule.onNodeWithText("Event Title").performTextInput("Picnic")
        rule.onNodeWithText("SAVE").performScrollTo().performClick()
        // Event deletion reports Camp's id 5, and a new event comes back with id 0 and the typed
        // title.
        assertEquals(listOf("rent", "unpay:8", "pay:0:1", "person:1:Bo:11:4/6", "deletePerson:1", "person:0:Ed:0:1/1",
            "deleteEvent:5", "event:0:Picnic"), calls)
    }
}
