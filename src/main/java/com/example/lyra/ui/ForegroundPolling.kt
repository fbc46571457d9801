package com.example.lyra.ui

import android.util.Log
import com.example.lyra.briefing.BriefingComposer
import com.example.lyra.sidereal.OsintCollector
import com.example.lyra.sidereal.SiderealSentinelSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Foreground live-poll loop extracted from [LyraViewModel].
 *
 * [CoroutineScope.isActive] reflects the [CoroutineScope] that is passed in.
 */
internal suspend fun LyraViewModel.pollForeground(
    settings: SiderealSentinelSettings,
    scope: CoroutineScope
) {
    // Runs until the passed scope is cancelled; the delay comes first, so the first poll happens
    // one full interval after start.
    while (scope.isActive) {
        delay(settings.foregroundIntervalSeconds * 1000L)
        try {
            val updatedWire = OsintCollector.fetchAll()
            for (d in updatedWire) {
                dbHelper.upsertOsintDispatchFromSync(d)
            }
            // Reads back from the database instead of using the fetched list, so the UI shows
            // merged stored rows.
            val updatedWireFromDb = dbHelper.getAllOsintDispatches()
            val updatedSidereal = siderealEngine.generateSnapshot()
            // Reuses the cached perigee snapshot when present and only regenerates it when the
            // state holds none.
            val perigee = _uiState.value.perigeeSnapshot ?: perigeeEngine.generateSnapshot()
            val currentBriefing = _uiState.value.currentBriefing
            val updatedBrief = BriefingComposer.composeBriefing(
                perigeeSnapshot = perigee,
                siderealSnapshot = updatedSidereal,
                isFlash = currentBriefing?.precedence == "FLASH"
            )
            // UI state is applied on the main thread; fetching and composing stay on the caller's
            // dispatcher.
            withContext(Dispatchers.Main) {
                applyPolledUpdate(updatedBrief, updatedSidereal, updatedWireFromDb)
            }
            if (settings.autoVoiceAnnounceInForeground) {
                checkAndAnnounceSiderealAlerts(updatedSidereal)
            }
        } catch (e: Exception) {
            Log.w("SENTINEL_FG", "Foreground live poll failed: ${e.message}")
        }
    }
}
