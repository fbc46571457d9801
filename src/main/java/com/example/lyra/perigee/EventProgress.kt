package com.example.lyra.perigee

import com.example.lyra.data.models.MultiDayEvent
import java.time.LocalDate

/**
 * Represents the horizon status of an event relative to a reference date.
 */
data class EventProgress(
    val event: MultiDayEvent,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val totalDays: Long,
    val currentDay: Long?,
    val daysUntilStart: Long,
    val daysUntilEnd: Long,
    val isOngoingToday: Boolean,
    val formattedStatus: String
)
