package com.example.lyra.perigee

import java.time.LocalDate

data class BirthdayHorizons(
    val referenceDate: LocalDate,
    val nextBirthdaysExcludingToday: List<BirthdayOccurrence>,
    val today: List<BirthdayOccurrence>,
    val thisWeek: List<BirthdayOccurrence>,
    val next30Days: List<BirthdayOccurrence>
) {
    /**
     * Helper function to retrieve upcoming birthdays represented in chronological order
     * without duplicate display names.
     */
    fun getUpcomingChronological(): List<BirthdayOccurrence> {
        // The nearest birthday may be beyond 30 days, so it is appended, and distinctBy drops it
        // when it is already in the 30-day list.
        return (next30Days + nextBirthdaysExcludingToday).distinctBy { it.person.displayName.lowercase().trim() }
    }
}
