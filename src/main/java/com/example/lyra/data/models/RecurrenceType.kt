/*
 * Names the recurrence patterns as plain constants with no attached values.
 */
package com.example.lyra.data.models

enum class RecurrenceType {
    DAILY,
    DAYS_OF_WEEK,
    EVERY_N_DAYS,
    ROLLING_AFTER_COMPLETION,
    DAY_OF_MONTH,
    SPECIFIC_DATE,
    WEEKDAY,
    WEEKEND
}
