package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.ai.AiPreferences
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.FieldNote
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.perigee.PerigeeEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.time.LocalDate

// Reminder and field-note actions: each one updates the database and UI state,
// saves an automatic backup and then runs a silent sync.
class LyraViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = LyraDatabaseHelper(application)
    private val perigeeEngine = PerigeeEngine()
    private val aiPreferences = AiPreferences(application)
    private val _uiState = MutableStateFlow(LyraUiState(aiRuntimeState = aiPreferences.getState()))

    fun deleteReminder(id: Long) {
        viewModelScope.launch {
            // The alarm is cancelled before the row is deleted, keyed by the same id.
            LyraAlarmScheduler.cancelAlarm(getApplication(), id)
            dbHelper.deleteReminder(id)
            val updated = dbHelper.getAllReminders()
            _uiState.value = _uiState.value.copy(remindersList = updated, lastActionMessage = "Reminder removed")
            // The backup runs after the UI state is set, so the list refresh does not wait on it;
            // it captures the database after this change.
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            // Sync runs last, after the local backup, and silently, so the user sees only the
            // action message.
            syncWithSbx(silent = true)
        }
    }

    /**
     * Unlike delete and handle, snooze does not cancel first; it reschedules from the row re-read
     * after the database write, so the alarm uses the new date. If the reminder is gone, no alarm
     * is set.
     */
    fun snoozeReminder(id: Long, targetDate: LocalDate, alsoSnoozeLinkedTodo: Boolean = false) {
        viewModelScope.launch {
            dbHelper.snoozeReminder(id, targetDate, alsoSnoozeLinkedTodo)
            val updatedItem = dbHelper.getReminder(id)
            if (updatedItem != null) {
                LyraAlarmScheduler.scheduleAlarm(getApplication(), updatedItem)
            }
            val updated = dbHelper.getAllReminders()
            // Only snoozing rebuilds the perigee snapshot; the other reminder actions leave it as
            // it was.
            val perigee = perigeeEngine.generateSnapshot()
            _uiState.value = _uiState.value.copy(
                remindersList = updated,
                perigeeSnapshot = perigee,
                lastActionMessage = "Reminder snoozed until $targetDate"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * A null untilDate is passed through to the database as is; either way the pending alarm is
     * cancelled.
     */
    fun muteReminder(id: Long, untilDate: LocalDate?) {
        viewModelScope.launch {
            dbHelper.muteReminder(id, untilDate)
            LyraAlarmScheduler.cancelAlarm(getApplication(), id)
            val updated = dbHelper.getAllReminders()
            _uiState.value = _uiState.value.copy(remindersList = updated, lastActionMessage = "Reminder muted")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun acknowledgeReminder(id: Long) {
        viewModelScope.launch {
            // Acknowledging leaves any scheduled alarm in place; only delete, mute and handle
            // cancel it.
            dbHelper.acknowledgeReminder(id)
            val updated = dbHelper.getAllReminders()
            _uiState.value = _uiState.value.copy(remindersList = updated, lastActionMessage = "Reminder acknowledged")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun markReminderHandled(id: Long) {
        viewModelScope.launch {
            LyraAlarmScheduler.cancelAlarm(getApplication(), id)
            dbHelper.markReminderHandled(id)
            val updated = dbHelper.getAllReminders()
            _uiState.value = _uiState.value.copy(remindersList = updated, lastActionMessage = "Reminder resolved")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun saveFieldNote(note: FieldNote) {
        viewModelScope.launch {
            // Only the field-note list is reloaded; reminders in the UI state stay unchanged.
            dbHelper.saveFieldNote(note)
            val updated = dbHelper.getAllFieldNotes()
            _uiState.value = _uiState.value.copy(
                fieldNotesList = updated,
                lastActionMessage = "Field note logged: ${note.title}"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }
}
