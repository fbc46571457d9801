package com.example.lyra.perigee

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

/**
 * Calculates the schedules for laundry and medicine.
 * - Laundry: Bi-weekly Sunday (Determined using a fixed reference anchor Sunday).
 * - Medicine: Daily at 0130 local time.
 */
object ChoresCalculator {

    // Laundry occurs bi-weekly (every 2 weeks) on Sunday.
    // Reference laundry Sunday: September 6, 2026.
    private val ANCHOR_LAUNDRY_SUNDAY: LocalDate = LocalDate.of(2026, 9, 6)

    /**
     * When referenceDate is a Sunday it counts as its own next Sunday, so the search below may
     * return referenceDate itself.
     */
    fun calculateLaundryState(referenceDate: LocalDate = LocalDate.now()): LaundryState {
        val isSundayToday = referenceDate.dayOfWeek == DayOfWeek.SUNDAY
        
        // Find the next Sunday
        var nextSunday = referenceDate
        while (nextSunday.dayOfWeek != DayOfWeek.SUNDAY) {
            nextSunday = nextSunday.plusDays(1)
        }
        
        // Find weeks difference between ANCHOR_LAUNDRY_SUNDAY and current/next sunday.
        // Even-numbered differences mean it's a laundry Sunday.
        val weeksDiffToday = ChronoUnit.WEEKS.between(ANCHOR_LAUNDRY_SUNDAY, referenceDate)
        // Only a Sunday can be a laundry Sunday. floorMod keeps dates before the anchor in phase:
        // a Sunday two weeks earlier gives -2, which is still even.
        val isLaundrySundayToday = isSundayToday && (Math.floorMod(weeksDiffToday, 2L) == 0L)
        
        // Sundays are whole weeks apart, so the week difference is exact and its parity sets the
        // phase. An odd Sunday, including an odd referenceDate, moves forward one week.
        var nextLaundrySunday = nextSunday
        val weeksDiffNext = ChronoUnit.WEEKS.between(ANCHOR_LAUNDRY_SUNDAY, nextLaundrySunday)
        // If Next Sunday is odd, jump to the next even Sunday.
        if (Math.floorMod(weeksDiffNext, 2L) != 0L) {
            nextLaundrySunday = nextLaundrySunday.plusWeeks(1)
        }

        // This is 0 on a laundry Sunday and at most 13 otherwise. For example, a Friday two days
        // before a laundry Sunday gives 2.
        val daysRemaining = ChronoUnit.DAYS.between(referenceDate, nextLaundrySunday)

        val formatted = when {
            isLaundrySundayToday -> "LAUNDRY: DUE TODAY (Bi-weekly Sunday cycle)"
            // This is reached only on the Saturday before a laundry Sunday.
            daysRemaining == 1L -> "LAUNDRY: TOMORROW (Bi-weekly Sunday cycle)"
            else -> "LAUNDRY: Next cycle on $nextLaundrySunday ($daysRemaining days)"
        }

        return LaundryState(
            isSundayToday = isSundayToday,
            isLaundrySunday = isLaundrySundayToday,
            nextLaundrySunday = nextLaundrySunday,
            daysUntilNextLaundry = daysRemaining,
            summaryDisplay = formatted
        )
    }

    fun calculateMedicineState(currentTime: LocalTime = LocalTime.now()): MedicineState {
        // Medicine target time is exactly 01:30 local time.
        val targetTime = LocalTime.of(1, 30)
        
        // Let's evaluate if it is close to the target time (within +/- 60 minutes window).
        val minutesFromTarget = ChronoUnit.MINUTES.between(targetTime, currentTime)
        // The window runs from 00:30 to 02:30 inclusive. It does not cross midnight, so a plain
        // LocalTime difference is enough. For example, 00:40 gives -50 and is due, while 23:45
        // gives 1335 and is not.
        val isCloseToTarget = Math.abs(minutesFromTarget) <= 60L

        val formatted = if (isCloseToTarget) {
            "MEDICINE: DUE NOW (~0130hrs window)"
        } else {
            "MEDICINE: Scheduled daily at ~0130hrs"
        }

        return MedicineState(
            scheduledTime = targetTime,
            currentTime = currentTime,
            isApproachingOrDue = isCloseToTarget,
            summaryDisplay = formatted
        )
    }
}
