/*
 * Lifecycle states of a reminder; ACKNOWLEDGED and HANDLED stop it counting as due or showing a
 * countdown.
 */
package com.example.lyra.data.models

enum class ReminderStatus {
    ACTIVE,
    SNOOZED,
    MUTED,
    ACKNOWLEDGED,
    HANDLED
}
