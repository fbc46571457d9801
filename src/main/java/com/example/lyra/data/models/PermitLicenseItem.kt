/*
 * Stores a permit or license as a Room row and works out its expiry state from the stored ISO date
 * text and a chosen reference date. Every check goes through daysUntilExpiration, so a date that
 * fails to parse reads as 0 days: expiring soon, never expired.
 */
package com.example.lyra.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Entity(tableName = "permit_licenses")
data class PermitLicenseItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "",
    val category: PermitCategory = PermitCategory.OTHER,
    val identifyingNumber: String? = null,
    val issuingAuthority: String? = null,
    val issueDate: String? = null,
    val expirationDate: String, // ISO 8601 string
    val renewalWindowDays: Int = 60,
    val cost: String? = null,
    val requirements: String? = null,
    val notes: String = "",
    val isActive: Boolean = true,
    val snoozedUntilDate: String? = null
) {
    // Returns remaining days to expiration date from the given reference date, or 0 if the date can't be parsed
    fun daysUntilExpiration(referenceDate: LocalDate = LocalDate.now()): Long {
        return try {
            // Expects a plain year-month-day date; a string with a time part fails here and the
            // result becomes 0.
            val expiration = LocalDate.parse(expirationDate)
            ChronoUnit.DAYS.between(referenceDate, expiration)
        } catch (e: Exception) {
            0L
        }
    }

    // Calculates Boolean properties relative to the reference date
    fun isExpired(referenceDate: LocalDate = LocalDate.now()): Boolean {
        return daysUntilExpiration(referenceDate) < 0L
    }

    fun isExpiringSoon(referenceDate: LocalDate = LocalDate.now()): Boolean {
        val daysTo = daysUntilExpiration(referenceDate)
        // Both ends are inclusive: with the default 60, day 0 and day 60 count as soon, and day 61
        // does not.
        return daysTo in 0..renewalWindowDays.toLong()
    }

    fun status(referenceDate: LocalDate = LocalDate.now()): PermitStatus {
        // Inactive items report RENEWED before the date is read.
        if (!isActive) return PermitStatus.RENEWED
        
        val days = daysUntilExpiration(referenceDate)
        return when {
            days < 0L -> PermitStatus.EXPIRED
            days <= renewalWindowDays -> PermitStatus.EXPIRING_SOON
            else -> PermitStatus.ACTIVE
        }
    }
}
