package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.ai.AiPreferences
import com.example.lyra.briefing.BriefingComposer
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.sidereal.SiderealEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LyraViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = LyraDatabaseHelper(application)
    private val perigeeEngine = PerigeeEngine(application)
    private val siderealEngine = SiderealEngine(application)
    val aiPreferences = AiPreferences(application)

    private val _uiState = MutableStateFlow(LyraUiState())

    fun markOsintRead(id: Long, isRead: Boolean) {
        viewModelScope.launch {
            dbHelper.markOsintRead(id, isRead)
            val updatedWire = dbHelper.getAllOsintDispatches()
            val updatedSidereal = siderealEngine.generateSnapshot()
            // The cached perigee snapshot is reused when present; a fresh one is generated only if
            // none is held yet.
            val perigee = _uiState.value.perigeeSnapshot ?: perigeeEngine.generateSnapshot()
            // The FLASH flag is carried over from the current briefing, so a rebuilt briefing
            // keeps its precedence.
            val updatedBrief = BriefingComposer.composeBriefing(perigee, updatedSidereal, _uiState.value.currentBriefing?.precedence == "FLASH")
            _uiState.value = _uiState.value.copy(
                osintDispatches = updatedWire,
                siderealSnapshot = updatedSidereal,
                currentBriefing = updatedBrief
            )
        }
    }

    fun toggleOsintStarred(id: Long) {
        viewModelScope.launch {
            dbHelper.toggleOsintStarred(id)
            val updatedWire = dbHelper.getAllOsintDispatches()
            // Starring regenerates the sidereal snapshot but leaves the briefing unchanged.
            val updatedSidereal = siderealEngine.generateSnapshot()
            _uiState.value = _uiState.value.copy(
                osintDispatches = updatedWire,
                siderealSnapshot = updatedSidereal
            )
        }
    }

    private fun refreshSiderealAndBriefing(doneMessage: String) {
        viewModelScope.launch {
            val sidereal = siderealEngine.generateSnapshot()
            // The cached perigee snapshot is reused when present; a fresh one is generated only if
            // none is held yet.
            val perigee = _uiState.value.perigeeSnapshot ?: perigeeEngine.generateSnapshot()
            val updatedBrief = BriefingComposer.composeBriefing(perigee, sidereal, _uiState.value.currentBriefing?.precedence == "FLASH")
            _uiState.value = _uiState.value.copy(
                siderealSnapshot = sidereal,
                currentBriefing = updatedBrief,
                statusMessage = doneMessage
            )
            // Alerts and the backup run only after the state is published, so they see the new
            // snapshot.
            checkAndAnnounceSiderealAlerts(sidereal)
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
        }
    }

    private fun refreshPerigeeAndBriefing(doneMessage: String) {
        // This runs on the caller's thread, and the state is updated synchronously; only the
        // backup is launched in the background.
        val perigee = perigeeEngine.generateSnapshot()
        val sidereal = _uiState.value.siderealSnapshot
        // Without a sidereal snapshot the existing briefing is kept as is.
        val updatedBrief = if (sidereal != null) {
            BriefingComposer.composeBriefing(perigee, sidereal, _uiState.value.currentBriefing?.precedence == "FLASH")
        } else {
            _uiState.value.currentBriefing
        }
        _uiState.value = _uiState.value.copy(
            perigeeSnapshot = perigee,
            currentBriefing = updatedBrief,
            statusMessage = doneMessage
        )
        viewModelScope.launch {
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
        }
    }

    // Label of the next routine slot (0445, 1245, 2045) in US Eastern time.
    private fun calculateNextRoutineTime(): String {
        val zoneId = java.time.ZoneId.of("America/New_York")
        val now = java.time.LocalTime.now(zoneId)
        // EDT or EST is chosen from the current instant, so the label follows the offset in force
        // now, even when the slot falls on the other side of a change.
        val isDst = zoneId.rules.isDaylightSavings(java.time.ZonedDateTime.now(zoneId).toInstant())
        val tzStr = if (isDst) "EDT" else "EST"

        val time0445 = java.time.LocalTime.of(4, 45)
        val time1245 = java.time.LocalTime.of(12, 45)
        val time2045 = java.time.LocalTime.of(20, 45)

        // Checks run in ascending order, so the first slot still ahead wins; at exactly 0445 the
        // next slot is 1245. After 2045 the label wraps to 0445 the next day.
        return when {
            now.isBefore(time0445) -> "0445 $tzStr"
            now.isBefore(time1245) -> "1245 $tzStr"
            now.isBefore(time2045) -> "2045 $tzStr"
            else -> "0445 $tzStr (Tomorrow)"
        }
    }

    fun saveReminder(item: ReminderItem) {
        viewModelScope.launch {
            val id = dbHelper.saveReminder(item)
            // A non-positive id means the item is new, so it takes the id returned by the save;
            // the alarm is scheduled with that id.
            val itemWithId = if (item.id <= 0) item.copy(id = id) else item
            LyraAlarmScheduler.scheduleAlarm(getApplication(), itemWithId)
            val updated = dbHelper.getAllReminders()
            _uiState.value = _uiState.value.copy(
                reminders = updated,
                statusMessage = "Reminder saved: ${item.title}"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(true)
        }
    }

}
