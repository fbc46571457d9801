/*
 * Enumerates eight fixed event categories; the values carry no extra data or behavior.
 */
package com.example.lyra.data.models

enum class EventCategory {
    VACATION, TRAVEL, SITUATION, OBSERVANCE, OPERATION, PERSONAL, WORK, CUSTOM
}
