/*
 * Persists an event, then refreshes perigee data and briefing, then syncs silently.
 */
package com.example.lyra.ui

import com.example.lyra.data.models.MultiDayEvent

fun LyraViewModel.saveEvent(event: MultiDayEvent) {
    // Id 0 means the event is new, so it is inserted; any other id updates it.
    if (event.id == 0L) dbHelper.insertEvent(event)
    else dbHelper.updateEvent(event)
    refreshPerigeeAndBriefing("Saved event: ${event.title}")
    syncWithSbx(silent = true)
}
