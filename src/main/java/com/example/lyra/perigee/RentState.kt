package com.example.lyra.perigee

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Snapshot of the rent schedule for one reference date; derived values are computed by the caller
 * and stored as given.
 */
data class RentState(
    val referenceDate: LocalDate,
    val isThursdayToday: Boolean,
    val nextThursdayDate: LocalDate,
    val currentMonthThursdaysTotal: Int,
    val thisThursdayIndex: Int?, // Index of this Thursday in the current month, if today is one
    val paymentsRecordedThisMonth: Int,
    val isPaymentDue: Boolean,
    val isPaidToday: Boolean,
    val isFifthDisregarded: Boolean = false, // True if it's the disregarded 5th Thursday
    val articulatedLogic: String, // Logic description citing rule
    val summaryDisplay: String // Brief summary text
) {
    /**
     * Negative if nextThursdayDate is earlier than referenceDate; zero when both are the same day.
     */
    fun getDaysUntilNextThursday(): Long {
        return ChronoUnit.DAYS.between(referenceDate, nextThursdayDate)
    }

    /**
     * Pattern "MMM d" yields e.g. "Mar 7", using the default locale for the month name.
     */
    fun getNextThursdayFormatted(): String {
        return nextThursdayDate.format(DateTimeFormatter.ofPattern("MMM d"))
    }
}
