package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.ai.AiPreferences
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.perigee.PerigeeEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Handlers that change todo items, permits and subscriptions, then save a backup and resync.
 */
class LyraViewModel(application: Application) : AndroidViewModel(application) {

    private val dbHelper = LyraDatabaseHelper(application)
    private val aiPreferences = AiPreferences(application)
    private val perigeeEngine = PerigeeEngine(application)

    private val _uiState = MutableStateFlow(LyraUiState())

    /**
     * Toggles the completion status of a checklist task for a specific date.
     */
    fun toggleChecklistCompletion(item: ChecklistItem, forDate: LocalDate) {
        viewModelScope.launch {
            // Completion is kept as one comma-joined string of ISO dates; blank pieces are dropped
            // so an empty string or a trailing comma gives an empty list rather than a "" entry.
            val completedDates = item.completedDates.split(",").filter { it.isNotBlank() }.toMutableList()
            // LocalDate.toString() yields yyyy-MM-dd, the same form stored in completedDates, so
            // string equality is date equality.
            val dateStr = forDate.toString()
            
            // Toggling follows membership: a date already listed is removed, otherwise it is
            // appended. remove() drops only the first match, so a date stored twice stays
            // completed after one toggle.
            if (completedDates.contains(dateStr)) {
                completedDates.remove(dateStr)
            } else {
                completedDates.add(dateStr)
            }
            
            // Order is not preserved as sorted; a newly completed date always goes to the end,
            // e.g. "2024-05-02,2024-05-01" when the earlier day is ticked second.
            val updated = item.copy(completedDates = completedDates.joinToString(","))
            dbHelper.saveChecklistItem(updated)
            
            // Refresh checklists and perigee state
            val updatedChecklists = dbHelper.getAllChecklistItems()
            // The snapshot is built for the toggled date rather than today, so the shown Perigee
            // state matches the day being edited.
            val updatedPerigee = perigeeEngine.generateSnapshot(forDate)
            _uiState.value = _uiState.value.copy(
                rawChecklistItems = updatedChecklists,
                perigeeSnapshot = updatedPerigee,
                status = if (completedDates.contains(dateStr)) "Recorded entry for ${item.title}." else "Removed entry for ${item.title}."
            )
            
            // Refresh Perigee state and briefing
            refreshPerigeeAndBriefing(if (completedDates.contains(dateStr)) "Task completed" else "Task unchecked")
            
            // Auto-backup and sync
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            // Backup runs before sync in every handler, so the saved backup already holds the
            // change that sync then sends; silent = true keeps the status message set above from
            // being replaced.
            syncWithSbx(silent = true)
        }
    }

    /**
     * Snoozes a TodoItem until the given date, optionally shifting its schedule.
     */
    fun snoozeTodoItem(id: Long, snoozeUntilDate: LocalDate, shiftSchedule: Boolean = false) {
        viewModelScope.launch {
            // The date is passed as its ISO string, matching how dates are stored elsewhere in
            // this class.
            dbHelper.snoozeTodoItem(id, snoozeUntilDate.toString(), shiftSchedule)
            refreshPerigeeAndBriefing(status = if (shiftSchedule) "Snoozed & timeline shifted to $snoozeUntilDate" else "Snoozed until $snoozeUntilDate")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * Silences a TodoItem for the given date, by default the selected todo date.
     */
    fun silenceTodoItem(id: Long, silenceDate: LocalDate = _uiState.value.selectedTodoDate) {
        viewModelScope.launch {
            dbHelper.silenceTodoItem(id, silenceDate.toString())
            refreshPerigeeAndBriefing(status = "Acknowledged & silenced")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * Saves a permit or license item and reloads the permit list.
     */
    fun savePermit(item: PermitLicenseItem) {
        viewModelScope.launch {
            dbHelper.savePermit(item)
            val updatedPermits = dbHelper.getAllPermits()
            _uiState.value = _uiState.value.copy(
                rawPermits = updatedPermits,
                status = "Saved permit: ${item.title}"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * Deletes a permit or license item and reloads permits and attachments.
     */
    fun deletePermit(id: Long) {
        viewModelScope.launch {
            dbHelper.deletePermit(id)
            val updatedPermits = dbHelper.getAllPermits()
            // Attachments are reloaded after a delete and grouped by entityId, so the map is
            // rebuilt from what the database now holds.
            val allAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
            _uiState.value = _uiState.value.copy(
                rawPermits = updatedPermits,
                attachmentsMap = allAttachments,
                status = "Permit removed"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * Marks a permit as renewed, with today as issue date and the given new expiration date.
     */
    fun markPermitRenewed(item: PermitLicenseItem, newExpirationDate: LocalDate) {
        viewModelScope.launch {
            // The issue date is taken from the device clock at save time, not from
            // newExpirationDate; other fields of the item are kept as they were.
            val updated = item.copy(
                issueDate = LocalDate.now().toString(),
                expirationDate = newExpirationDate.toString()
            )
            dbHelper.savePermit(updated)
            val updatedPermits = dbHelper.getAllPermits()
            val allAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
            _uiState.value = _uiState.value.copy(
                rawPermits = updatedPermits,
                attachmentsMap = allAttachments,
                status = "Renewed permit: ${item.title}. New expiry: $newExpirationDate"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * Saves a subscription, then reloads subscriptions and the Perigee snapshot.
     */
    fun saveSubscription(item: SubscriptionItem) {
        viewModelScope.launch {
            dbHelper.saveSubscription(item)
            val updatedSubscriptions = dbHelper.getAllSubscriptions()
            // Unlike the checklist toggle, this snapshot uses the engine's default date.
            val updatedPerigee = perigeeEngine.generateSnapshot()
            _uiState.value = _uiState.value.copy(
                rawSubscriptions = updatedSubscriptions,
                perigeeSnapshot = updatedPerigee,
                status = "Saved subscription: ${item.title}"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

}
