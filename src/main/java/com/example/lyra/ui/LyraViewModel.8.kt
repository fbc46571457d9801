package com.example.lyra.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.briefing.BriefingComposer
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.sidereal.OsintCollector
import com.example.lyra.sidereal.SiderealEngine
import com.example.lyra.sync.SbxSyncClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LyraViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = LyraDatabaseHelper(application)
    private val siderealEngine = SiderealEngine(dbHelper)
    private val perigeeEngine = PerigeeEngine(application, dbHelper)

    private val _uiState = MutableStateFlow(LyraUiState())
    fun deleteFinancialAsset(assetId: Long) {
        viewModelScope.launch {
            dbHelper.deleteFinancialAsset(assetId)
            // Removal is applied before the silent sync so the refreshed snapshot and any push
            // reflect it.
            refreshSiderealAndBriefing("Ticker removed")
            syncWithSbx(silent = true)
        }
    }

    fun refreshTacticalWire(forceDirect: Boolean = false) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                var fetched = false
                if (forceDirect) {
                    // Direct ingest, skipping the sync pull
                    val direct = OsintCollector.fetchAll()
                    direct.forEach { dbHelper.upsertOsintDispatchFromSync(it) }
                    fetched = true
                }
                
                if (!fetched) {
                    // Try sync pull
                    val sbxHost = _uiState.value.customSbxHost
                    val result = SbxSyncClient.pull(sbxHost)
                    if (result.isSuccess) {
                        val pullData = result.getOrThrow()
                        // An empty successful pull counts as not fetched, so direct ingest still
                        // runs below.
                        if (pullData.osintDispatches.isNotEmpty()) {
                            pullData.osintDispatches.forEach { dbHelper.upsertOsintDispatchFromSync(it) }
                            fetched = true
                        }
                    }
                }
                
                // Reached when the sync pull failed, threw no error but returned no dispatches, or
                // was skipped; a forced direct ingest sets fetched and never repeats here.
                if (!fetched) {
                    // Fallback to direct ingest if the sync pull failed or returned no dispatches
                    val direct = OsintCollector.fetchAll()
                    direct.forEach { dbHelper.upsertOsintDispatchFromSync(it) }
                }
            } catch (e: Exception) {
                Log.w("LYRA_WIRE", "Error refreshing tactical wire: ${e.message}")
            } finally {
                // This runs even when every fetch threw, so the screen always rebuilds from what
                // the database holds and isLoading is always cleared.
                val updatedOsint = dbHelper.getAllOsintDispatches()
                val updatedSidereal = siderealEngine.generateSnapshot()
                // A stored perigee snapshot is reused; a new one is generated only when none is
                // held yet.
                val perigeeSnap = _uiState.value.perigeeSnapshot ?: perigeeEngine.generateSnapshot()
                // The last argument is true only when the briefing currently shown has FLASH
                // precedence.
                val updatedBriefing = BriefingComposer.composeBriefing(perigeeSnap, updatedSidereal, _uiState.value.currentBriefing?.precedence == "FLASH")
                
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    osintDispatches = updatedOsint,
                    siderealSnapshot = updatedSidereal,
                    currentBriefing = updatedBriefing
                )
            }
        }
    }

}
