/*
 * Holds one event spanning a start and end date, with category, optional location, notes and an
 * active flag, dates kept as strings.
 */
package com.example.lyra.data.models

import androidx.room.PrimaryKey

data class MultiDayEvent(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val startDate: String,
    val endDate: String,
    val category: EventCategory = EventCategory.VACATION,
    val location: String? = null,
    val notes: String = "",
    val isActive: Boolean = true
)
