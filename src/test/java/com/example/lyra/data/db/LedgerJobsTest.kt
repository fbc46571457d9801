/*
 * Covers three database jobs on one helper backed by the Robolectric application context. The
 * first is tombstoning a deleted person so sync cannot add them back. The second is rolling
 * subscription billing dates forward on read, and the third is seeding and summarising the UPMA
 * rate history.
 */
package com.example.lyra.data.db

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.models.BillingCycle
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.data.models.SpreadRegime
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.UpmaRateRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class LedgerJobsTest {
    private val helper = LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun deletedPersonIsTombstonedAndSyncCannotBringThemBack() {
        val id = helper.insertPersonWithDate(Person(displayName = "Quinn Marsh", relationshipClass = RelationshipClass.FRIEND),
            SignificantDate(month = 5, day = 4))
        // deletePerson returns the number of rows removed, one here, and records a tombstone that
        // both the id check and the name list can see.
        assertEquals(1, helper.deletePerson(id))
        assertTrue(helper.isPersonTombstoned(id, null))
        assertTrue("Quinn Marsh" in helper.getTombstonedPersonNames())
        // The sync upsert passes the name in lower case and still adds nobody, so the tombstone
        // match ignores case.
        helper.upsertPersonFromSync(null, "quinn marsh", null, RelationshipClass.FRIEND, "", 5, 4, null)
        assertFalse(helper.getAllPeopleWithDates().any { it.first.displayName.equals("Quinn Marsh", ignoreCase = true) })
    }

    @Test
    fun autoRenewingSubscriptionsAdvancePastTheReferenceDate() {
        val auto = helper.saveSubscription(SubscriptionItem(title = "Cloud", nextBillingDate = "2024-01-31", snoozedUntilDate = "2024-02-01"))
        val manual = helper.saveSubscription(SubscriptionItem(title = "Gym", nextBillingDate = "2024-01-31", autoRenew = false))
        val weekly = helper.saveSubscription(SubscriptionItem(title = "Paper", billingCycle = BillingCycle.WEEKLY, nextBillingDate = "2024-04-03"))
        val ref = LocalDate.of(2024, 4, 10)

        // With autoAdvance off, the stored date comes back unchanged.
        assertEquals("2024-01-31", helper.getAllSubscriptions(autoAdvance = false, referenceDate = ref).single { it.id == auto }.nextBillingDate)
        val subs = helper.getAllSubscriptions(autoAdvance = true, referenceDate = ref).associateBy { it.id }
        // 2024-04-29 matches stepping one month at a time from 2024-01-31. February clamps to the
        // 29th in the leap year, and later months keep that day: Mar 29, then Apr 29. Advancing
        // also clears the snooze.
        assertEquals("2024-04-29", subs.getValue(auto).nextBillingDate)
        assertNull(subs.getValue(auto).snoozedUntilDate)
        // With autoRenew false the date is left alone, even though it is long past.
        assertEquals("2024-01-31", subs.getValue(manual).nextBillingDate)
        // One weekly step from 2024-04-03 lands on 2024-04-10, the reference date itself, and
        // advancing stops there.
        assertEquals("2024-04-10", subs.getValue(weekly).nextBillingDate)
    }

    @Test
    fun upmaHistoryIsSeededOnceAndSummarised() {
        assertEquals(60, helper.seedUpmaHistoryIfEmpty())
        // Seeding runs only on an empty table, so the second call adds nothing.
        assertEquals(0, helper.seedUpmaHistoryIfEmpty())
        val history = helper.getUpmaHistory()
        assertEquals(60, history.size)
        // ISO date strings sort in date order, so this checks that the history comes back oldest
        // first.
        assertEquals(history.map { it.rateDate }.sorted(), history.map { it.rateDate })
        assertTrue(history.all { it.goldSpot > 0 && it.silverDollarRate > 0 && it.platinumSpot > 0 })

        // A newer fix with a wide spot ratio (100) against the UPMA ratio (85)
        val latest = UpmaRateRecord(rateDate = "2026-09-01", dayOfRate = "Tuesday", goldSpot = 3300.0, silverSpot = 33.0,
            goldDollarRate = 68.0, silverDollarRate = 40.0, goldbackRate = 5.5, goldbackOfficialPrice = 6.0)
        helper.insertOrUpdateUpmaRate(latest)
        // The second insert has the same rateDate, so it replaces the first and does not add a
        // row. The count therefore rises to 61, not 62.
        helper.insertOrUpdateUpmaRate(latest)
        val summary = helper.getUpmaAnalyticsSummary()
        assertEquals(61, summary.totalHistoricalCount)
        assertEquals("2026-09-01", summary.latestRecord!!.rateDate)
        // The new fix's spot ratio is 3300 / 33 = 100. The asserted regime and 52-week high match
        // that wide ratio.
        assertEquals(SpreadRegime.EXPANDED, summary.regime)
        val window = helper.getUpmaHistory().takeLast(30)
        // The 30-day mean is the plain average of wmGsr over the last 30 records, rounded to two
        // decimals.
        assertEquals(Math.round(window.map { it.wmGsr }.average() * 100) / 100.0, summary.meanGsr30D, 0.0)
        assertTrue(summary.highGsr52W >= 100.0 && summary.lowGsr52W > 0.0)
    }
}
