/*
 * Computes the state of weekly rent that is due each Thursday. calculateRentState finds the next
 * Thursday on or after the reference date and uses getThursdaysInMonth to place it as week N of
 * that Thursday's month. It also counts the payments recorded in the reference month and checks
 * whether one was logged today. It turns these results into a RentState with an explanatory
 * sentence and a short summary label. The object holds only immutable formatters, so calls share
 * no changing state.
 */
package com.example.lyra.perigee

import com.example.lyra.data.models.RentPayment
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

object RentCalculator {

    // Format: full month name, day and year
    private val dateFmt = DateTimeFormatter.ofPattern("MMMM d, yyyy")
    /**
     * Gives a short form such as "Feb 5", used only in the upcoming-Thursday sentence.
     */
    private val shortFmt = DateTimeFormatter.ofPattern("MMM d")

    /**
     * Calculates the perigee state for weekly rent due on Thursdays.
     */
    fun calculateRentState(
        referenceDate: LocalDate = LocalDate.now(),
        existingPayments: List<RentPayment> = emptyList()
    ): RentState {
        // The US locale keeps the month name in English whatever the device locale is.
        val monthName = referenceDate.month.getDisplayName(TextStyle.FULL, Locale.US)
        val isThursdayToday = referenceDate.dayOfWeek == DayOfWeek.THURSDAY

        // Find next Thursday from today
        val nextThursday = if (isThursdayToday) {
            referenceDate
        } else {
            // Counting starts one day ahead because today is not Thursday. The loop runs at most
            // six times: a Friday reference stops at d = 6.
            var d = 1
            while (referenceDate.plusDays(d.toLong()).dayOfWeek != DayOfWeek.THURSDAY) {
                d++
            }
            referenceDate.plusDays(d.toLong())
        }

        // Calculate which Thursday of the month we are on (or next upcoming Thursday)
        // Uses the target Thursday's month, so a reference of Jan 30 (Friday) counts weeks in
        // February.
        val allThursdaysInTargetMonth = getThursdaysInMonth(nextThursday.year, nextThursday.monthValue)
        val totalThursdaysInTargetMonth = allThursdaysInTargetMonth.size
        // Adding one makes the index 1-based. nextThursday is always in its own month's list, and
        // a month has four or five Thursdays, so the value lies in 1..5.
        val thursdayIndexInTargetMonth = allThursdaysInTargetMonth.indexOf(nextThursday) + 1

        // Paid dates check
        val currentYear = referenceDate.year
        val currentMonth = referenceDate.monthValue

        // Counts every payment stored under the reference date's year and month, whatever day it
        // falls on.
        val currentMonthPayments = existingPayments.filter { 
            it.year == currentYear && it.month == currentMonth 
        }
        val paymentsCount = currentMonthPayments.size
        val isPaidToday = if (isThursdayToday) {
            // Matches against LocalDate.toString, which gives the ISO form yyyy-MM-dd, so only
            // payment dates stored in exactly that text form count as paid today.
            existingPayments.any { it.paymentDate == referenceDate.toString() }
        } else false

        // Rent is due only on a Thursday that has no payment with today's date.
        val isDue = isThursdayToday && !isPaidToday

        // Build strings
        val logicString: String
        val summaryDisplay: String

        if (isThursdayToday) {
            if (isPaidToday) {
                logicString = "Rent satisfied for Thursday, ${referenceDate.format(dateFmt)} " +
                        "(Week $thursdayIndexInTargetMonth of $totalThursdaysInTargetMonth for $monthName)."
                summaryDisplay = "RENT: PAID TODAY (Weekly payment recorded)"
            } else {
                logicString = "Weekly rent due today: Thursday, ${referenceDate.format(dateFmt)} " +
                        "(Week $thursdayIndexInTargetMonth of $totalThursdaysInTargetMonth for $monthName)."
                summaryDisplay = "RENT: DUE TODAY (Weekly Thursday schedule)"
            }
        } else {
            // Between a non-Thursday and the next Thursday this is 1 to 6 days. A Wednesday gives
            // "tomorrow" and a Monday gives "in 3 days".
            val daysUntil = ChronoUnit.DAYS.between(referenceDate, nextThursday)
            val daysDesc = if (daysUntil == 1L) "tomorrow" else "in $daysUntil days"
            logicString = "Next weekly rent due $daysDesc on Thursday, ${nextThursday.format(shortFmt)} " +
                    "(Week $thursdayIndexInTargetMonth of $totalThursdaysInTargetMonth " +
                    "for ${nextThursday.month.getDisplayName(TextStyle.FULL, Locale.US)})."
            summaryDisplay = "RENT: SCHEDULED THURSDAY ($daysDesc)"
        }

        return RentState(
            referenceDate = referenceDate,
            isThursdayToday = isThursdayToday,
            nextThursdayDate = nextThursday,
            currentMonthThursdaysTotal = totalThursdaysInTargetMonth,
            thisThursdayIndex = if (thursdayIndexInTargetMonth > 0) thursdayIndexInTargetMonth else null,
            paymentsRecordedThisMonth = paymentsCount,
            isPaymentDue = isDue,
            isPaidToday = isPaidToday,
            isFifthDisregarded = false,
            articulatedLogic = logicString,
            summaryDisplay = summaryDisplay
        )
    }

    /**
     * Walks day by day from the 1st until the month changes and collects Thursdays in ascending
     * order. The month is 1-based, and LocalDate.of throws if the value is out of range.
     */
    fun getThursdaysInMonth(year: Int, month: Int): List<LocalDate> {
        val list = mutableListOf<LocalDate>()
        var date = LocalDate.of(year, month, 1)
        while (date.monthValue == month) {
            if (date.dayOfWeek == DayOfWeek.THURSDAY) {
                list.add(date)
            }
            date = date.plusDays(1)
        }
        return list
    }
}
