package com.example.lyra.perigee

import java.time.LocalDate

/**
 * Multi-day events grouped by horizon relative to a reference date.
 */
data class EventHorizons(
    val referenceDate: LocalDate,
    val activeToday: List<EventProgress>,
    val thisWeek: List<EventProgress>,
    val next30Days: List<EventProgress>
)
