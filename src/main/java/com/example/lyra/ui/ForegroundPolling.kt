package com.example.lyra.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.util.Log
import com.example.lyra.briefing.BriefingComposer
import com.example.lyra.notifications.LyraLocationTriggerManager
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
    // Time of the last fix handed to the location triggers: each fix is evaluated once.
    var lastFixTime = 0L
    // Runs until the passed scope is cancelled; the delay comes first, so the first poll happens
    // one full interval after start.
    while (scope.isActive) {
        delay(settings.foregroundIntervalSeconds * 1000L)
        try {
            // Location-triggered reminders are checked against the last known fix when it is newer
            // than the one checked before (a fix checked again would fire its reminders again).
            val app = getApplication<android.app.Application>()
            if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .any { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                val lm = app.getSystemService(LocationManager::class.java)!!
                lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
                    ?.takeIf { it.time > lastFixTime }
                    ?.let { lastFixTime = it.time; LyraLocationTriggerManager.evaluateAndFirePendingReminders(app, it.latitude, it.longitude) }
            }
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
                perigee = perigee,
                sidereal = updatedSidereal,
                isFlash = currentBriefing?.precedence == "FLASH"
            )
            // UI state is applied on the main thread; fetching and composing stay on the caller's
            // dispatcher.
            withContext(Dispatchers.Main) {
                applyPollingResult(updatedBrief, updatedSidereal, updatedWireFromDb)
            }
            if (settings.autoVoiceAnnounceInForeground) {
                checkAndAnnounceSiderealAlerts(updatedSidereal)
            }
        } catch (e: Exception) {
            Log.w("SENTINEL_FG", "Foreground live poll failed: ${e.message}")
        }
    }
}
