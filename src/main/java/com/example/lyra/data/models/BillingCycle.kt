/*
 * Enumerates billing periods, mapping each to a full label and a short per-period suffix.
 */
package com.example.lyra.data.models

enum class BillingCycle {
    MONTHLY, ANNUAL, WEEKLY, QUARTERLY, BI_ANNUAL;

    fun displayName(): String = when (this) {
        MONTHLY -> "Monthly"
        ANNUAL -> "Annual"
        WEEKLY -> "Weekly"
        QUARTERLY -> "Quarterly"
        // BI_ANNUAL displays as Semi-Annual, matching its /6mo suffix.
        BI_ANNUAL -> "Semi-Annual"
    }

    fun shortName(): String = when (this) {
        MONTHLY -> "/mo"
        ANNUAL -> "/yr"
        WEEKLY -> "/wk"
        QUARTERLY -> "/qtr"
        BI_ANNUAL -> "/6mo"
    }
}
