/*
 * Builds a dashboard snapshot by reading records through the database helper and passing them,
 * with a reference date and time, to calculator objects. People become birthday horizons, events
 * become event horizons, the month's rent payments become a rent state, and the date and time
 * become chore states. The results and the raw lists all go into one PerigeeSnapshot. Apart from
 * the helper and a fixed time zone, the engine keeps no state between calls.
 */
package com.example.lyra.perigee

import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.AttentionScope
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * PerigeeEngine acts as the primary command coordinator for the Perigee dashboard.
 * It fetches data from the database helper, runs the calculators, and bundles the snapshots.
 */
class PerigeeEngine(private val dbHelper: LyraDatabaseHelper) {

    /**
     * Default arguments read today's date and clock in this zone, not the device's zone.
     */
    private val easternZone = ZoneId.of("America/New_York")

    /**
     * Generates a unified snapshot of all dashboard metrics.
     */
    fun generateSnapshot(
        referenceDate: LocalDate = LocalDate.now(easternZone),
        currentTime: LocalTime = LocalTime.now(easternZone)
    ): PerigeeSnapshot {
        // 1. Birthdays
        val people = dbHelper.getAllPeopleWithDates()
        val births = BirthdayCalculator.calculateHorizons(people, referenceDate)

        // 2. Events & Deadlines
        val events = dbHelper.getAllEvents()
        val eventHorizons = EventHorizonCalculator.calculateEventHorizons(events, referenceDate)

        // 3. Rent Timeline
        val rentPayments = dbHelper.getRentPaymentsForMonth(referenceDate.year, referenceDate.monthValue)
        // Only payments for referenceDate's year and month are fetched, so the rent state covers
        // that month alone.
        val rentState = RentCalculator.calculateRentState(referenceDate, rentPayments)

        // 4. Chores
        val laundryState = ChoresCalculator.calculateLaundryState(referenceDate)
        // Depends only on currentTime, so passing a past referenceDate without a time pairs that
        // day with the present clock.
        val medicineState = ChoresCalculator.calculateMedicineState(currentTime)

        // 5. Overlays / Attention Items
        val overlays = dbHelper.getAllSpecialAttention().filter { it.isActive && (it.scope == AttentionScope.PERIGEE || it.scope == AttentionScope.BOTH) }
        val checklistItems = dbHelper.getAllChecklistItems()
        // The full rent history goes into the snapshot unchanged, alongside the month-only list
        // used above.
        val allRentPayments = dbHelper.getAllRentPayments()
        val permits = dbHelper.getAllPermits()
        
        // 6. Subscriptions
        val subscriptions = dbHelper.getAllSubscriptions(referenceDate = referenceDate)
        // The same referenceDate is used both to fetch the subscriptions and to compute their
        // metrics.
        val walletMetrics = SubscriptionCalculator.calculateMetrics(subscriptions, referenceDate)

        return PerigeeSnapshot(
            referenceDate = referenceDate,
            birthdayHorizons = births,
            eventHorizons = eventHorizons,
            rentState = rentState,
            laundryState = laundryState,
            medicineState = medicineState,
            personalSpecialAttention = overlays,
            allPeople = people,
            allEvents = events,
            checklistItems = checklistItems,
            allRentPayments = allRentPayments,
            permitsLicenses = permits,
            subscriptions = subscriptions,
            subscriptionMetrics = walletMetrics
        )
    }
}
