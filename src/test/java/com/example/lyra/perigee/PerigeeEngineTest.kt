/*
 * Drives PerigeeEngine.generateSnapshot against a LyraDatabaseHelper and checks four parts of the
 * snapshot: rent, birthday horizons, laundry with the medicine window, and subscription metrics.
 * Each test seeds rows through the helper before it asks for a snapshot, because the engine reads
 * the database on every call. The rent test depends on this when a snapshot taken after
 * recordRentPayment flips from due to paid. Every date and time is passed in explicitly, so no
 * result depends on the real clock.
 */
package com.example.lyra.perigee

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.BillingCycle
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.data.models.SubscriptionCategory
import com.example.lyra.data.models.SubscriptionItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class PerigeeEngineTest {
    private lateinit var db: LyraDatabaseHelper
    private lateinit var engine: PerigeeEngine
    /**
     * Used wherever the hour does not matter; the laundry test passes its own early-morning times
     * instead.
     */
    private val noon = LocalTime.NOON

    @Before
    fun setUp() {
        // Robolectric supplies the Application context, and the engine gets the same helper the
        // test writes to, so seeded rows show up in its next snapshot.
        db = LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>())
        engine = PerigeeEngine(db)
    }

    @Test
    fun rentWeekOfMonthAndFifthThursday() {
        // October 2026 has five Thursdays: 1, 8, 15, 22, 29.
        val fifth = LocalDate.of(2026, 10, 29)
        // Day 29 is the fifth Thursday, so the index and the month total are both 5, and no
        // payment exists yet.
        val due = engine.generateSnapshot(fifth, noon).rentState
        assertTrue(due.isThursdayToday && due.isPaymentDue && !due.isPaidToday)
        assertEquals(5, due.thisThursdayIndex)
        assertEquals(5, due.currentMonthThursdaysTotal)
        assertTrue(due.articulatedLogic, due.articulatedLogic.contains("Week 5 of 5 for October"))

        // weekNumber 5 matches thisThursdayIndex, and the same day is then snapshotted again to
        // pick up the recorded payment.
        db.recordRentPayment(RentPayment(year = 2026, month = 10, paymentDate = "2026-10-29", weekNumber = 5))
        val paid = engine.generateSnapshot(fifth, noon).rentState
        assertTrue(paid.isPaidToday && !paid.isPaymentDue)
        assertTrue(paid.paymentsRecordedThisMonth >= 1)
        assertEquals("RENT: PAID TODAY (Weekly payment recorded)", paid.summaryDisplay)

        // The day before the fifth Thursday: getDaysUntilNextThursday is 1, which the summary
        // words as tomorrow.
        val wednesday = engine.generateSnapshot(LocalDate.of(2026, 10, 28), noon).rentState
        assertEquals(1L, wednesday.getDaysUntilNextThursday())
        assertEquals("RENT: SCHEDULED THURSDAY (tomorrow)", wednesday.summaryDisplay)

        // The Friday after the fifth Thursday counts weeks in November (four Thursdays).
        val friday = engine.generateSnapshot(LocalDate.of(2026, 10, 30), noon).rentState
        // The week count follows the month of nextThursdayDate, not the month of the snapshot day.
        assertEquals(LocalDate.of(2026, 11, 5), friday.nextThursdayDate)
        assertTrue(friday.articulatedLogic, friday.articulatedLogic.contains("Week 1 of 4 for November"))
    }

    @Test
    fun birthdayHorizonsAndAges() {
        // Inserts a friend with one significant date; a null year means no birth year, so no age
        // can be worked out.
        fun person(name: String, month: Int, day: Int, year: Int?) = db.insertPersonWithDate(
            Person(displayName = name, relationshipClass = RelationshipClass.FRIEND),
            SignificantDate(month = month, day = day, year = year)
        )
        // Counted from the snapshot day below, these fall 0, 5, 22 and about 83 days ahead. The
        // leap-day one has already passed this year, and the two near-duplicate names fall 2 and
        // 10 days ahead.
        person("Zz Today", 3, 10, 2000)
        person("Zz Week", 3, 15, 1990)
        person("Zz Month", 4, 1, null)
        person("Zz Far", 6, 1, 1980)
        person("Zz Leap", 2, 29, 1996)
        person("Zz Twice", 3, 12, 1991)
        // Differs from the line above only by case and a trailing space. Although it is ten days
        // ahead, it shows up in neither list below, so only one of the two reaches the horizons.
        person("zz twice ", 3, 20, 1991)

        val horizons = engine.generateSnapshot(LocalDate.of(2027, 3, 10), noon).birthdayHorizons
        // Keeps only the people this test inserted, matching the prefix case-insensitively so the
        // lowercase duplicate would be caught if it appeared.
        fun names(list: List<BirthdayOccurrence>) = list.map { it.person.displayName }.filter { it.startsWith("Zz", true) }

        assertEquals(listOf("Zz Today"), names(horizons.today))
        // Birth year 2000 in snapshot year 2027 gives 27.
        assertEquals(27, horizons.today.single { it.person.displayName == "Zz Today" }.turningAge)
        // Each list is ordered by days away (0, 2, 5), and thisWeek includes today's birthday.
        assertEquals(listOf("Zz Today", "Zz Twice", "Zz Week"), names(horizons.thisWeek))
        // next30Days adds the birthday 22 days ahead but not the one about 83 days ahead.
        assertEquals(listOf("Zz Today", "Zz Twice", "Zz Week", "Zz Month"), names(horizons.next30Days))
        val week = horizons.thisWeek.single { it.person.displayName == "Zz Week" }
        assertEquals(5L, week.daysAway)
        // formatWithAge renders the month name and day, the name, and the age 2027 − 1990 = 37.
        assertEquals("March 15: Zz Week - TURNS 37", week.formatWithAge())
        // With no year stored, turningAge is null rather than a number.
        assertNull(horizons.next30Days.single { it.person.displayName == "Zz Month" }.turningAge)
        // nextBirthdaysExcludingToday drops the 0-day entry that today and thisWeek keep.
        assertFalse(horizons.nextBirthdaysExcludingToday.any { it.daysAway == 0L })

        // Feb 29 falls on Feb 28 in a common year and rolls over once passed.
        val leap = engine.generateSnapshot(LocalDate.of(2027, 2, 1), noon).birthdayHorizons.next30Days
            .single { it.person.displayName == "Zz Leap" }
        assertEquals(LocalDate.of(2027, 2, 28), leap.nextDate)
        // The age still counts from the birth year when the day is moved: 2027 − 1996 = 31.
        assertEquals(31, leap.turningAge)
    }

    @Test
    fun laundryEveryOtherSundayAndMedicineWindow() {
        // A one-in-the-morning snapshot on a laundry Sunday must report both the laundry day and
        // an approaching-or-due medicine window.
        val laundryDay = engine.generateSnapshot(LocalDate.of(2026, 9, 20), LocalTime.of(1, 0))
        assertTrue(laundryDay.laundryState.isLaundrySunday)
        assertEquals("LAUNDRY: DUE TODAY (Bi-weekly Sunday cycle)", laundryDay.laundryState.summaryDisplay)
        assertTrue(laundryDay.medicineState.isApproachingOrDue)

        // The Sunday a week earlier is off-cycle. It is still a Sunday, but the next laundry
        // Sunday is 7 days on, which pins the two-week phase.
        val offSunday = engine.generateSnapshot(LocalDate.of(2026, 9, 13), LocalTime.of(3, 0))
        assertTrue(offSunday.laundryState.isSundayToday && !offSunday.laundryState.isLaundrySunday)
        assertEquals(LocalDate.of(2026, 9, 20), offSunday.laundryState.nextLaundrySunday)
        assertEquals(7L, offSunday.laundryState.daysUntilNextLaundry)
        // These two snapshots differ in both day and hour, so the medicine assertions hold only
        // for these two combinations.
        assertFalse(offSunday.medicineState.isApproachingOrDue)

        val saturday = engine.generateSnapshot(LocalDate.of(2026, 9, 19), noon).laundryState
        // The Saturday before a laundry Sunday is worded as tomorrow.
        assertEquals("LAUNDRY: TOMORROW (Bi-weekly Sunday cycle)", saturday.summaryDisplay)
    }

    @Test
    fun subscriptionMetricsOverActiveItems() {
        val today = LocalDate.of(2026, 5, 10)
        // No billingCycle is given, and the burn comment below counts its full cost of 10 per
        // month.
        db.saveSubscription(SubscriptionItem(title = "Cloud", category = SubscriptionCategory.INFRASTRUCTURE_CLOUD,
            cost = 10.0, nextBillingDate = "2026-05-12"))
        db.saveSubscription(SubscriptionItem(title = "Club", category = SubscriptionCategory.MEMBERSHIP_ORG,
            cost = 120.0, billingCycle = BillingCycle.ANNUAL, autoRenew = false, nextBillingDate = "2026-05-10"))
        db.saveSubscription(SubscriptionItem(title = "Gym", category = SubscriptionCategory.HEALTH_FITNESS,
            cost = 30.0, billingCycle = BillingCycle.QUARTERLY, autoRenew = false, nextBillingDate = "2026-05-01"))
        // Weekly at 5 gives 5 × 52 / 12 ≈ 21.67 per month; its billing date lies ten days before
        // today.
        db.saveSubscription(SubscriptionItem(title = "Stream", cost = 5.0, billingCycle = BillingCycle.WEEKLY,
            nextBillingDate = "2026-04-30"))
        // Inactive, so it is left out of every metric but still returned in
        // snapshot.subscriptions.
        db.saveSubscription(SubscriptionItem(title = "Old", cost = 99.0, isActive = false, nextBillingDate = "2026-05-11"))

        val snapshot = engine.generateSnapshot(today, noon)
        // The !! fails the test outright if no metrics come back.
        val metrics = snapshot.subscriptionMetrics!!
        assertEquals(4, metrics.totalActiveCount)
        // 10 + 120/12 + 30/3 + 5*52/12
        assertEquals(30.0 + 5.0 * 52.0 / 12.0, metrics.monthlyBurn, 1e-9)
        assertEquals(metrics.monthlyBurn * 12.0, metrics.annualSpend, 1e-9)
        // Due today is the annual plan. Past due is the quarterly one, which does not auto-renew
        // and so keeps its missed date.
        assertEquals(1, metrics.dueTodayCount)
        assertEquals(1, metrics.renewingSoonCount)
        assertEquals(1, metrics.pastDueCount)
        // The auto-renewing weekly plan was advanced past its missed date (Apr 30 -> May 14).
        assertEquals(listOf("Club", "Cloud", "Stream"), metrics.upcomingItems.map { it.title })
        assertEquals("2026-05-14", metrics.upcomingItems.last().nextBillingDate)
        // The breakdown uses monthly equivalents and keeps the past-due plan: 30 / 3 = 10.
        assertEquals(10.0, metrics.categoryBreakdown[SubscriptionCategory.HEALTH_FITNESS]!!, 1e-9)
        // All five saved rows are returned here, the inactive one included.
        assertEquals(5, snapshot.subscriptions.size)
    }
}
