/*
 * Keeps the database helper, engines and AI preferences built from the application context, and
 * saves a rent payment in one coroutine that records it, refreshes, writes an auto backup and then
 * syncs silently.
 */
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

class LyraViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This one helper is also given to the perigee engine and the backup call, so all three use
     * the same database handle.
     */
    internal val dbHelper = LyraDatabaseHelper(application.applicationContext)
    internal val perigeeEngine = PerigeeEngine(application.applicationContext, dbHelper)
    internal val siderealEngine = SiderealEngine(application.applicationContext)
    internal val aiPreferences = AiPreferences(application.applicationContext)

    private val _uiState = MutableStateFlow(LyraUiState())

    fun saveRentPayment(payment: RentPayment) {
        // The four calls run in order inside one viewModelScope coroutine, which is cancelled when
        // the view model is cleared.
        viewModelScope.launch {
            dbHelper.recordRentPayment(payment)
            refreshPerigeeAndBriefing("Rent record saved")
            VaultBackupManager.saveAutoBackup(getApplication<Application>(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }
}
