/*
 * Holds one computed upcoming birthday and renders it as text. formatWithAge formats nextDate
 * again instead of reusing formattedDate, and shows a placeholder when turningAge is null.
 */
package com.example.lyra.perigee

import com.example.lyra.data.models.Person
import com.example.lyra.data.models.SignificantDate
import java.time.LocalDate
import java.time.format.DateTimeFormatter

data class BirthdayOccurrence(
    val person: Person,
    val date: SignificantDate,
    val nextDate: LocalDate,
    val daysAway: Long,
    val turningAge: Int?,
    val formattedDate: String
) {
    fun formatWithAge(includeDate: Boolean = true): String {
        val ageStr = turningAge?.toString() ?: "[AGE UNAVAILABLE]"
        val nameStr = person.displayName
        // With includeDate false the date prefix is dropped, giving text such as "Name: TURNS 34".
        return if (includeDate) {
            "${nextDate.format(DateTimeFormatter.ofPattern("MMMM d"))}: $nameStr - TURNS $ageStr"
        } else {
            "$nameStr: TURNS $ageStr"
        }
    }
}
