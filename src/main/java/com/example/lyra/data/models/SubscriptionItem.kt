/*
 * Models one recurring subscription and derives normalized costs and a billing status from its
 * fields. equivalentAnnualCost builds on equivalentMonthlyCost, and status builds on
 * daysUntilBilling, which parses nextBillingDate against a reference date that defaults to today.
 */
package com.example.lyra.data.models

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class SubscriptionItem(
    val id: Long = 0L,
    val title: String = "",
    val vendor: String? = null,
    val category: SubscriptionCategory = SubscriptionCategory.DIGITAL_SERVICES,
    val cost: Double = 0.0,
    val currency: String = "USD",
    val billingCycle: BillingCycle = BillingCycle.MONTHLY,
    val firstBillingDate: String? = null,
    val nextBillingDate: String = "", // Format: ISO-8601 LocalDate
    val paymentMethod: String? = null,
    val autoRenew: Boolean = true,
    val reminderDaysBefore: Int = 3,
    val cancellationUrlOrInfo: String? = null,
    val notes: String = "",
    val isActive: Boolean = true,
    val snoozedUntilDate: String? = null
) {
    fun equivalentMonthlyCost(): Double {
        return when (billingCycle) {
            // Weekly scales by 52/12, so a weekly cost of 12 gives 52.0 per month.
            BillingCycle.WEEKLY -> cost * (52.0 / 12.0)
            BillingCycle.MONTHLY -> cost
            BillingCycle.QUARTERLY -> cost / 3.0
            BillingCycle.BI_ANNUAL -> cost / 6.0
            BillingCycle.ANNUAL -> cost / 12.0
        }
    }

    /**
     * Because annual derives from monthly, a weekly cost of 1 yields 52.0.
     */
    fun equivalentAnnualCost(): Double = equivalentMonthlyCost() * 12.0

    fun daysUntilBilling(referenceDate: LocalDate = LocalDate.now()): Long {
        return try {
            val target = LocalDate.parse(nextBillingDate)
            // Negative when the billing date precedes referenceDate; for example, a date two days
            // earlier gives -2.
            ChronoUnit.DAYS.between(referenceDate, target)
        } catch (e: Exception) {
            0L // Unparseable date counts as due today
        }
    }

    fun isAutoPay(): Boolean = autoRenew

    fun status(referenceDate: LocalDate = LocalDate.now()): SubscriptionStatus {
        if (!isActive) return SubscriptionStatus.PAUSED
        val daysDelta = daysUntilBilling(referenceDate)
        return when {
            daysDelta < 0L -> if (autoRenew) SubscriptionStatus.ACTIVE else SubscriptionStatus.PAST_DUE
            // An unparseable nextBillingDate also lands here, since daysUntilBilling returns 0 for
            // it.
            daysDelta == 0L -> SubscriptionStatus.DUE_TODAY
            // The bound is inclusive: with the default reminderDaysBefore of 3, deltas of 1
            // through 3 give RENEWING_SOON.
            daysDelta <= reminderDaysBefore -> SubscriptionStatus.RENEWING_SOON
            else -> SubscriptionStatus.ACTIVE
        }
    }
}
