package com.example.lyra.data.models

import java.time.LocalDate

data class ReminderItem(
    val id: Long = 0,
    val title: String,
    val description: String = "",
    val targetDate: String,                          // ISO date "yyyy-MM-dd"
    val targetTime: String? = null,
    val category: String = "OPERATIONAL",
    val recurrenceDays: Int? = null,
    val linkedTodoId: Long? = null,
    val status: ReminderStatus = ReminderStatus.ACTIVE,
    val snoozedUntilDate: String? = null,            // ISO date for temporary snooze
    val snoozedUntilTime: String? = null,            // time for temporary snooze
    val isMutedPermanently: Boolean = false,         // for permanent mute
    val mutedUntilDate: String? = null,              // ISO date for temporary mute
    val completedAt: String? = null,
    val acknowledgedAt: String? = null,
    val notes: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val targetTimestamp: Long = 0L,                  // epoch millisecond target; 0 = none
    val triggerType: ReminderTriggerType = ReminderTriggerType.EXACT_TIME,
    val locationName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val radiusMeters: Float = 150f,
    val conditionDesc: String? = null,
    val isAlarm: Boolean = true
) {
    // Alias properties
    val snoozeUntil: String? get() = snoozedUntilDate
    val muteUntil: String? get() = mutedUntilDate
    val isPermanentlyMuted: Boolean get() = isMutedPermanently
    val handledAt: String? get() = completedAt

    /**
     * Falls back to description when notes is empty or only whitespace.
     */
    val effectiveNotes: String get() = notes.ifBlank { description }

    /** True if this reminder is muted on [date] (permanent, or date ≤ mutedUntilDate). */
    fun isMutedOn(date: LocalDate): Boolean {
        if (isMutedPermanently) return true
        val until = mutedUntilDate
        // ISO "yyyy-MM-dd" strings sort like dates, so string comparison is a date comparison; the
        // mute still applies on the until date itself.
        if (!until.isNullOrBlank() && date.toString() <= until) return true
        return false
    }

    /** True if this reminder is snoozed on a given date (date < snoozedUntilDate). */
    fun isSnoozedOn(date: LocalDate): Boolean {
        if (status != ReminderStatus.SNOOZED) return false
        val until = snoozedUntilDate
        // Strict less-than, so the reminder is no longer snoozed on the snoozedUntilDate itself
        // and becomes due that day.
        if (!until.isNullOrBlank() && date.toString() < until) return true
        return false
    }

    /** True if this reminder is due to fire on [date]. */
    fun isDueOn(date: LocalDate): Boolean {
        // Handled or acknowledged reminders are never due, whatever their dates or mute state.
        if (status == ReminderStatus.HANDLED || status == ReminderStatus.ACKNOWLEDGED) return false
        if (isMutedOn(date)) return false
        if (isSnoozedOn(date)) return false
        // A snooze date replaces targetDate even after the snooze has ended, so a snoozed item is
        // due from its snooze date onward.
        val effectiveDate = snoozedUntilDate ?: targetDate
        return date.toString() >= effectiveDate
    }

    fun isDueNow(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (status == ReminderStatus.HANDLED || status == ReminderStatus.ACKNOWLEDGED) return false
        if (isMutedPermanently) return false
        // Only the epoch timestamp counts here; a temporary mute or snooze date does not block it,
        // and 0 means never due.
        if (targetTimestamp > 0) return nowMs >= targetTimestamp
        return false
    }

    /** Countdown string like "In 2h 15m" or "DUE NOW" for UI countdown display. */
    fun formattedCountdown(nowMs: Long = System.currentTimeMillis()): String? {
        if (targetTimestamp <= 0 || status == ReminderStatus.HANDLED || status == ReminderStatus.ACKNOWLEDGED) return null
        val diff = targetTimestamp - nowMs
        if (diff <= 0) return "DUE NOW"
        // Integer division truncates, e.g. 8,130,500 ms gives 8130 s, which shows as "In 2h 15m"
        // with the seconds dropped.
        val seconds = diff / 1000
        val secOnly = seconds % 60
        val totalMins = seconds / 60
        val minOnly = totalMins % 60
        val totalHours = totalMins / 60
        return if (totalHours > 0) {
            "In ${totalHours}h ${minOnly}m"
        } else if (minOnly > 0) {
            "In ${minOnly}m ${secOnly}s"
        } else {
            "In ${secOnly}s"
        }
    }
}
