/*
 * Toggles one date in a checklist item's comma-separated completion list, saves it, reloads
 * checklists and a perigee snapshot for that date into the UI state, then runs a refresh, an
 * auto-backup and a silent sync, in that order, inside one coroutine.
 */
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
            // Blank pieces are dropped, so an empty stored string gives an empty list and "a,,b"
            // gives [a, b].
            val completedDates = item.completedDates.split(",").filter { it.isNotBlank() }.toMutableList()
            // The ISO form from LocalDate must match the stored strings exactly for contains and
            // remove to find them.
            val dateStr = forDate.toString()
            
            if (completedDates.contains(dateStr)) {
                completedDates.remove(dateStr)
            } else {
                completedDates.add(dateStr)
            }
            
            // Rejoining with commas restores the stored format, and an emptied list is saved as an
            // empty string.
            val updated = item.copy(completedDates = completedDates.joinToString(","))
            // The save comes before the reload so getAllChecklistItems returns the toggled value.
            dbHelper.saveChecklistItem(updated)
            
            // Refresh checklists and perigee state
            val updatedChecklists = dbHelper.getAllChecklistItems()
            val updatedPerigee = perigeeEngine.generateSnapshot(forDate)
            // After the toggle, contains being true means the date was just added, which selects
            // the message.
            _uiState.value = _uiState.value.copy(
                rawChecklistItems = updatedChecklists,
                perigeeSnapshot = updatedPerigee,
                statusMessage = if (completedDates.contains(dateStr)) "Recorded entry for ${item.title}." else "Removed entry for ${item.title}."
            )
            
            // Refresh Perigee state and briefing
            refreshPerigeeAndBriefing(if (completedDates.contains(dateStr)) "Task completed" else "Task unchecked")
            
            // Auto-backup and sync
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            // The sync runs after the backup, so both see the saved item.
            syncWithSbx(silent = true)
        }
    }
}
