/*
 * Turns pairs of a person and a significant date into upcoming-birthday buckets measured from a
 * reference date. calculateHorizons keeps only BIRTHDAY records and passes each to
 * computeNextOccurrence, which returns the next date, the days until it and the age. It then drops
 * repeated names, keeping the nearest occurrence, and splits the rest into today, this-week,
 * 30-day and next-after-today lists inside a BirthdayHorizons. Each call uses only local state.
 */
package com.example.lyra.perigee

import com.example.lyra.data.models.Person
import com.example.lyra.data.models.SignificantDate
import java.time.LocalDate
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object BirthdayCalculator {
    
    /**
     * Deterministic Calculator for Birthday Horizons.
     * Handles leap years, year rollovers, and range partitioning.
     */
    fun calculateHorizons(
        records: List<Pair<Person, SignificantDate>>,
        referenceDate: LocalDate = LocalDate.now()
    ): BirthdayHorizons {
        // The match on dateType is exact and case-sensitive, so records of any other type never
        // reach the calculation.
        val birthdays = records.filter { it.second.dateType == "BIRTHDAY" }
        
        val calculatedOccurrences = birthdays.map { (person, sigDate) ->
            computeNextOccurrence(person, sigDate, referenceDate)
        }

        // Deduplicate logic: same person name, keep earliest occurrence.
        val sortedOccurrences = calculatedOccurrences.sortedBy { it.daysAway }
        val seen = mutableSetOf<String>()
        // seen.add returns true only the first time a normalized name is added, so after the sort
        // by daysAway each person keeps their nearest occurrence; names differing only in case or
        // outer whitespace count as one.
        val uniqueOccurrences = sortedOccurrences.filter { occurrence ->
            val name = occurrence.person.displayName.lowercase().trim()
            seen.add(name)
        }

        val todayList = uniqueOccurrences.filter { it.daysAway == 0L }
        // The ranges are inclusive and overlap, so a birthday today also appears in thisWeek and
        // next30Days, and one 7 days away still counts as this week.
        val thisWeekList = uniqueOccurrences.filter { it.daysAway in 0..7L }
        val next30DaysList = uniqueOccurrences.filter { it.daysAway in 0..30L }

        // "Next birthday(s)" always excludes birthdays today (strictly > 0 days away).
        // We take the earliest future instances (could be multiple on the same day).
        val futureOccurrences = uniqueOccurrences.filter { it.daysAway > 0 }
        // This is null when nothing lies ahead, for example empty input or only birthdays today,
        // which yields an empty next list.
        val minDaysAway = futureOccurrences.minOfOrNull { it.daysAway }
        val nextBirthdays = if (minDaysAway != null) {
            // Ties are all kept, so two people who are both 3 days away are both returned.
            futureOccurrences.filter { it.daysAway == minDaysAway }
        } else emptyList()

        return BirthdayHorizons(
            referenceDate = referenceDate,
            nextBirthdaysExcludingToday = nextBirthdays,
            today = todayList,
            thisWeek = thisWeekList,
            next30Days = next30DaysList
        )
    }

    fun computeNextOccurrence(
        person: Person,
        sigDate: SignificantDate,
        referenceDate: LocalDate
    ): BirthdayOccurrence {
        val currentYear = referenceDate.year
        
        // Handle leap years gracefully. Feb 29 -> Feb 28 on non-leap years.
        fun toValidDate(year: Int, month: Int, day: Int): LocalDate {
            var safeDay = day
            // Any February day above 28 becomes 29 in a leap year and 28 otherwise, so a Feb 29
            // birthday falls on Feb 28 in 2023 and Feb 29 in 2024.
            if (month == 2 && day > 28) {
                val isLeap = LocalDate.of(year, 1, 1).isLeapYear // proxy for leap check
                safeDay = if (isLeap) 29 else 28
            }
            return LocalDate.of(year, Month.of(month), safeDay)
        }

        var nextDate = toValidDate(currentYear, sigDate.month, sigDate.day)

        // Rollover to next year if date is before reference date
        if (nextDate.isBefore(referenceDate)) {
            // A date equal to the reference is not moved, so it gives daysAway 0. For example,
            // with reference 2023-03-01, Feb 29 first becomes 2023-02-28, which is earlier, so it
            // moves to 2024-02-29, 365 days away.
            nextDate = toValidDate(currentYear + 1, sigDate.month, sigDate.day)
        }

        val daysAway = ChronoUnit.DAYS.between(referenceDate, nextDate)
        
        // The age is the year of the next occurrence minus the birth year, so someone born in 1990
        // with a next date in 2024 gets 34.
        val turningAge = if (sigDate.year != null) {
            nextDate.year - sigDate.year
        } else null

        val formatter = DateTimeFormatter.ofPattern("MMMM d")
        val formattedString = nextDate.format(formatter)

        return BirthdayOccurrence(
            person = person,
            date = sigDate,
            nextDate = nextDate,
            daysAway = daysAway,
            turningAge = turningAge,
            formattedDate = formattedString
        )
    }
}
