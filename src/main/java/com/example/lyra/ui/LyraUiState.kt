/*
 * Holds one immutable snapshot of everything the Lyra screens show: navigation, briefing and
 * market snapshots, record lists, SBX sync status, AI, voice and sentinel settings, analytics
 * history, and app-update checks. Every field has a default, so a bare LyraUiState() is a complete
 * starting state. Because it is a data class, a changed state is built with copy(...), which
 * carries over every field that is not named. The one member outside the constructor is derived
 * from siderealSnapshot rather than stored.
 */
package com.example.lyra.ui

import com.example.lyra.ai.AiSettings
import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.core.vega.update.AppUpdateInfo
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.UpmaAnalyticsSummary
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.perigee.PerigeeSnapshot
import com.example.lyra.sidereal.HistoricalPricePoint
import com.example.lyra.sidereal.SiderealSentinelSettings
import com.example.lyra.sidereal.SiderealSnapshot
import com.example.lyra.sync.SbxSyncClient
import com.example.lyra.sync.SyncState
import com.example.lyra.ui.sidereal.SiderealSubmenu
import com.example.lyra.voice.VoiceSettings
import java.time.LocalDate
import java.time.ZoneId

/**
 * Both date defaults are computed when the object is constructed, using the America/New_York zone
 * rather than the device zone. For example, a device in Los Angeles at 23:30 gets the next day's
 * date, because it is already 02:30 in New York. copy() keeps the existing dates and does not
 * evaluate LocalDate.now again.
 */
data class LyraUiState(
    val currentTab: AppTab = AppTab.DASHBOARD,
    val selectedTodoDate: LocalDate = LocalDate.now(ZoneId.of("America/New_York")),
    val selectedCalendarDate: LocalDate = LocalDate.now(ZoneId.of("America/New_York")),
    val currentBriefing: CompiledBriefing? = null,
    val perigeeSnapshot: PerigeeSnapshot? = null,
    val siderealSnapshot: SiderealSnapshot? = null,
    val tacticalWire: List<OsintDispatch> = emptyList(),
    val isSyncingWire: Boolean = false,
    val recentBriefings: List<BriefingRecord> = emptyList(),
    val reminders: List<ReminderItem> = emptyList(),
    val fieldNotes: List<FieldNote> = emptyList(),
    val specialAttention: List<SpecialAttentionItem> = emptyList(),
    val permits: List<PermitLicenseItem> = emptyList(),
    val subscriptions: List<SubscriptionItem> = emptyList(),
    val attachmentsMap: Map<Long, List<DocumentAttachment>> = emptyMap(),
    val isSyncingPrices: Boolean = false,
    val aiChatMessages: List<AiChatMessage> = emptyList(),
    val isAiResponding: Boolean = false,
    val isLoading: Boolean = false,
    val nextScheduledRoutine: String = "1245 EDT",
    val statusMessage: String? = null,
    
    // SBX sync state
    val syncState: SyncState = SyncState.IDLE,
    val sbxConnectedHost: String? = null,
    val lastSyncTimestamp: String? = null,
    val syncStatusText: String = "SBX: INITIALIZING",
    val customSbxHost: String = SbxSyncClient.DEFAULT_HOST, // user-configured SBX host address
    
    // Settings (AI, voice, sentinel)
    val aiSettings: AiSettings = AiSettings(),
    val voiceSettings: VoiceSettings = VoiceSettings(),
    val sentinelSettings: SiderealSentinelSettings = SiderealSentinelSettings(),
    val isSpeaking: Boolean = false,

    // UPMA rate history and analytics
    val upmaHistory: List<UpmaRateRecord> = emptyList(),
    val upmaAnalyticsSummary: UpmaAnalyticsSummary? = null,
    val commodityHistoryMap: Map<String, List<HistoricalPricePoint>> = emptyMap(),
    val isLoadingAnalytics: Boolean = false,

    // Sidereal Submenu nesting state
    val selectedSiderealSubmenu: SiderealSubmenu = SiderealSubmenu.TRIAGE,

    // App update state
    val updateInfo: AppUpdateInfo? = null,
    val isCheckingUpdates: Boolean = false
) {
    // This is a body property, so it is left out of equals, hashCode, copy and toString, and it is
    // re-read from siderealSnapshot on each access. It returns null when the snapshot, its
    // marketSummary or the upmaRate is null.
    val upmaRateRecord: UpmaRateRecord?
        get() = siderealSnapshot?.marketSummary?.upmaRate
}
