/*
 * Turns multi-day events into per-event progress records and groups them by how they relate to a
 * reference date. Inactive events are dropped first. Each remaining event's date strings are
 * parsed, compared with the reference date in whole days, given a status line, and collected. The
 * records are then sorted into three buckets by whether they run today or by how many days remain
 * until they start.
 */
package com.example.lyra.perigee

import com.example.lyra.data.models.MultiDayEvent
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Parses and converts MultiDayEvent items into report-ready EventProgress objects,
 * calculating durations, day indexes (Day X of Y), and distance from start/end.
 */
object EventHorizonCalculator {

    /**
     * Renders dates as short month and day, so March 5 prints as "Mar 5"; month names follow the
     * default locale.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("MMM d")

    fun calculateEventHorizons(events: List<MultiDayEvent>, referenceDate: LocalDate = LocalDate.now()): EventHorizons {
        val activeEvents = events.filter { it.isActive }
        val progressList = mutableListOf<EventProgress>()

        for (event in activeEvents) {
            try {
                // LocalDate.parse expects ISO text such as 2025-03-05; anything else throws, and
                // the catch below skips the event.
                val startDate = LocalDate.parse(event.startDate)
                val endDate = LocalDate.parse(event.endDate)

                // Calculate duration including both start and end day
                val totalDays = ChronoUnit.DAYS.between(startDate, endDate) + 1

                // Negative once the start has passed, which keeps started or finished events out
                // of the upcoming branches and buckets.
                val daysUntilStart = ChronoUnit.DAYS.between(referenceDate, startDate)
                val daysUntilEnd = ChronoUnit.DAYS.between(referenceDate, endDate)

                // Both ends are inclusive, so an event counts as ongoing on its start and end
                // days.
                val isOngoingToday = !referenceDate.isBefore(startDate) && !referenceDate.isAfter(endDate)

                val currentDay = if (isOngoingToday) {
                    // An event starting Mar 1, with reference date Mar 3, gives day 3.
                    ChronoUnit.DAYS.between(startDate, referenceDate) + 1
                } else {
                    null
                }

                // Ongoing is tested first, so it wins over the start-distance branches; finished
                // events and those more than 30 days out fall to else.
                val formatted = when {
                    isOngoingToday -> {
                        "${event.title}: DAY $currentDay OF $totalDays (through ${endDate.format(dateFormatter)})"
                    }
                    daysUntilStart == 1L -> {
                        "${event.title}: STARTS TOMORROW (${startDate.format(dateFormatter)} - ${endDate.format(dateFormatter)})"
                    }
                    daysUntilStart in 2..7 -> {
                        "${event.title}: STARTS IN $daysUntilStart DAYS (${startDate.format(dateFormatter)} - ${endDate.format(dateFormatter)})"
                    }
                    daysUntilStart in 8..30 -> {
                        "${event.title}: ${startDate.format(dateFormatter)} - ${endDate.format(dateFormatter)} ($totalDays days)"
                    }
                    else -> {
                        "${event.title}: Scheduled ${startDate.format(dateFormatter)}"
                    }
                }

                progressList.add(
                    EventProgress(
                        event = event,
                        startDate = startDate,
                        endDate = endDate,
                        totalDays = totalDays,
                        currentDay = currentDay,
                        daysUntilStart = daysUntilStart,
                        daysUntilEnd = daysUntilEnd,
                        isOngoingToday = isOngoingToday,
                        formattedStatus = formatted
                    )
                )
            } catch (e: Exception) {
                // Skip events whose dates can't be parsed or evaluated
            }
        }

        val activeToday = progressList.filter { it.isOngoingToday }
        // These ranges match the status branches; events that have ended or start after 30 days
        // land in no bucket.
        val thisWeek = progressList.filter { !it.isOngoingToday && it.daysUntilStart in 1..7 }
        val next30Days = progressList.filter { !it.isOngoingToday && it.daysUntilStart in 8..30 }

        return EventHorizons(
            referenceDate = referenceDate,
            activeToday = activeToday,
            thisWeek = thisWeek,
            next30Days = next30Days
        )
    }
}
