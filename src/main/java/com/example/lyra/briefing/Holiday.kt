package com.example.lyra.briefing

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Month
import java.time.temporal.TemporalAdjusters

/**
 * Fields are stored as given, with no range check on month or day. When a weekday is given, day is
 * the occurrence of that weekday in the month (-1 means the last one).
 */
data class Holiday(val month: Int, val day: Int, val name: String, val desc: String, val weekday: DayOfWeek? = null) {
    fun dateIn(year: Int): LocalDate = if (weekday != null) {
        LocalDate.of(year, Month.of(month), 1).with(TemporalAdjusters.dayOfWeekInMonth(day, weekday))
    } else {
        LocalDate.of(year, Month.of(month), day)
    }
}
