/*
 * Holds one checklist task's recurrence settings, with dates kept as ISO text and parsed on
 * demand, and answers whether it is due, overdue, completed or scheduled on a given day.
 * isDueIgnoringSnooze evaluates the bare recurrence pattern. isDueOn and isOverdueOn layer
 * priority rules on top of it for cadenceTargetDate, snoozedUntilDate and one-time SPECIFIC_DATE
 * items. Unparsable dates make parseDate return null, so most branches fall back to the queried
 * day or to false. No method mutates the item; shiftRecurrenceByDays returns a copy.
 */
package com.example.lyra.data.models

import java.time.LocalDate

/**
 * Several fields are compared as text, not parsed: specificDate, silencedUntilDate,
 * lastCompletedDate and completedDates entries match only in exact yyyy-MM-dd form. daysOfWeek
 * holds full or three-letter day names, case-insensitive, separated by commas, spaces or
 * semicolons.
 */
data class ChecklistItem(
    val id: Long = 0L,
    val title: String,
    val recurrenceType: RecurrenceType = RecurrenceType.DAILY,
    val daysOfWeek: String? = null,
    val intervalDays: Int? = null,
    val anchorDate: String? = null,
    val specificDate: String? = null,
    val dayOfMonth: Int? = null,
    val timeOfDay: String? = null,
    val category: String = "CHORE",
    val notes: String = "",
    val lastCompletedDate: String? = null,
    val snoozedUntilDate: String? = null,
    val silencedUntilDate: String? = null,
    val isActive: Boolean = true,
    val completedDates: Set<String> = emptySet(),
    val cadenceTargetDate: String? = null,
    val originalDefinitionId: Long = 0L
) {
    /**
     * Missing values are shown with defaults, e.g. intervalDays 3 and timeOfDay "08:00" give
     * "Every 3 days at 08:00". The fallbacks of 1 for EVERY_N_DAYS and 30 for
     * ROLLING_AFTER_COMPLETION match the ones isDueIgnoringSnooze uses.
     */
    fun recurrenceSummary(): String {
        val time = if (timeOfDay.isNullOrBlank()) "" else " at $timeOfDay"
        return when (recurrenceType) {
            RecurrenceType.DAILY -> "Daily$time"
            RecurrenceType.WEEKDAY -> "Weekdays (Mon-Fri)$time"
            RecurrenceType.WEEKEND -> "Weekends (Sat-Sun)$time"
            RecurrenceType.DAYS_OF_WEEK -> "Every ${daysOfWeek ?: "specified day"}$time"
            RecurrenceType.EVERY_N_DAYS -> {
                val n = intervalDays ?: 1
                val anchor = if (anchorDate.isNullOrBlank()) "" else " from $anchorDate"
                "Every $n days$anchor$time"
            }
            RecurrenceType.DAY_OF_MONTH -> "Day ${dayOfMonth ?: 1} of every month$time"
            RecurrenceType.SPECIFIC_DATE -> "On ${specificDate ?: "calendar date"}$time"
            RecurrenceType.ROLLING_AFTER_COMPLETION -> {
                val n = intervalDays ?: 30
                "Every $n days after completed$time"
            }
        }
    }

    /** True if the task would be due on [date] ignoring any snooze. */
    fun isDueIgnoringSnooze(date: LocalDate): Boolean {
        // Inactive and silenced items are never due, whatever the pattern says.
        if (!isActive) return false
        if (isSilencedOn(date)) return false

        return when (recurrenceType) {
            RecurrenceType.DAILY -> true
            RecurrenceType.WEEKDAY -> date.dayOfWeek != java.time.DayOfWeek.SATURDAY && date.dayOfWeek != java.time.DayOfWeek.SUNDAY
            RecurrenceType.WEEKEND -> date.dayOfWeek == java.time.DayOfWeek.SATURDAY || date.dayOfWeek == java.time.DayOfWeek.SUNDAY
            RecurrenceType.DAYS_OF_WEEK -> {
                if (daysOfWeek.isNullOrBlank()) return false
                // A token matches either the full enum name such as MONDAY or its first three
                // letters such as MON.
                val dow = date.dayOfWeek.name.uppercase(java.util.Locale.ROOT)
                val dowShort = dow.take(3)
                daysOfWeek.uppercase(java.util.Locale.ROOT)
                    .split(",", " ", ";")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .any { it == dow || it == dowShort }
            }
            RecurrenceType.EVERY_N_DAYS -> {
                val interval = intervalDays ?: 1
                // A zero or negative interval makes the item due every day.
                if (interval <= 0) return true
                // With no parsable anchor the queried day becomes the anchor, so diff is 0 and the
                // item is due on any day asked.
                val anchor = parseDate(anchorDate) ?: date
                // Example with interval 3: two days before the anchor diff is -2 and floorMod
                // gives 1, so not due; three days before gives 0, so due.
                val diff = java.time.temporal.ChronoUnit.DAYS.between(anchor, date)
                // Modulo that's safe for negative diff
                java.lang.Math.floorMod(diff, interval.toLong()) == 0L
            }
            RecurrenceType.DAY_OF_MONTH -> {
                val dom = dayOfMonth ?: return false
                // Clamped to the month's length, so day 31 falls on the 30th in 30-day months and
                // on the last day of February.
                date.dayOfMonth == dom.coerceAtMost(date.lengthOfMonth())
            }
            RecurrenceType.SPECIFIC_DATE -> specificDate == date.toString()
            RecurrenceType.ROLLING_AFTER_COMPLETION -> {
                val interval = intervalDays ?: 30
                // Only lastCompletedDate drives the rolling schedule, not completedDates. Before
                // any completion the item is due from the anchor onward, or always without an
                // anchor. After a completion it is due once the interval has passed, e.g. interval
                // 30 done on the 1st is due from the 31st.
                if (lastCompletedDate.isNullOrBlank()) {
                    if (anchorDate.isNullOrBlank()) return true
                    val anchor = parseDate(anchorDate) ?: date
                    date >= anchor
                } else {
                    val lastDone = parseDate(lastCompletedDate) ?: date
                    date >= lastDone.plusDays(interval.toLong())
                }
            }
        }
    }

    /**
     * Returns the latest occurrence on or before the given day, or null when none exists. Unlike
     * isDueIgnoringSnooze it does not check silencing.
     */
    fun getScheduledDateOnOrBefore(date: LocalDate): LocalDate? {
        if (!isActive) return null
        return when (recurrenceType) {
            RecurrenceType.DAILY -> date
            RecurrenceType.WEEKDAY -> {
                var d = date
                // Walks back from Saturday or Sunday to Friday, at most two steps.
                while (d.dayOfWeek == java.time.DayOfWeek.SATURDAY || d.dayOfWeek == java.time.DayOfWeek.SUNDAY) {
                    d = d.minusDays(1)
                }
                d
            }
            RecurrenceType.WEEKEND -> {
                var d = date
                // Walks back from a weekday to the preceding Sunday, at most four steps.
                while (d.dayOfWeek != java.time.DayOfWeek.SATURDAY && d.dayOfWeek != java.time.DayOfWeek.SUNDAY) {
                    d = d.minusDays(1)
                }
                d
            }
            RecurrenceType.DAYS_OF_WEEK -> {
                if (daysOfWeek.isNullOrBlank()) return null
                val days = daysOfWeek.uppercase(java.util.Locale.ROOT)
                    .split(",", " ", ";")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                // Checks the given day and the six before it, which covers every weekday once.
                // Null results when no token names a real day.
                for (i in 0 until 7) {
                    val checkDate = date.minusDays(i.toLong())
                    val dow = checkDate.dayOfWeek.name.uppercase(java.util.Locale.ROOT)
                    if (days.any { it == dow || it == dow.take(3) }) {
                        return checkDate
                    }
                }
                null
            }
            RecurrenceType.EVERY_N_DAYS -> {
                val interval = intervalDays ?: 1
                if (interval <= 0) return date
                val anchor = parseDate(anchorDate) ?: date
                // No occurrence exists before the anchor here, whereas isDueIgnoringSnooze also
                // counts days before it.
                if (date < anchor) return null
                val diff = java.time.temporal.ChronoUnit.DAYS.between(anchor, date)
                val remainder = java.lang.Math.floorMod(diff, interval.toLong())
                // Example: interval 7 and diff 10 give remainder 3, so the result is three days
                // back, which is anchor plus 7.
                date.minusDays(remainder)
            }
            RecurrenceType.DAY_OF_MONTH -> {
                // Defaults to day 1 here, while isDueIgnoringSnooze returns false when dayOfMonth
                // is null.
                val dom = dayOfMonth ?: 1
                val thisMonthDate = date.withDayOfMonth(dom.coerceAtMost(date.lengthOfMonth()))
                // Example with day 31 queried mid-February: February's clamped date lies after the
                // query, so the 31st of the previous month is returned.
                if (date >= thisMonthDate) thisMonthDate else {
                    val prevMonth = date.minusMonths(1)
                    prevMonth.withDayOfMonth(dom.coerceAtMost(prevMonth.lengthOfMonth()))
                }
            }
            RecurrenceType.SPECIFIC_DATE -> {
                if (specificDate.isNullOrBlank()) return null
                val target = parseDate(specificDate)
                if (target != null && target <= date) target else null
            }
            RecurrenceType.ROLLING_AFTER_COMPLETION -> {
                val interval = intervalDays ?: 30
                // The rolling due day is last completion plus interval, otherwise the anchor,
                // otherwise the queried day. A due day still in the future yields null.
                val scheduled = if (lastCompletedDate.isNullOrBlank()) {
                    if (anchorDate.isNullOrBlank()) date
                    else parseDate(anchorDate) ?: date
                } else {
                    parseDate(lastCompletedDate)?.plusDays(interval.toLong()) ?: date
                }
                if (date >= scheduled) scheduled else null
            }
        }
    }

    /** Most recent completion date from either lastCompletedDate or the completedDates set. */
    fun getLatestCompletionDate(): LocalDate? {
        // Unparsable entries in either source are ignored, and null results only when neither
        // yields a date.
        val single = lastCompletedDate?.let(::parseDate)
        val history = completedDates.mapNotNull(::parseDate).maxOrNull()
        return when {
            single == null -> history
            history == null -> single
            single > history -> single
            else -> history
        }
    }

    /**
     * True only before the snooze end and only where the plain pattern would have made the item
     * due.
     */
    fun isSnoozedOn(date: LocalDate): Boolean {
        if (snoozedUntilDate.isNullOrBlank()) return false
        val snoozeLd = parseDate(snoozedUntilDate) ?: return false
        if (date >= snoozeLd) return false
        return isDueIgnoringSnooze(date)
    }

    /**
     * Matches just the single day whose ISO text equals silencedUntilDate; days before it are not
     * silenced.
     */
    fun isSilencedOn(date: LocalDate): Boolean {
        if (silencedUntilDate.isNullOrBlank()) return false
        return silencedUntilDate == date.toString()
    }

    /**
     * Checks are ordered by priority: cadence target, then snooze, then the one-time date, then
     * the plain pattern. The first rule that applies decides the result.
     */
    fun isDueOn(date: LocalDate, today: LocalDate = LocalDate.now()): Boolean {
        if (!isActive) return false
        if (isSilencedOn(date)) return false

        val compLd = lastCompletedDate?.let(::parseDate)

        // 1. Prioritize explicit permanent cadence target date
        if (!cadenceTargetDate.isNullOrBlank()) {
            val targetLd = parseDate(cadenceTargetDate)
            if (targetLd != null) {
                // A parsable cadence target makes the item due on every day from the target
                // through today, ignoring snooze, pattern and completions.
                return date >= targetLd && date <= today
            }
        }

        // 2. Priority check: if snoozed, only mostly due on the snooze date
        if (!snoozedUntilDate.isNullOrBlank()) {
            val snoozeLd = parseDate(snoozedUntilDate)
            if (snoozeLd != null) {
                // Days before the snooze end are never due, even if the pattern matches.
                if (date < snoozeLd) return false

                // Exactly on the snooze day, it is due
                if (date == snoozeLd) return true

                // After the snoozing date, it is only due if NOT completed yet!
                if (date >= snoozeLd && date <= today) {
                    // The earliest completion on or after the snooze day comes from
                    // completedDates. lastCompletedDate is used only if that history has none.
                    // Example: snoozed to the 5th and completed on the 7th, the item is due on the
                    // 5th through the 7th; later days fall back to the pattern.
                    val firstCompletionAfterSnooze = completedDates
                        .mapNotNull(::parseDate)
                        .filter { it >= snoozeLd }
                        .minOrNull() ?: if (compLd != null && compLd >= snoozeLd) compLd else null

                    if (firstCompletionAfterSnooze == null) {
                        return true // The task remains pending and is due on all days post-snooze
                    }
                    if (date <= firstCompletionAfterSnooze) {
                        return true // Due from snoozing day until it is completed
                    }
                }

                // Outside snoozing window, the regular recurrence schedule applies
                return isDueIgnoringSnooze(date)
            }
        }

        // Priority check: For SPECIFIC_DATE type missed tasks, behave identically to snoozing (show as due on trigger date or as pending missed task)
        if (recurrenceType == RecurrenceType.SPECIFIC_DATE && !specificDate.isNullOrBlank()) {
            // Mirrors the snooze rule, with the one-time date as the start of the pending window.
            // Days after today fall through to the exact-date check.
            val specLd = parseDate(specificDate)
            if (specLd != null) {
                if (date < specLd) {
                    // Before the scheduled date, it is not scheduled natively
                    return false
                }

                if (date >= specLd && date <= today) {
                    val firstCompletionAfterSpecific = completedDates
                        .mapNotNull(::parseDate)
                        .filter { it >= specLd }
                        .minOrNull() ?: if (compLd != null && compLd >= specLd) compLd else null

                    if (firstCompletionAfterSpecific == null) {
                        return true // The missed task remains pending and is due on all days post-trigger
                    }
                    if (date <= firstCompletionAfterSpecific) {
                        return true // Due from the trigger date until it is completed
                    }
                }
                // Single occurrence falls only and exactly on the scheduled date
                return date == specLd
            }
        }

        // 4. Default rule: use recurrence pattern
        return isDueIgnoringSnooze(date)
    }

    /**
     * Unlike isDueOn, every priority rule here is checked in turn, and any match returns true.
     */
    fun isOverdueOn(date: LocalDate, today: LocalDate = LocalDate.now()): Boolean {
        if (!isActive) return false
        if (isSilencedOn(date)) return false
        // Completion is looked up under the cadence target key when one is set, so a completed
        // target suppresses overdue on every day.
        if (isCompletedOn(date)) return false

        val compLd = lastCompletedDate?.let(::parseDate)

        // Priority check: For permanent cadences (WEEKDAY, DAILY, etc.), if the target date is in the past and not completed, it is overdue
        if (!cadenceTargetDate.isNullOrBlank()) {
            val targetLd = parseDate(cadenceTargetDate)
            // A cadence target before the queried day marks the item overdue.
            if (targetLd != null && targetLd < date) {
                if (!isCompletedOn(date)) {
                    return true
                }
            }
        }

        // Priority check: if there is an uncompleted snoozed item whose snooze date is in the past
        if (!snoozedUntilDate.isNullOrBlank()) {
            val snoozeLd = parseDate(snoozedUntilDate)
            if (snoozeLd != null && snoozeLd < date) {
                val firstCompletionAfterSnooze = completedDates
                    .mapNotNull(::parseDate)
                    .filter { it >= snoozeLd }
                    .minOrNull() ?: if (compLd != null && compLd >= snoozeLd) compLd else null

                // A completion on or after the queried day does not count yet. Example: snoozed to
                // the 5th and completed on the 8th, querying the 7th finds 8 ≥ 7 and reports
                // overdue.
                if (firstCompletionAfterSnooze == null || firstCompletionAfterSnooze >= date) {
                    return true
                }
            }
        }

        // Priority check: if there is an uncompleted missed (SPECIFIC_DATE) task whose target date is in the past
        if (recurrenceType == RecurrenceType.SPECIFIC_DATE && !specificDate.isNullOrBlank()) {
            val specLd = parseDate(specificDate)
            if (specLd != null && specLd < date) {
                val firstCompletionAfterSpecific = completedDates
                    .mapNotNull(::parseDate)
                    .filter { it >= specLd }
                    .minOrNull() ?: if (compLd != null && compLd >= specLd) compLd else null

                if (firstCompletionAfterSpecific == null || firstCompletionAfterSpecific >= date) {
                    return true
                }
            }
        }

        // Not overdue
        return false
    }

    /**
     * Uses the same day as both the queried day and today.
     */
    fun isOverdue(today: LocalDate = LocalDate.now()): Boolean {
        return isOverdueOn(today, today)
    }

    /**
     * Priority: cadence target, then a snooze end already passed, then the one-time date, then the
     * latest past occurrence of the pattern.
     */
    fun originalScheduledDate(date: LocalDate = LocalDate.now()): String? {
        if (!cadenceTargetDate.isNullOrBlank()) {
            return cadenceTargetDate
        }
        if (!snoozedUntilDate.isNullOrBlank()) {
            val snoozeLd = parseDate(snoozedUntilDate)
            if (snoozeLd != null && snoozeLd < date) {
                return snoozedUntilDate
            }
        }
        if (recurrenceType == RecurrenceType.SPECIFIC_DATE) {
            // One-time items report their own date, falling back to anchorDate, and may return
            // null.
            return specificDate ?: anchorDate
        }
        val scheduled = getScheduledDateOnOrBefore(date)
        // Only an occurrence strictly before the queried day is reported. Otherwise the result
        // falls back to specificDate or anchorDate and can be null.
        if (scheduled != null && scheduled < date) {
            return scheduled.toString()
        }
        return specificDate ?: anchorDate
    }

    fun shiftRecurrenceByDays(days: Long): ChecklistItem {
        if (days == 0L) return this
        return when (recurrenceType) {
            // These types hold no weekday, anchor or day number to move, so the same instance is
            // returned.
            RecurrenceType.DAILY,
            RecurrenceType.WEEKDAY,
            RecurrenceType.WEEKEND,
            RecurrenceType.ROLLING_AFTER_COMPLETION,
            RecurrenceType.SPECIFIC_DATE -> this
            RecurrenceType.DAYS_OF_WEEK -> {
                if (daysOfWeek.isNullOrBlank()) return this
                val dayNames = daysOfWeek.uppercase(java.util.Locale.ROOT)
                    .split(",", " ", ";")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                // Tokens that are neither full enum names nor three-letter forms such as MON are
                // dropped. The result uses full names.
                val shifted = dayNames.mapNotNull { day ->
                    try {
                        // DayOfWeek.plus wraps modulo 7, e.g. MON shifted by 2 becomes WEDNESDAY.
                        // first throws when no day matches, and the catch drops that token.
                        java.time.DayOfWeek.values().first { it.name == day || it.name.take(3) == day }.plus(days).name
                    } catch (e: Exception) {
                        null
                    }
                }
                this.copy(daysOfWeek = shifted.joinToString(","))
            }
            RecurrenceType.EVERY_N_DAYS -> {
                // A missing anchor is replaced by the current day, so the copy always gets a
                // concrete anchor.
                val anchor = parseDate(anchorDate) ?: LocalDate.now()
                val newAnchor = anchor.plusDays(days)
                this.copy(anchorDate = newAnchor.toString())
            }
            RecurrenceType.DAY_OF_MONTH -> {
                val dom = dayOfMonth ?: 1
                // Wrap into 1..31, also for negative shifts
                val newDom = java.lang.Math.floorMod(dom - 1 + days, 31L) + 1
                // Examples: day 30 shifted by 3 gives floorMod(32, 31) + 1 = 2, and day 1 shifted
                // by -1 gives 31.
                this.copy(dayOfMonth = newDom.toInt())
            }
        }
    }

    fun isCompletedOn(date: LocalDate): Boolean {
        // With a cadence target set, every queried day is checked against the target's key instead
        // of its own date.
        val dateStr = cadenceTargetDate ?: date.toString()
        if (completedDates.contains(dateStr)) return true
        if (lastCompletedDate == dateStr) return true
        
        // One-time tasks count as completed on their specific date once lastCompletedDate is set
        if (recurrenceType == RecurrenceType.SPECIFIC_DATE) {
            // A one-time item counts as completed on its date whenever any lastCompletedDate is
            // set, regardless of its value.
            return !lastCompletedDate.isNullOrBlank() && (specificDate == dateStr || specificDate == date.toString())
        }
        return false
    }

    /**
     * Collects pattern days in the half-open range from fromDate up to but excluding upToDate, and
     * is empty when fromDate is not before upToDate. DAILY and SPECIFIC_DATE always give an empty
     * list. Silenced days are excluded through isDueIgnoringSnooze. The loop steps one day at a
     * time, so cost grows with the range.
     */
    fun getPastCadenceDates(fromDate: LocalDate, upToDate: LocalDate): List<LocalDate> {
        if (!isActive) return emptyList()
        if (recurrenceType == RecurrenceType.DAILY) return emptyList()
        if (recurrenceType == RecurrenceType.SPECIFIC_DATE) return emptyList()

        val results = mutableListOf<LocalDate>()
        var curr = fromDate
        while (curr < upToDate) {
            // Snooze is ignored when collecting past cadence dates
            if (isDueIgnoringSnooze(curr)) {
                results.add(curr)
            }
            curr = curr.plusDays(1)
        }
        return results
    }

    /**
     * Accepts ISO yyyy-MM-dd only. Null or malformed text makes LocalDate.parse throw, and the
     * catch turns that into null.
     */
    private fun parseDate(text: String?): LocalDate? {
        return try {
            LocalDate.parse(text)
        } catch (error: Exception) {
            null
        }
    }
}
