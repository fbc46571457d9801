/*
 * Summarizes a subscription list and moves billing dates forward by billing cycle.
 * calculateMetrics goes through the active items once, adding up monthly cost, category totals and
 * status counts. It then builds a date-sorted list of items billing today or later.
 * advanceBillingDate moves a date string forward by one cycle. autoAdvanceAutoPaySubscriptions
 * loops the same cycle steps until an overdue auto-renewing item reaches the reference date. Dates
 * are ISO strings, and a string that fails to parse is left unchanged rather than raising an
 * error.
 */
package com.example.lyra.perigee

import com.example.lyra.data.models.BillingCycle
import com.example.lyra.data.models.SubscriptionCategory
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.SubscriptionStatus
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object SubscriptionCalculator {

    fun calculateMetrics(
        subscriptions: List<SubscriptionItem>,
        referenceDate: LocalDate = LocalDate.now()
    ): SubscriptionMetrics {
        // Inactive items are excluded from every count, total and list below.
        val activeSubs = subscriptions.filter { it.isActive }
        
        var monthlyTotal = 0.0
        var renewingSoonCount = 0
        var dueTodayCount = 0
        var pastDueCount = 0
        
        // Only categories with at least one active item get a key, each holding the summed
        // equivalent monthly cost.
        val categoryMap = mutableMapOf<SubscriptionCategory, Double>()

        activeSubs.forEach { sub ->
            val equivMonthly = sub.equivalentMonthlyCost()
            monthlyTotal += equivMonthly
            
            // Category breakdown
            categoryMap[sub.category] = (categoryMap[sub.category] ?: 0.0) + equivMonthly
            
            // Status counter
            when (sub.status(referenceDate)) {
                // Statuses other than these three fall through to the empty else and are not
                // counted.
                SubscriptionStatus.DUE_TODAY -> dueTodayCount++
                SubscriptionStatus.RENEWING_SOON -> renewingSoonCount++
                SubscriptionStatus.PAST_DUE -> pastDueCount++
                else -> {}
            }
        }

        // Keeps items billing on or after the reference date and drops any whose date fails to
        // parse. Sorting the raw strings follows date order because every kept string parsed as
        // yyyy-MM-dd.
        val upcomingItems = activeSubs
            .filter { sub ->
                try {
                    val d = LocalDate.parse(sub.nextBillingDate)
                    !d.isBefore(referenceDate)
                } catch (e: Exception) {
                    false
                }
            }
            .sortedBy { it.nextBillingDate }

        // annualSpend is twelve times the monthly burn, for example 15.0 becomes 180.0.
        return SubscriptionMetrics(
            totalActiveCount = activeSubs.size,
            monthlyBurn = monthlyTotal,
            annualSpend = monthlyTotal * 12.0,
            renewingSoonCount = renewingSoonCount,
            dueTodayCount = dueTodayCount,
            pastDueCount = pastDueCount,
            upcomingItems = upcomingItems,
            categoryBreakdown = categoryMap
        )
    }

    /**
     * plusMonths clamps to the last valid day, so 2024-01-31 MONTHLY becomes 2024-02-29. On a
     * parse failure the input string is returned as is.
     */
    fun advanceBillingDate(currentDateStr: String, cycle: BillingCycle): String {
        return try {
            val current = LocalDate.parse(currentDateStr)
            val next = when (cycle) {
                BillingCycle.WEEKLY -> current.plusWeeks(1L)
                BillingCycle.MONTHLY -> current.plusMonths(1L)
                BillingCycle.QUARTERLY -> current.plusMonths(3L)
                BillingCycle.BI_ANNUAL -> current.plusMonths(6L)
                BillingCycle.ANNUAL -> current.plusYears(1L)
            }
            next.format(DateTimeFormatter.ISO_LOCAL_DATE)
        } catch (e: Exception) {
            currentDateStr
        }
    }

    /**
     * Returns a new list in the same order. Only active, auto-renewing items whose date is before
     * the reference date are replaced, using copy.
     */
    fun autoAdvanceAutoPaySubscriptions(
        subscriptions: List<SubscriptionItem>,
        referenceDate: LocalDate = LocalDate.now()
    ): List<SubscriptionItem> {
        return subscriptions.map { sub ->
            if (sub.isActive && sub.autoRenew) {
                try {
                    var current = LocalDate.parse(sub.nextBillingDate)
                    if (current.isBefore(referenceDate)) {
                        // Catch up to the reference date or the next future cycle
                        while (current.isBefore(referenceDate)) {
                            // Stops at the first date not before the reference date, so the result
                            // can equal it. For example, WEEKLY from 2024-01-10 with reference
                            // 2024-01-25 goes to 01-17, then 01-24, then 01-31.
                            current = when (sub.billingCycle) {
                                BillingCycle.WEEKLY -> current.plusWeeks(1L)
                                BillingCycle.MONTHLY -> current.plusMonths(1L)
                                BillingCycle.QUARTERLY -> current.plusMonths(3L)
                                BillingCycle.BI_ANNUAL -> current.plusMonths(6L)
                                BillingCycle.ANNUAL -> current.plusYears(1L)
                            }
                        }
                        val newNextDate = current.format(DateTimeFormatter.ISO_LOCAL_DATE)
                        sub.copy(nextBillingDate = newNextDate)
                    } else {
                        sub
                    }
                } catch (e: Exception) {
                    sub
                }
            } else {
                sub
            }
        }
    }
}
