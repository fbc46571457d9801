/*
 * Lists the app's tabs; declaration order sets each entry's ordinal.
 */
package com.example.lyra.ui

enum class AppTab {
    DASHBOARD,
    CONSOLE,
    CALENDAR,
    TODO,
    REMINDERS,
    PERMITS,
    SUBSCRIPTIONS,
    AI_ASSISTANT,
    NOTES,
    ATTENTION,
    PERIGEE,
    SIDEREAL,
    ARCHIVE
}
