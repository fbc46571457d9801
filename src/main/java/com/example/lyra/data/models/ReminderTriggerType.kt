/*
 * Ways a reminder can fire: exact time, entering or leaving a location, or composite OR/AND
 * conditions.
 */
package com.example.lyra.data.models

enum class ReminderTriggerType {
    EXACT_TIME,
    LOCATION_ENTER,
    LOCATION_LEAVE,
    COMPOSITE_OR,
    COMPOSITE_AND
}
