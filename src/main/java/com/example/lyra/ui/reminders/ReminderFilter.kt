/*
 * Lists five reminder filter options, with ALL declared first.
 */
package com.example.lyra.ui.reminders

enum class ReminderFilter {
    ALL,
    DUE_ACTIVE,
    SNOOZED,
    MUTED,
    HANDLED,
}
