package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.briefing.BriefingComposer
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.sidereal.SiderealEngine
import com.example.lyra.sync.SbxSyncManager
import com.example.lyra.sync.SyncState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LyraViewModel(application: Application) : AndroidViewModel(application) {

    // 1. Reactive UI State Holder
    private val _uiState = MutableStateFlow(LyraUiState())
    val uiState: StateFlow<LyraUiState> = _uiState



    private val dbHelper: LyraDatabaseHelper
    private val perigeeEngine: PerigeeEngine
    private val siderealEngine: SiderealEngine
    private val syncManager: SbxSyncManager

    /**
     * Syncs with the SBX host, then reloads stored data and snapshots into the UI state.
     * When [silent], an existing status message is kept.
     */
    fun syncWithSbx(silent: Boolean = false) {
        viewModelScope.launch {
            // Marks SYNCING before the sync runs so the UI shows progress for the whole operation.
            _uiState.value = _uiState.value.copy(
                syncState = SyncState.SYNCING,
                syncStatusText = "SBX: SYNCING..."
            )

            // Perform bidirectional sync against the configured host
            val report = syncManager.performBidirectionalSync(_uiState.value.customSbxHost)

            // Reload data from the database
            val freshPerigee = perigeeEngine.generateSnapshot()
            val freshBriefings = dbHelper.getRecentBriefings(20)
            val freshReminders = dbHelper.getAllReminders()
            val freshNotes = dbHelper.getAllFieldNotes()
            val freshAttention = dbHelper.getAllSpecialAttention()
            val freshPermits = dbHelper.getAllPermits()
            val freshSubs = dbHelper.getAllSubscriptions()
            // Groups attachments by entityId into a map so the UI can look up each entity's
            // attachments directly; entities without attachments have no key.
            val freshAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
            val freshOsint = dbHelper.getAllOsintDispatches()
            val freshSidereal = siderealEngine.generateSnapshot()
            // Passes true only when the briefing already shown has precedence "FLASH"; a null
            // current briefing yields false.
            val freshBrief = BriefingComposer.composeBriefing(freshPerigee, freshSidereal, _uiState.value.currentBriefing?.precedence == "FLASH")

            // Any state other than SYNCED, OFFLINE or ERROR, including SYNCING, shows as IDLE.
            val statusTxt = when (report.state) {
                SyncState.SYNCED -> "SBX: SYNCED (${report.connectedHost})"
                SyncState.OFFLINE -> "SBX: LOCAL MODE"
                SyncState.ERROR -> "SBX: SYNC ERROR"
                else -> "SBX: IDLE"
            }

            // Re-reads _uiState.value rather than reusing an earlier copy, so fields not listed
            // here (e.g. customSbxHost) keep whatever value they hold at this point, after the
            // sync and reloads.
            _uiState.value = _uiState.value.copy(
                currentBriefing = freshBrief,
                perigeeSnapshot = freshPerigee,
                siderealSnapshot = freshSidereal,
                archivedBriefings = freshBriefings,
                reminders = freshReminders,
                fieldNotes = freshNotes,
                specialAttentionEvents = freshAttention,
                osintDispatches = freshOsint,
                permitDeadlines = freshPermits,
                subscriptionTimers = freshSubs,
                attachmentsByEntity = freshAttachments,
                syncState = report.state,
                connectedSbxHost = report.connectedHost,
                lastSyncTimestamp = report.lastSyncTimestamp ?: _uiState.value.lastSyncTimestamp,
                statusMessage = (if (silent) _uiState.value.statusMessage else null) ?: report.message,
                syncStatusText = statusTxt
            )
        }
    }

}
