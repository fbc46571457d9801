package com.example.lyra.ui

import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.RentPayment
import java.time.LocalDate

// ============================================================================
// Checklist logic extracted from LyraViewModel.
// Target date resolution, rent payment recording, and vault backup flow.
// ============================================================================

/**
 * Toggle checklist item completion for [forDate], or for the selected to-do date when null.
 */
internal suspend fun LyraViewModel.toggleChecklist(forDate: LocalDate?, item: ChecklistItem) {
    // A null date falls back to the to-do date selected in the UI state.
    val targetDate = forDate ?: _uiState.value.selectedTodoDate
    val isCompleted = item.isCompletedOn(targetDate)
    // Exactly one of these is set: the completion date when completing, the uncompleted date when
    // reverting.
    val newCompletedDate = if (!isCompleted) targetDate.toString() else null
    val uncompletedOn = if (isCompleted) targetDate.toString() else null
    dbHelper.toggleChecklistItemCompletion(item.id, newCompletedDate, item.snoozedUntilDate, uncompletedOn)
    
    // Completing a recurring Thursday item records a rent payment for that day if none exists
    if (!isCompleted && item.recurrenceType == RecurrenceType.DAYS_OF_WEEK && item.daysOfWeek?.contains("THU", ignoreCase = true) == true) {
        val payments = dbHelper.getAllRentPayments()
        // Dedupe is by exact ISO date string, so one payment per Thursday however often the item
        // is toggled.
        val hasPaymentForDate = payments.any { rp ->
            rp.paymentDate == targetDate.toString()
        }
        if (!hasPaymentForDate) {
            val snapshot = perigeeEngine.generateSnapshot(targetDate)
            // Falls back to the count of payments this month plus one when the snapshot has no
            // Thursday index, e.g. two recorded gives week 3.
            val weekNum = snapshot.rentState.thisThursdayIndex ?: (snapshot.rentState.paymentsRecordedThisMonth + 1)
            val rentPayment = RentPayment(
                year = targetDate.year,
                month = targetDate.monthValue,
                paymentDate = targetDate.toString(),
                weekNumber = weekNum,
                status = "PAID",
                notes = "Completed via Tasks & Checklist"
            )
            dbHelper.recordRentPayment(rentPayment)
        }
    }

    // Refresh runs after the rent write so the new payment shows in the briefing.
    refreshPerigeeAndBriefing("Marked '${item.title}' ${if (!isCompleted) "complete" else "pending"}")
    
    // Trigger auto-backup
    val context = getApplication<android.app.Application>()
    // Backup and sync run on every toggle, both completing and reverting.
    VaultBackupManager.saveAutoBackup(context, dbHelper, aiPreferences)
    
    // Trigger cloud sync
    syncWithSbx(silent = true)
}
