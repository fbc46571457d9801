package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.ai.AiPreferences
import com.example.lyra.briefing.BriefingComposer
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.RentPayment
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.sidereal.SiderealEngine
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Every mutating action follows the same order: write to the database, refresh the state, then
 * sync silently; some also write the auto backup in between.
 */
class LyraViewModel(application: Application) : AndroidViewModel(application) {
    internal val dbHelper = LyraDatabaseHelper(application.applicationContext)
    internal val perigeeEngine = PerigeeEngine(application.applicationContext, dbHelper)
    internal val siderealEngine = SiderealEngine(application.applicationContext)
    internal val aiPreferences = AiPreferences(application.applicationContext)

    private val _uiState = MutableStateFlow(LyraUiState())

    fun generateFlashReport() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isGeneratingBriefing = true, statusMessage = "Compiling FLASH Intelligence Brief...")
            
            // Both snapshots are taken once here and reused for the brief and the UI state,
            // keeping what is shown consistent with what was composed.
            val currentPerigee = perigeeEngine.generateSnapshot()
            val currentSidereal = siderealEngine.generateSnapshot()
            
            val flashBrief = BriefingComposer.composeWithOptionalAi(
                perigee = currentPerigee,
                sidereal = currentSidereal,
                aiSettings = _uiState.value.aiSettings,
                useFlash = true
            )

            val newRecord = BriefingRecord(
                timestamp = flashBrief.timestampFormatted,
                variantName = "FLASH",
                blufLine = flashBrief.bluf,
                markdownText = flashBrief.fullMarkdownText
            )
            // The brief is saved before the recent list is read back, so the new record is among
            // the 20 returned.
            dbHelper.saveBriefing(newRecord)
            
            val updatedPast = dbHelper.getRecentBriefings(20)

            var successMsg = "FLASH Brief Generated: ${flashBrief.timestampFormatted}"
            // AI-enhanced briefs name the model, or "Active" when none is given; otherwise an AI
            // error is cut to 45 characters so the status line stays short.
            if (flashBrief.isAiEnhanced) {
                successMsg = "FLASH Generated (AI: ${flashBrief.aiModel ?: "Active"}): ${flashBrief.timestampFormatted}"
            } else if (flashBrief.aiError != null) {
                successMsg = "FLASH Generated (AI Fallback: ${flashBrief.aiError.take(45)}): ${flashBrief.timestampFormatted}"
            }

            // One copy updates every field together, so observers never see the new brief with the
            // old snapshots or a busy flag still set.
            _uiState.value = _uiState.value.copy(
                latestBriefing = flashBrief,
                perigeeSnapshot = currentPerigee,
                siderealSnapshot = currentSidereal,
                pastBriefings = updatedPast,
                isGeneratingBriefing = false,
                statusMessage = successMsg
            )

            // Persist the updated local vault JSON artifact immediately
            VaultBackupManager.saveAutoBackup(getApplication<Application>(), dbHelper, aiPreferences)
            
            // The backup is written before the silent sync, so the local vault file reflects the
            // new brief even if syncing fails.
            syncWithSbx(silent = true)
        }
    }

    fun recordRentPayment(notes: String = "Paid on Thursday") {
        viewModelScope.launch {
            // Dates are taken in the America/New_York zone, not the device zone, so the payment's
            // year, month and date match the other date defaults in this view model.
            val todayDate = LocalDate.now(ZoneId.of("America/New_York"))
            val currentState = perigeeEngine.generateSnapshot().rentState
            
            // Week number prefers this Thursday's index from the rent snapshot; when that is null
            // it falls back to one past the payments already recorded this month, e.g. 2 recorded
            // gives week 3.
            val weekNumber = currentState.thisThursdayIndex?.toInt()
                ?: (currentState.paymentsRecordedThisMonth + 1)

            val payment = RentPayment(
                year = todayDate.year,
                month = todayDate.monthValue,
                paymentDate = todayDate.toString(),
                weekNumber = weekNumber,
                status = if (currentState.isFifthDisregarded) "DISREGARDED_FIFTH" else "PAID",
                notes = notes
            )
            dbHelper.recordRentPayment(payment)

            // Auto-complete the matching rent checklist item for today's date
            val allItems = dbHelper.getAllChecklistItems()
            // Only the first checklist item recurring on days of week with "THU" in its day list
            // is toggled; if none matches, the payment is still recorded and no item changes.
            val rentItem = allItems.find {
                it.recurrenceType == RecurrenceType.DAYS_OF_WEEK &&
                    it.daysOfWeek?.contains("THU", ignoreCase = true) == true
            }
            if (rentItem != null) {
                // This toggles rather than sets completion, so recording a second payment on the
                // same day can flip the item back to incomplete.
                dbHelper.toggleChecklistItemCompletion(rentItem.id, todayDate.toString())
            }

            refreshPerigeeAndBriefing("Rent payment recorded for Week $weekNumber.")
            syncWithSbx(silent = true)
        }
    }

    fun saveRentPayment(payment: RentPayment) {
        viewModelScope.launch {
            dbHelper.recordRentPayment(payment)
            refreshPerigeeAndBriefing("Rent record saved")
            VaultBackupManager.saveAutoBackup(getApplication<Application>(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun deleteRentPayment(id: Long) {
        viewModelScope.launch {
            dbHelper.deleteRentPayment(id)
            refreshPerigeeAndBriefing("Rent record removed")
            syncWithSbx(silent = true)
        }
    }

    fun setSelectedTodoDate(date: LocalDate) {
        _uiState.value = _uiState.value.copy(selectedTodoDate = date)
    }

    fun navigateTodoDate(offsetDays: Long) {
        val currentDate = _uiState.value.selectedTodoDate
        // Negative offsets move backward; plusDays handles month and year boundaries.
        _uiState.value = _uiState.value.copy(selectedTodoDate = currentDate.plusDays(offsetDays))
    }

    fun resetTodoDateToToday() {
        _uiState.value = _uiState.value.copy(selectedTodoDate = LocalDate.now(ZoneId.of("America/New_York")))
    }

    fun setSelectedCalendarDate(date: LocalDate) {
        _uiState.value = _uiState.value.copy(selectedCalendarDate = date)
    }

    fun navigateCalendarMonth(offsetMonths: Long) {
        val currentDate = _uiState.value.selectedCalendarDate
        // plusMonths clamps to the last valid day, so January 31 plus one month becomes February
        // 28 or 29.
        _uiState.value = _uiState.value.copy(selectedCalendarDate = currentDate.plusMonths(offsetMonths))
    }

    fun resetCalendarDateToToday() {
        _uiState.value = _uiState.value.copy(selectedCalendarDate = LocalDate.now(ZoneId.of("America/New_York")))
    }

    fun saveChecklistItem(item: ChecklistItem) {
        viewModelScope.launch {
            dbHelper.saveChecklistItem(item)
            refreshPerigeeAndBriefing("Todo saved")
            VaultBackupManager.saveAutoBackup(getApplication<Application>(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun deleteChecklistItem(id: Long) {
        viewModelScope.launch {
            dbHelper.deleteChecklistItem(id)
            refreshPerigeeAndBriefing("Todo removed")
            VaultBackupManager.saveAutoBackup(getApplication<Application>(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

}
