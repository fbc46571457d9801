package com.example.lyra.perigee

import java.time.LocalDate

/**
 * LaundryState summarizes weekly laundry chores on Sundays.
 */
data class LaundryState(
    val isSundayToday: Boolean,
    val isLaundrySunday: Boolean,
    val nextLaundrySunday: LocalDate,
    val daysUntilNextLaundry: Long,
    val summaryDisplay: String
)
