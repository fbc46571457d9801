/*
 * Room row for a repeating reminder; its rule is a RuleType, the time of day is optional text, and
 * the category defaults to CHORE.
 */
package com.example.lyra.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recurring_reminders")
data class RecurringReminder(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val ruleType: RuleType,
    val timeOfDay: String? = null,
    val category: String = "CHORE",
    val notes: String = "",
    val isActive: Boolean = true
)
