/*
 * Coordinates the app's screen state: every user action runs on viewModelScope, writes through
 * LyraDatabaseHelper, rebuilds whichever Perigee or Sidereal snapshot it touched, and publishes a
 * new copy of LyraUiState through one MutableStateFlow. Briefings come from BriefingComposer,
 * which combines the two snapshots, and are re-composed after most changes. Most mutations end the
 * same way: they save a vault auto-backup, then call syncWithSbx(silent = true) so the SBX hub
 * sees the change and the store is reloaded. Construction loads saved settings, starts the
 * voice-state collectors and the sentinel and foreground pollers, and then runs loadInitialData. A
 * top-level helper advances subscription billing using the class's internal members.
 */
package com.example.lyra.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.ai.AiAssistantEngine
import com.example.lyra.ai.AiPreferences
import com.example.lyra.briefing.BriefingComposer
import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.core.vega.update.AppUpdateInfo
import com.example.lyra.core.vega.update.SbxUpdateManager
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.media.DocumentAttachmentManager
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.perigee.SubscriptionCalculator
import com.example.lyra.sidereal.MarketService
import com.example.lyra.sidereal.OsintCollector
import com.example.lyra.sidereal.SiderealEngine
import com.example.lyra.sidereal.SiderealPreferences
import com.example.lyra.sidereal.SiderealSentinelScheduler
import com.example.lyra.sidereal.SiderealSentinelSettings
import com.example.lyra.sidereal.SiderealSnapshot
import com.example.lyra.sidereal.UpmaRateService
import com.example.lyra.sync.SbxSyncClient
import com.example.lyra.sync.SbxSyncManager
import com.example.lyra.sync.SyncState
import com.example.lyra.ui.sidereal.SiderealSubmenu
import com.example.lyra.ui.sidereal.charts.TRACKED_METALS_CONFIG
import com.example.lyra.version.LyraVersion
import com.example.lyra.voice.LyraVoiceManager
import com.example.lyra.voice.VoicePersona
import com.example.lyra.voice.VoicePreferences
import com.example.lyra.voice.VoiceSettings
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for Lyra.
 * Handles database operations and syncs with the SBX backend via SbxSyncManager.
 */
class LyraViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the one running foreground ticker. Each restart cancels it first, and onCleared
     * cancels it, so two tickers never run together from this class.
     */
    private var foregroundPollingJob: kotlinx.coroutines.Job? = null

    /**
     * One database helper is shared by both engines, the sync manager and the top-level billing
     * helper. They all see the same rows.
     */
    internal val dbHelper = LyraDatabaseHelper(application)
    internal val perigeeEngine = PerigeeEngine(dbHelper)
    internal val siderealEngine = SiderealEngine(dbHelper)
    /**
     * Performs the bidirectional exchange in syncWithSbx against whatever host is in the UI state
     * at call time.
     */
    private val syncManager = SbxSyncManager(dbHelper, application)
    internal val aiPreferences = com.example.lyra.ai.AiPreferences(application)
    private val voicePreferences = VoicePreferences(application)
    private val siderealPreferences = SiderealPreferences(application)
    // The hub host is kept across starts in its own preferences file, like the settings above.
    private val sbxPreferences = application.getSharedPreferences(SBX_PREFS, Context.MODE_PRIVATE)
    /**
     * Owns speech. Its voiceSettings and isSpeaking flows are mirrored into the UI state by the
     * init collectors, so voice settings reach the screen only through it.
     */
    val voiceManager = LyraVoiceManager(application, voicePreferences, viewModelScope)

    // Tracks which sentinel alerts have been announced via voice to prevent repeat prompts
    private val announcedAlerts = mutableSetOf<String>()

    /**
     * The initial state reads all persisted settings synchronously at construction, and the hub
     * host falls back to SbxSyncClient.DEFAULT_HOST when none is stored. It is internal so
     * advanceBillingCycle can write it. The init block below must stay after this property,
     * because Kotlin runs initializers in textual order and startForegroundPolling reads it.
     */
    internal val _uiState = MutableStateFlow(LyraUiState(
        isLoading = true,
        aiSettings = aiPreferences.loadSettings(),
        voiceSettings = voicePreferences.loadSettings(),
        sentinelSettings = siderealPreferences.loadSettings(),
        customSbxHost = sbxPreferences.getString(KEY_SBX_HOST, null) ?: SbxSyncClient.DEFAULT_HOST
    ))
    val uiState: StateFlow<LyraUiState> = _uiState.asStateFlow()

    /**
     * Runs in this order: start the voice collectors, schedule the background sentinel from the
     * saved settings, start the foreground ticker, then begin the initial load.
     */
    init {
        // Observe global voiceSettings and isSpeaking states
        viewModelScope.launch {
            // This collector and the next run for the ViewModel's lifetime. Each emission replaces
            // only its own field in a fresh copy of the state.
            voiceManager.voiceSettings.collect { settings ->
                _uiState.value = _uiState.value.copy(voiceSettings = settings)
            }
        }
        viewModelScope.launch {
            voiceManager.isSpeaking.collect { speaking ->
                _uiState.value = _uiState.value.copy(isSpeaking = speaking)
            }
        }

        // Schedule background sentinel polls
        SiderealSentinelScheduler.scheduleSentinel(
            application,
            siderealPreferences.loadSettings()
        )

        // Start in-app foreground polling ticker
        startForegroundPolling()

        // Launches its own coroutine and returns at once, so the state still has isLoading = true
        // when construction finishes.
        loadInitialData()
    }

    /**
     * The state is updated before generateFlashReport runs, because that method reads aiSettings
     * from _uiState. Reversing the two steps would compose the report with the old settings. The
     * backup runs in a separate coroutine and is not awaited.
     */
    fun updateAiSettings(settings: com.example.lyra.ai.AiSettings) {
        aiPreferences.saveSettings(settings)
        _uiState.value = _uiState.value.copy(aiSettings = settings)
        viewModelScope.launch {
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
        }
        generateFlashReport()
    }

    /**
     * The state is not touched here. The new settings reach the UI through the voiceSettings
     * collector started in init.
     */
    fun updateVoiceSettings(settings: VoiceSettings) {
        voiceManager.updateSettings(settings)
        viewModelScope.launch {
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
        }
    }

    /**
     * Settings go into the state first, because startForegroundPolling reads the interval from
     * _uiState.value. Restarting before the copy would keep the old interval.
     */
    fun updateSentinelSettings(settings: SiderealSentinelSettings) {
        siderealPreferences.saveSettings(settings)
        _uiState.value = _uiState.value.copy(
            sentinelSettings = settings
        )

        // Reschedule background sentinel job
        SiderealSentinelScheduler.scheduleSentinel(getApplication(), settings)
        
        // Restart ticker with the new foreground interval
        startForegroundPolling()

        viewModelScope.launch {
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
        }
    }

    /**
     * Cancelling first means a call with an interval of zero or less still stops a running ticker
     * and starts none, which is how polling is switched off. The settings snapshot taken here is
     * the one handed to the ticker, so later setting changes reach it only through another call.
     */
    fun startForegroundPolling() {
        foregroundPollingJob?.cancel()
        
        val settings = _uiState.value.sentinelSettings
        val intervalSec = settings.foregroundIntervalSeconds
        if (intervalSec <= 0L) {
            return // Polling disabled
        }

        // Runs on the IO dispatcher. The launched coroutine passes its own scope to
        // pollForeground, so cancelling this job also ends the work started inside it.
        foregroundPollingJob = viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            pollForeground(settings, this)
        }
    }

    /**
     * Forwards to the voice manager. isAlert marks alert speech, overridePersona replaces the
     * configured persona for this call only, and force is passed through unchanged.
     */
    fun speakText(
        text: String,
        isAlert: Boolean = false,
        overridePersona: VoicePersona? = null,
        force: Boolean = false
    ) {
        voiceManager.speak(text, isAlert, overridePersona, force)
    }

    fun stopSpeaking() {
        voiceManager.stop()
    }

    fun testVoice() {
        voiceManager.testVoice()
    }

    fun selectTab(tab: AppTab) {
        _uiState.value = _uiState.value.copy(currentTab = tab)
    }

    fun selectSiderealSubmenu(submenu: SiderealSubmenu) {
        _uiState.value = _uiState.value.copy(selectedSiderealSubmenu = submenu)
    }

    /**
     * Sets the tab and the submenu in one copy, so the screen never shows the Sidereal tab with a
     * stale submenu.
     */
    fun navigateToSiderealSubmenu(submenu: SiderealSubmenu) {
        _uiState.value = _uiState.value.copy(
            currentTab = AppTab.SIDEREAL,
            selectedSiderealSubmenu = submenu
        )
    }

    /**
     * The host is trimmed once for the state and once for the stored preference, so both hold the
     * same value. A non-silent sync follows at once, so its report message replaces the status
     * line.
     */
    fun setCustomSbxHost(host: String) {
        _uiState.value = _uiState.value.copy(customSbxHost = host.trim())
        sbxPreferences.edit().putString(KEY_SBX_HOST, host.trim()).apply()
        syncWithSbx(false)
    }

    /**
     * Syncs with the SBX host, then reloads stored data and snapshots into the UI state.
     * When [silent], an existing status message is kept.
     */
    fun syncWithSbx(silent: Boolean = false) {
        // The SYNCING state is published before the network call, so the UI shows progress while
        // performBidirectionalSync suspends.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                syncState = SyncState.SYNCING,
                syncStatusText = "SBX: SYNCING..."
            )

            // Perform bidirectional sync against the configured host
            val report = syncManager.performBidirectionalSync(_uiState.value.customSbxHost)

            // Reload data from the database
            val freshPerigee = perigeeEngine.generateSnapshot()
            // Every list is re-read after the sync because the exchange may have inserted or
            // changed rows. Attachments are grouped by entityId so each record can look up its own
            // files.
            val freshBriefings = dbHelper.getRecentBriefings(20)
            val freshReminders = dbHelper.getAllReminders()
            val freshNotes = dbHelper.getAllFieldNotes()
            val freshAttention = dbHelper.getAllSpecialAttention()
            val freshPermits = dbHelper.getAllPermits()
            val freshSubs = dbHelper.getAllSubscriptions()
            val freshAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
            val freshOsint = dbHelper.getAllOsintDispatches()
            val freshSidereal = siderealEngine.generateSnapshot()
            // Passes true only when the briefing already shown has precedence "FLASH"; a null
            // current briefing yields false. An AI-enhanced briefing is kept: the sync doesn't ask
            // the AI, and a plain rebuild would replace the report the user just asked for.
            val freshBrief = _uiState.value.currentBriefing?.takeIf { it.isAiEnhanced } ?: BriefingComposer.composeBriefing(freshPerigee, freshSidereal, _uiState.value.currentBriefing?.precedence == "FLASH")

            // The report state maps to the status line as follows: SYNCED includes the connected
            // host, OFFLINE reads as local mode, ERROR reads as a sync error, and any other state
            // reads as idle.
            val statusTxt = when (report.state) {
                SyncState.SYNCED -> "SBX: SYNCED (${report.connectedHost})"
                SyncState.OFFLINE -> "SBX: LOCAL MODE"
                SyncState.ERROR -> "SBX: SYNC ERROR"
                else -> "SBX: IDLE"
            }

            _uiState.value = _uiState.value.copy(
                currentBriefing = freshBrief,
                perigeeSnapshot = freshPerigee,
                siderealSnapshot = freshSidereal,
                recentBriefings = freshBriefings,
                reminders = freshReminders,
                fieldNotes = freshNotes,
                specialAttention = freshAttention,
                tacticalWire = freshOsint,
                permits = freshPermits,
                subscriptions = freshSubs,
                attachmentsMap = freshAttachments,
                syncState = report.state,
                sbxConnectedHost = report.connectedHost,
                lastSyncTimestamp = report.lastSyncTimestamp ?: _uiState.value.lastSyncTimestamp,
                statusMessage = (if (silent) _uiState.value.statusMessage else null) ?: report.message,
                syncStatusText = statusTxt
            )
        }
    }

    /**
     * Reads the stored records, restores a backup when the store is empty, builds
     * the day's briefing, and then refreshes the tactical wire, alerts and backups.
     */
    fun loadInitialData() {
        // The steps run in this order: optional restore, dedupe, seed, snapshots and reads, alarm
        // scheduling, briefing selection, and a single state publish. Wire refresh, alert
        // narration, BLUF speech, backup, market refresh and a silent sync follow.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            // All four lists must be empty before a restore is tried. One stored person, reminder,
            // note or checklist item is enough to skip it, so a backup never overwrites a store
            // that already has data.
            val existingPeople = dbHelper.getAllPeopleWithDates()
            val existingReminders = dbHelper.getAllReminders()
            val existingNotes = dbHelper.getAllFieldNotes()
            val existingChecklist = dbHelper.getAllChecklistItems()
            // An empty store means a fresh install or wipe: pull in the last vault backup if there is one
            if (existingPeople.isEmpty() && existingReminders.isEmpty() &&
                existingNotes.isEmpty() && existingChecklist.isEmpty()
            ) {
                VaultBackupManager.autoRestoreIfAvailable(getApplication<Application>(), dbHelper, aiPreferences)
            }
            // Runs after the possible restore, so duplicates brought in by the backup are also
            // collapsed.
            dbHelper.deduplicateChecklistItems()
            // The bundled UPMA history is seeded before the sidereal snapshot saves the current fix,
            // which would otherwise leave the table not empty and the seed skipped.
            withContext(Dispatchers.IO) {
                dbHelper.seedUpmaHistoryIfEmpty()
            }

            // Both snapshots are taken after the seed and the restore, so they reflect the final
            // store contents.
            val perigee = perigeeEngine.generateSnapshot()
            val sidereal = siderealEngine.generateSnapshot()
            val archives = dbHelper.getRecentBriefings(20)
            val reminders = dbHelper.getAllReminders()
            val fieldNotes = dbHelper.getAllFieldNotes()
            val chatMessages = dbHelper.getRecentAiChatMessages(50)
            val allAttention = dbHelper.getAllSpecialAttention()
            val permits = dbHelper.getAllPermits()
            val subscriptions = dbHelper.getAllSubscriptions()
            val attachmentsMap = dbHelper.getAllAttachments().groupBy { it.entityId }
            val dispatches = dbHelper.getAllOsintDispatches()

            // Channels are created before any alarm is scheduled. Only ACTIVE and SNOOZED
            // reminders get alarms; any other status gets none.
            LyraAlarmScheduler.createNotificationChannels(getApplication<Application>())
            reminders
                .filter { it.status == ReminderStatus.ACTIVE || it.status == ReminderStatus.SNOOZED }
                .forEach { LyraAlarmScheduler.scheduleAlarm(getApplication<Application>(), it) }

            val initialBrief: CompiledBriefing
            // With no stored briefing, one is composed (with AI if the settings allow, non-flash)
            // and saved at once, so the next start finds an archive.
            if (archives.isEmpty()) {
                val compiled = BriefingComposer.composeWithOptionalAi(
                    perigee, sidereal, _uiState.value.aiSettings, false
                )
                dbHelper.saveBriefing(
                    BriefingRecord(
                        timestamp = compiled.timestampFormatted,
                        precedence = compiled.precedence,
                        bluf = compiled.bluf,
                        fullText = compiled.fullMarkdownText
                    )
                )
                initialBrief = compiled
            } else {
                // The first entry of the recent list is treated as the latest briefing.
                val latest = archives.first()
                // Stored briefings written in an older format are rebuilt instead of reused
                val needsRecompile =
                    latest.fullText.replace("TACTICAL WIRE", "", ignoreCase = true)
                        .contains("tactical", ignoreCase = true) ||
                        (latest.fullText.contains("Jordan Vale approaching", ignoreCase = true) &&
                            !latest.fullText.contains("Jordan Vale's birthday approaching", ignoreCase = true)) ||
                        latest.fullText.contains("Recurring financial controls remain in sync", ignoreCase = true) ||
                        latest.bluf.contains("Recurring obligations nominal", ignoreCase = true) ||
                        !latest.fullText.contains("OUTLOOK", ignoreCase = true) ||
                        (latest.bluf.contains("Domestic infrastructure and security baseline nominal", ignoreCase = true) &&
                            sidereal.tacticalWire.any {
                                // Tags are checked on the fresh sidereal snapshot, so a stored
                                // calm BLUF is replaced as soon as a crisis-tagged dispatch is
                                // present.
                                it.tags.contains("ENERGY_CRISIS") || it.tags.contains("STRATEGIC_ALERT")
                            })

                if (needsRecompile) {
                    val compiled = BriefingComposer.composeWithOptionalAi(
                        perigee, sidereal, _uiState.value.aiSettings, false
                    )
                    dbHelper.saveBriefing(
                        BriefingRecord(
                            timestamp = compiled.timestampFormatted,
                            precedence = compiled.precedence,
                            bluf = compiled.bluf,
                            fullText = compiled.fullMarkdownText
                        )
                    )
                    initialBrief = compiled
                } else {
                    // Reuses the stored record without composing. The analyst comments are parsed
                    // back out of the stored full text because BriefingRecord does not keep them
                    // separately.
                    initialBrief = CompiledBriefing(
                        latest.timestamp,
                        latest.precedence,
                        latest.bluf,
                        latest.fullText,
                        BriefingComposer.extractFinalAnalystComments(latest.fullText)
                    )
                }
            }

            // These two calls are wrapped in Dispatchers.IO, unlike the other database reads in
            // this coroutine; the seed above ran first, so they never read an empty table on first run.
            val upmaHist = withContext(Dispatchers.IO) {
                // Read after the seed has run, so on a first start the charts get the bundled
                // history rather than an empty list.
                dbHelper.getUpmaHistory()
            }
            val upmaSummary = withContext(Dispatchers.IO) {
                dbHelper.getUpmaAnalyticsSummary()
            }

            // Computed once here; the label does not advance on its own later.
            val nextRoutineTime = calculateNextRoutineTime()
            // A single copy publishes everything and clears isLoading, so the screen switches from
            // loading to the full view in one state change.
            _uiState.value = _uiState.value.copy(
                currentBriefing = initialBrief,
                perigeeSnapshot = perigee,
                siderealSnapshot = sidereal,
                tacticalWire = dispatches,
                recentBriefings = archives,
                reminders = reminders,
                fieldNotes = fieldNotes,
                specialAttention = allAttention,
                permits = permits,
                subscriptions = subscriptions,
                attachmentsMap = attachmentsMap,
                aiChatMessages = chatMessages,
                isLoading = false,
                nextScheduledRoutine = nextRoutineTime,
                statusMessage = "LYRA Systems Operational",
                upmaHistory = upmaHist,
                upmaAnalyticsSummary = upmaSummary
            )

            // A live fetch runs only when no dispatches are stored. Otherwise the stored wire is
            // shown until the user refreshes it.
            if (dispatches.isEmpty()) {
                refreshTacticalWire(false)
            }
            // Alerts are checked before the BLUF is spoken, so alert speech is requested first.
            checkAndAnnounceSiderealAlerts(sidereal)

            // The BLUF is spoken only when voice is on, the briefing-BLUF option is on, and the
            // BLUF has text. It is spoken as a normal message, not an alert.
            if (_uiState.value.voiceSettings.isEnabled &&
                _uiState.value.voiceSettings.speakBriefingBluf &&
                initialBrief.bluf.isNotBlank()
            ) {
                speakText(initialBrief.bluf, false)
            }

            // The backup is awaited here, then the market refresh and the silent sync each launch
            // their own coroutine and run alongside each other.
            VaultBackupManager.saveAutoBackup(getApplication<Application>(), dbHelper, aiPreferences)
            refreshMarketPrices()
            syncWithSbx(true)
        }
    }

    fun generateFlashReport() {
        // Shows a loading message while both snapshots are regenerated and the briefing is
        // composed as a flash report, possibly with AI.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, statusMessage = "Compiling FLASH Intelligence Brief...")
            
            val currentPerigee = perigeeEngine.generateSnapshot()
            val currentSidereal = siderealEngine.generateSnapshot()
            
            val flashBrief = BriefingComposer.composeWithOptionalAi(
                perigee = currentPerigee,
                sidereal = currentSidereal,
                aiSettings = _uiState.value.aiSettings,
                isFlash = true
            )

            // The stored record is always tagged "FLASH", whatever precedence the composer chose.
            val newRecord = BriefingRecord(
                timestamp = flashBrief.timestampFormatted,
                precedence = "FLASH",
                bluf = flashBrief.bluf,
                fullText = flashBrief.fullMarkdownText
            )
            dbHelper.saveBriefing(newRecord)
            
            // Re-read after the save, so the archive list includes the report just created.
            val updatedPast = dbHelper.getRecentBriefings(20)

            // There are three message forms. With AI enhancement the model name appears, or
            // "Active" when there is none. After an AI error, the first 45 characters of the error
            // are shown as a fallback. Otherwise the plain timestamp message is used.
            var successMsg = "FLASH Brief Generated: ${flashBrief.timestampFormatted}"
            if (flashBrief.isAiEnhanced) {
                successMsg = "FLASH Generated (AI: ${flashBrief.aiModel ?: "Active"}): ${flashBrief.timestampFormatted}"
            } else if (flashBrief.aiError != null) {
                successMsg = "FLASH Generated (AI Fallback: ${flashBrief.aiError.take(45)}): ${flashBrief.timestampFormatted}"
            }

            _uiState.value = _uiState.value.copy(
                currentBriefing = flashBrief,
                perigeeSnapshot = currentPerigee,
                siderealSnapshot = currentSidereal,
                recentBriefings = updatedPast,
                isLoading = false,
                statusMessage = successMsg
            )

            // Persist the updated local vault JSON artifact immediately
            VaultBackupManager.saveAutoBackup(getApplication<Application>(), dbHelper, aiPreferences)
            
            // Silent, so the FLASH status message stays on screen after the sync.
            syncWithSbx(silent = true)
        }
    }

    /**
     * Today is taken in US Eastern time. The rent state comes from a fresh Perigee snapshot, so it
     * counts payments recorded before this one.
     */
    fun recordRentPayment(notes: String = "Paid on Thursday") {
        viewModelScope.launch {
            val todayDate = LocalDate.now(ZoneId.of("America/New_York"))
            val currentState = perigeeEngine.generateSnapshot().rentState
            
            // Uses the index of this Thursday when the rent state has one. Otherwise it uses the
            // next payment number: with two payments already recorded this month and no index, the
            // payment is filed as week 3.
            val weekNumber = currentState.thisThursdayIndex
                ?: (currentState.paymentsRecordedThisMonth + 1)

            // When the rent state marks a fifth week as disregarded, the payment is still stored,
            // but with the status DISREGARDED_FIFTH instead of PAID.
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
            // The first checklist item found with day-of-week recurrence whose days mention "THU",
            // in any case, is taken as the rent task. Only that one item is affected.
            val rentItem = allItems.find {
                it.recurrenceType == RecurrenceType.DAYS_OF_WEEK &&
                    it.daysOfWeek?.contains("THU", ignoreCase = true) == true
            }
            if (rentItem != null) {
                // Toggles that item's completion for today's date. With no matching item, the
                // payment is still recorded and nothing else changes.
                dbHelper.toggleChecklistItemCompletion(rentItem.id, todayDate.toString())
            }

            // Runs synchronously, so the snapshot and the status message are published before the
            // sync launches.
            refreshPerigeeAndBriefing("Rent payment recorded for Week $weekNumber.")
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

    /**
     * A negative offset moves back: an offset of -1 from the 10th selects the 9th.
     */
    fun navigateTodoDate(offsetDays: Long) {
        val currentDate = _uiState.value.selectedTodoDate
        _uiState.value = _uiState.value.copy(selectedTodoDate = currentDate.plusDays(offsetDays))
    }

    fun resetTodoDateToToday() {
        _uiState.value = _uiState.value.copy(selectedTodoDate = LocalDate.now(ZoneId.of("America/New_York")))
    }

    fun setSelectedCalendarDate(date: LocalDate) {
        _uiState.value = _uiState.value.copy(selectedCalendarDate = date)
    }

    /**
     * java.time's plusMonths clamps to the month's end. From January 31, an offset of 1 gives the
     * last day of February, and the day then stays at 28 or 29 for later moves.
     */
    fun navigateCalendarMonth(offsetMonths: Long) {
        val currentDate = _uiState.value.selectedCalendarDate
        _uiState.value = _uiState.value.copy(selectedCalendarDate = currentDate.plusMonths(offsetMonths))
    }

    fun resetCalendarDateToToday() {
        _uiState.value = _uiState.value.copy(selectedCalendarDate = LocalDate.now(ZoneId.of("America/New_York")))
    }

    /**
     * In this path and the similar ones below, the backup is awaited before the silent sync
     * launches.
     */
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

    /**
     * Toggles the completion status of a checklist task for a specific date.
     */
    fun toggleChecklistCompletion(item: ChecklistItem, forDate: LocalDate) {
        // The work is done by toggleChecklist with the date first and the item second.
        viewModelScope.launch { toggleChecklist(forDate, item) }
    }

    /**
     * Snoozes a TodoItem until the given date, optionally shifting its schedule.
     */
    fun snoozeTodoItem(id: Long, snoozeUntilDate: LocalDate, shiftSchedule: Boolean = false) {
        viewModelScope.launch {
            // The date is stored as its ISO text. shiftSchedule is passed through to the database,
            // and it only changes which status message is shown here.
            dbHelper.snoozeTodoItem(id, snoozeUntilDate.toString(), shiftSchedule)
            refreshPerigeeAndBriefing(doneMessage = if (shiftSchedule) "Snoozed & timeline shifted to $snoozeUntilDate" else "Snoozed until $snoozeUntilDate")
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
            refreshPerigeeAndBriefing(doneMessage = "Acknowledged & silenced")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * Saves a permit or license item and reloads the permit list.
     */
    fun savePermit(item: PermitLicenseItem) {
        // Only the permit list and the status line are refreshed. Permit changes do not rebuild a
        // snapshot or the briefing here.
        viewModelScope.launch {
            dbHelper.savePermit(item)
            val updatedPermits = dbHelper.getAllPermits()
            _uiState.value = _uiState.value.copy(
                permits = updatedPermits,
                statusMessage = "Saved permit: ${item.title}"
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
            // Attachments are re-read as well, so the map reflects whatever the delete changed.
            val allAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
            _uiState.value = _uiState.value.copy(
                permits = updatedPermits,
                attachmentsMap = allAttachments,
                statusMessage = "Permit removed"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * Marks a permit as renewed, with today as issue date and the given new expiration date.
     */
    fun markPermitRenewed(item: PermitLicenseItem, newExpirationDate: LocalDate) {
        // The issue date is today in the device's default zone. The item keeps its id, so the save
        // updates the existing permit.
        viewModelScope.launch {
            val updated = item.copy(
                issueDate = LocalDate.now().toString(),
                expirationDate = newExpirationDate.toString()
            )
            dbHelper.savePermit(updated)
            val updatedPermits = dbHelper.getAllPermits()
            val allAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
            _uiState.value = _uiState.value.copy(
                permits = updatedPermits,
                attachmentsMap = allAttachments,
                statusMessage = "Renewed permit: ${item.title}. New expiry: $newExpirationDate"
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
            // The Perigee snapshot is regenerated because subscriptions feed it. The briefing
            // itself is not re-composed.
            val updatedPerigee = perigeeEngine.generateSnapshot()
            _uiState.value = _uiState.value.copy(
                subscriptions = updatedSubscriptions,
                perigeeSnapshot = updatedPerigee,
                statusMessage = "Saved subscription: ${item.title}"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

        /**
     * Deletes a subscription from the records.
     */
    fun deleteSubscription(id: Long) {
        // Same refresh as the save, plus the attachment map, so files attached to the removed
        // subscription stop showing if the delete changed them.
        viewModelScope.launch {
            dbHelper.deleteSubscription(id)
            val updatedSubscriptions = dbHelper.getAllSubscriptions()
            val updatedAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
            val updatedPerigee = perigeeEngine.generateSnapshot()
            
            _uiState.value = _uiState.value.copy(
                perigeeSnapshot = updatedPerigee,
                subscriptions = updatedSubscriptions,
                attachmentsMap = updatedAttachments,
                statusMessage = "Subscription removed"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(true)
        }
    }

    /**
     * Advances the subscription's billing cycle.
     */
    fun advanceSubscriptionBillingCycle(item: SubscriptionItem) {
        viewModelScope.launch {
            // The billing helper receives this instance and uses its internal members; it is not a
            // method of the class.
            advanceBillingCycle(item, this@LyraViewModel)
        }
    }

    /**
     * Attach a document file to an entity and record it in the database.
     */
    fun addDocumentAttachment(entityType: String, entityId: Long, uri: Uri, label: String? = null) {
        // A null from the attachment manager and a thrown exception are handled separately. Only a
        // saved attachment leads to the database insert, the backup and the sync.
        viewModelScope.launch {
            try {
                val attachment = DocumentAttachmentManager.saveAttachmentFromUri(
                    getApplication(), uri, entityType, entityId, label
                )
                if (attachment != null) {
                    dbHelper.saveAttachment(attachment)
                    val updatedAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
                    _uiState.value = _uiState.value.copy(
                        attachmentsMap = updatedAttachments,
                        statusMessage = "Attached document: ${attachment.fileName}"
                    )
                    VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
                    syncWithSbx(true)
                } else {
                    _uiState.value = _uiState.value.copy(statusMessage = "Failed to import attachment")
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(statusMessage = "Error attaching file: ${e.message}")
            }
        }
    }

    /**
     * Remove a document attachment from the database and file system.
     */
    fun deleteDocumentAttachment(attachmentId: Long) {
        // The file is deleted before the row. An unknown id does nothing, and no status message is
        // set.
        viewModelScope.launch {
            val attachment = dbHelper.getAttachment(attachmentId)
            if (attachment != null) {
                DocumentAttachmentManager.deleteAttachmentFile(attachment.filePath)
                dbHelper.deleteAttachment(attachmentId)
                val updatedAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
                _uiState.value = _uiState.value.copy(
                    attachmentsMap = updatedAttachments,
                    statusMessage = "Attachment deleted"
                )
                VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
                syncWithSbx(true)
            }
        }
    }

    /**
     * Deletes a person/contact from records.
     */
    fun deletePerson(personId: Long) {
        viewModelScope.launch {
            dbHelper.deletePerson(personId)
            refreshPerigeeAndBriefing("Record deleted")
            syncWithSbx(true)
        }
    }

    /**
     * Deletes a multi-day event from records.
     */
    fun deleteEvent(eventId: Long) {
        viewModelScope.launch {
            dbHelper.deleteEvent(eventId)
            refreshPerigeeAndBriefing("Event removed")
            syncWithSbx(true)
        }
    }

    fun deleteWeatherLocation(locationId: Long) {
        viewModelScope.launch {
            dbHelper.deleteWeatherLocation(locationId)
            refreshSiderealAndBriefing("Location removed")
            syncWithSbx(true)
        }
    }

    fun toggleSpecialAttentionActive(itemId: Long) {
        viewModelScope.launch {
            // An id not present among the stored items ends the coroutine with no change and no
            // message.
            val item = dbHelper.getAllSpecialAttention().find { it.id == itemId } ?: return@launch
            dbHelper.updateSpecialAttention(item.copy(isActive = !item.isActive))
            val updatedItems = dbHelper.getAllSpecialAttention()
            _uiState.value = _uiState.value.copy(specialAttention = updatedItems)
            // The briefing refresh is launched as its own coroutine, so the silent sync below may
            // start before it has finished.
            refreshSiderealAndBriefing("Updated watchlist: ${item.name}")
            syncWithSbx(true)
        }
    }

    fun deleteSpecialAttention(itemId: Long) {
        viewModelScope.launch {
            dbHelper.deleteSpecialAttention(itemId)
            val updatedItems = dbHelper.getAllSpecialAttention()
            _uiState.value = _uiState.value.copy(specialAttention = updatedItems)
            refreshSiderealAndBriefing("Watchlist topic removed")
            syncWithSbx(true)
        }
    }


    /**
     * Sets isSyncingPrices while the work runs. The finally block clears it on success and on
     * failure alike.
     */
    fun refreshMarketPrices() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSyncingPrices = true)
            try {
                val currentAssets = dbHelper.getAllFinancialAssets()
                // Fetch and store the latest UPMA rates, then sync live quotes with them
                val upma = UpmaRateService.fetchAndSaveRates(dbHelper)
                val summary = MarketService.syncLiveMarketQuotes(currentAssets, upma)
                // Automatically update tracked financial assets in database with live prices and %!
                // Quotes without a usable price are skipped
                summary.assets.forEach { quote ->
                    val existing = currentAssets.find { it.symbol.equals(quote.symbol, ignoreCase = true) }
                    // Symbols are matched without regard to case. A quote with a blank price or
                    // exactly "$0.00" is skipped, so a failed quote never overwrites a stored
                    // price. Existing rows get only their price and 24h change updated. Unknown
                    // symbols with a usable price are inserted as new tracked assets.
                    if (existing != null && quote.currentPrice.isNotBlank() && quote.currentPrice != "$0.00") {
                        dbHelper.updateFinancialAsset(
                            existing.copy(
                                currentPrice = quote.currentPrice,
                                change24hPercent = quote.change24hPercent
                            )
                        )
                    } else if (existing == null && quote.currentPrice.isNotBlank() && quote.currentPrice != "$0.00") {
                        dbHelper.insertFinancialAsset(
                            TrackedFinancialAsset(
                                symbol = quote.symbol,
                                name = quote.name,
                                currentPrice = quote.currentPrice,
                                change24hPercent = quote.change24hPercent,
                                notes = quote.notes
                            )
                        )
                    }
                }
                // Reload historic UPMA records for analytics charts
                val upmaHist = dbHelper.getUpmaRateHistoryAsc(0)
                // Both UPMA reads run after fetchAndSaveRates, so the charts include the rate just
                // stored.
                val upmaAnalytics = dbHelper.getUpmaAnalyticsSummary()
                _uiState.value = _uiState.value.copy(
                    upmaHistory = upmaHist,
                    upmaAnalyticsSummary = upmaAnalytics
                )
                // This call and the next each launch their own coroutine. The status message "Live
                // market quotes synced" arrives later and does not wait for the commodity fetches.
                loadCommodityHistories() // Refresh commodity histories
                refreshSiderealAndBriefing("Live market quotes synced")
            } catch (e: Exception) {
                // Any exception from the fetches or database writes stops the loop and shows its
                // message. Assets updated before the failure keep their new values.
                _uiState.value = _uiState.value.copy(
                    statusMessage = "Price sync error: ${e.message}"
                )
            } finally {
                _uiState.value = _uiState.value.copy(isSyncingPrices = false)
            }
        }
    }

    /**
     * The default range "1mo" is passed unchanged to each commodity history fetch.
     */
    fun loadCommodityHistories(range: String = "1mo") {
        viewModelScope.launch { loadCommodityHistoriesInBackground(range) }
    }

    fun deleteFinancialAsset(assetId: Long) {
        viewModelScope.launch {
            dbHelper.deleteFinancialAsset(assetId)
            refreshSiderealAndBriefing("Ticker removed")
            syncWithSbx(silent = true)
        }
    }

    /**
     * Source order: with forceDirect, a direct OSINT fetch only. Otherwise the hub pull first,
     * with the direct fetch used only when the pull failed or returned no dispatches. Every source
     * is upserted through the same sync path.
     */
    fun refreshTacticalWire(forceDirect: Boolean = false) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSyncingWire = true)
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
                    // A failed pull does not throw here: isSuccess is false, fetched stays false,
                    // and the direct fetch below runs.
                    val result = SbxSyncClient.pull(sbxHost)
                    if (result.isSuccess) {
                        val pullData = result.getOrThrow()
                        if (pullData.osintDispatches.isNotEmpty()) {
                            pullData.osintDispatches.forEach { dbHelper.upsertOsintDispatchFromSync(it) }
                            fetched = true
                        }
                    }
                }
                
                if (!fetched) {
                    // Fallback to direct ingest if the sync pull failed or returned no dispatches
                    val direct = OsintCollector.fetchAll()
                    direct.forEach { dbHelper.upsertOsintDispatchFromSync(it) }
                }
            } catch (e: Exception) {
                // Errors are only logged, so the user sees no status message when the wire refresh
                // fails.
                Log.w("LYRA_WIRE", "Error refreshing tactical wire: ${e.message}")
            } finally {
                // This runs even when every fetch threw, so the screen always rebuilds from what
                // the database holds and isSyncingWire is always cleared.
                val updatedOsint = dbHelper.getAllOsintDispatches()
                val updatedSidereal = siderealEngine.generateSnapshot()
                // The stored Perigee snapshot is reused when present, and only a null leads to
                // regenerating one. The flash flag carries over from the current briefing.
                val perigeeSnap = _uiState.value.perigeeSnapshot ?: perigeeEngine.generateSnapshot()
                val updatedBriefing = BriefingComposer.composeBriefing(perigeeSnap, updatedSidereal, _uiState.value.currentBriefing?.precedence == "FLASH")
                
                _uiState.value = _uiState.value.copy(
                    isSyncingWire = false,
                    tacticalWire = updatedOsint,
                    siderealSnapshot = updatedSidereal,
                    currentBriefing = updatedBriefing
                )
            }
        }
    }

    /**
     * The briefing is re-composed after the read flag changes because it is built from the wire in
     * the fresh sidereal snapshot.
     */
    fun markOsintRead(id: Long, isRead: Boolean) {
        viewModelScope.launch {
            dbHelper.markOsintRead(id, isRead)
            val updatedWire = dbHelper.getAllOsintDispatches()
            val updatedSidereal = siderealEngine.generateSnapshot()
            val perigee = _uiState.value.perigeeSnapshot ?: perigeeEngine.generateSnapshot()
            val updatedBrief = BriefingComposer.composeBriefing(perigee, updatedSidereal, _uiState.value.currentBriefing?.precedence == "FLASH")
            _uiState.value = _uiState.value.copy(
                tacticalWire = updatedWire,
                siderealSnapshot = updatedSidereal,
                currentBriefing = updatedBrief
            )
        }
    }

    /**
     * Unlike markOsintRead, starring refreshes the wire and the sidereal snapshot but leaves the
     * briefing as it is.
     */
    fun toggleOsintStarred(id: Long) {
        viewModelScope.launch {
            dbHelper.toggleOsintStarred(id)
            val updatedWire = dbHelper.getAllOsintDispatches()
            val updatedSidereal = siderealEngine.generateSnapshot()
            _uiState.value = _uiState.value.copy(
                tacticalWire = updatedWire,
                siderealSnapshot = updatedSidereal
            )
        }
    }

    /**
     * Runs as its own coroutine, so the caller continues before the new snapshot is published. The
     * stored Perigee snapshot is reused when present. Alerts are checked against the new snapshot
     * before the backup.
     */
    internal fun refreshSiderealAndBriefing(doneMessage: String) {
        viewModelScope.launch {
            val sidereal = siderealEngine.generateSnapshot()
            val perigee = _uiState.value.perigeeSnapshot ?: perigeeEngine.generateSnapshot()
            val updatedBrief = BriefingComposer.composeBriefing(perigee, sidereal, _uiState.value.currentBriefing?.precedence == "FLASH")
            _uiState.value = _uiState.value.copy(
                siderealSnapshot = sidereal,
                currentBriefing = updatedBrief,
                statusMessage = doneMessage
            )
            checkAndAnnounceSiderealAlerts(sidereal)
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
        }
    }

    /**
     * Not launched: the snapshot and the state copy run on the caller's thread before returning,
     * which lets callers rely on the new state right after the call. Only the backup is launched
     * separately.
     */
    internal fun refreshPerigeeAndBriefing(doneMessage: String) {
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
        // All three slots are compared in US Eastern local time. The EDT or EST label is read from
        // the current instant, so the "Tomorrow" case shows today's label.
        val zoneId = java.time.ZoneId.of("America/New_York")
        val now = java.time.LocalTime.now(zoneId)
        val isDst = zoneId.rules.isDaylightSavings(java.time.ZonedDateTime.now(zoneId).toInstant())
        val tzStr = if (isDst) "EDT" else "EST"

        val time0445 = java.time.LocalTime.of(4, 45)
        val time1245 = java.time.LocalTime.of(12, 45)
        val time2045 = java.time.LocalTime.of(20, 45)

        // The first slot still ahead wins. For example, at 13:00 during daylight saving time the
        // result is "2045 EDT", and at 21:00 it is "0445 EDT (Tomorrow)".
        return when {
            now.isBefore(time0445) -> "0445 $tzStr"
            now.isBefore(time1245) -> "1245 $tzStr"
            now.isBefore(time2045) -> "2045 $tzStr"
            else -> "0445 $tzStr (Tomorrow)"
        }
    }

    fun saveReminder(item: ReminderItem) {
        viewModelScope.launch {
            // The id returned by the save is used for new items, where the id is zero or less, so
            // the alarm refers to the stored row. An item saved as id 42 schedules the alarm for
            // 42, not 0.
            val id = dbHelper.saveReminder(item)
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

    fun deleteReminder(id: Long) {
        viewModelScope.launch {
            // The alarm is cancelled before the row is removed, using only the id.
            LyraAlarmScheduler.cancelAlarm(getApplication(), id)
            dbHelper.deleteReminder(id)
            val updated = dbHelper.getAllReminders()
            _uiState.value = _uiState.value.copy(reminders = updated, statusMessage = "Reminder removed")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun snoozeReminder(id: Long, targetDate: LocalDate, alsoSnoozeLinkedTodo: Boolean = false) {
        viewModelScope.launch {
            dbHelper.snoozeReminder(id, targetDate, alsoSnoozeLinkedTodo)
            val updatedItem = dbHelper.getReminder(id)
            if (updatedItem != null) {
                LyraAlarmScheduler.scheduleAlarm(getApplication(), updatedItem)
            }
            val updated = dbHelper.getAllReminders()
            val perigee = perigeeEngine.generateSnapshot()
            _uiState.value = _uiState.value.copy(
                reminders = updated,
                perigeeSnapshot = perigee,
                statusMessage = "Reminder snoozed until $targetDate"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * A null untilDate is passed to the database unchanged. The alarm is cancelled in every case.
     */
    fun muteReminder(id: Long, untilDate: LocalDate?) {
        viewModelScope.launch {
            dbHelper.muteReminder(id, untilDate)
            LyraAlarmScheduler.cancelAlarm(getApplication(), id)
            val updated = dbHelper.getAllReminders()
            _uiState.value = _uiState.value.copy(reminders = updated, statusMessage = "Reminder muted")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * Unlike markReminderHandled, acknowledging leaves the scheduled alarm in place.
     */
    fun acknowledgeReminder(id: Long) {
        viewModelScope.launch {
            dbHelper.acknowledgeReminder(id)
            val updated = dbHelper.getAllReminders()
            _uiState.value = _uiState.value.copy(reminders = updated, statusMessage = "Reminder acknowledged")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun markReminderHandled(id: Long) {
        viewModelScope.launch {
            LyraAlarmScheduler.cancelAlarm(getApplication(), id)
            dbHelper.markReminderHandled(id)
            val updated = dbHelper.getAllReminders()
            _uiState.value = _uiState.value.copy(reminders = updated, statusMessage = "Reminder resolved")
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun saveFieldNote(note: FieldNote) {
        viewModelScope.launch {
            dbHelper.saveFieldNote(note)
            val updated = dbHelper.getAllFieldNotes()
            _uiState.value = _uiState.value.copy(
                fieldNotes = updated,
                statusMessage = "Field note logged: ${note.title}"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun deleteFieldNote(id: Long) {
        viewModelScope.launch {
            dbHelper.deleteFieldNote(id)
            val updatedNotes = dbHelper.getAllFieldNotes()
            _uiState.value = _uiState.value.copy(
                fieldNotes = updatedNotes,
                statusMessage = "Field note deleted"
            )
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    fun togglePinFieldNote(id: Long) {
        viewModelScope.launch {
            dbHelper.togglePinFieldNote(id)
            val updatedNotes = dbHelper.getAllFieldNotes()
            _uiState.value = _uiState.value.copy(fieldNotes = updatedNotes)
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(silent = true)
        }
    }

    /**
     * A blank or whitespace-only prompt returns before anything is stored. The timestamp format in
     * US Eastern time is shared by the user and assistant messages.
     */
    fun sendAiAssistantMessage(userPrompt: String) {
        val cleanedPrompt = userPrompt.trim()
        if (cleanedPrompt.isEmpty()) return

        val nyTimeZone = ZoneId.of("America/New_York")
        val formatter = DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a")
        val currentNyTime = ZonedDateTime.now(nyTimeZone)
        val userTimestamp = currentNyTime.format(formatter)

        // Log user prompt immediately
        val userMsg = AiChatMessage(
            sender = "USER",
            content = cleanedPrompt,
            actionsJson = null,
            timestamp = userTimestamp
        )
        // The history is captured before the user message is added. The engine receives this
        // earlier history and the new prompt separately.
        val currentHistory = _uiState.value.aiChatMessages
        viewModelScope.launch {
            // The user message is stored and shown with its database id before the engine is
            // called, so it stays in the chat even if the reply fails.
            val userMsgId = dbHelper.saveAiChatMessage(userMsg)
            val updatedHistoryWithUser = currentHistory + userMsg.copy(id = userMsgId)

            // Set loading state
            _uiState.value = _uiState.value.copy(
                aiChatMessages = updatedHistoryWithUser,
                isAiResponding = true
            )

            // Send to agent engine
            val result = AiAssistantEngine.processUserMessage(
                activePrompt = cleanedPrompt,
                currentHistory = currentHistory,
                dbHelper = dbHelper,
                settings = _uiState.value.aiSettings,
                context = getApplication()
            )

            // On success, the reply is stored with the raw JSON of its actions. Every list the
            // copilot may have changed is then re-read, and the new message is appended to the
            // chat list as it stands at that moment.
            if (result.isSuccess) {
                val response = result.getOrThrow()
                val assistantTimestamp = ZonedDateTime.now(nyTimeZone).format(formatter)
                val assistantMsg = AiChatMessage(
                    sender = "ASSISTANT",
                    content = response.reply,
                    actionsJson = response.rawJson,
                    timestamp = assistantTimestamp
                )
                val assistantMsgId = dbHelper.saveAiChatMessage(assistantMsg)

                // Refresh states. Copilot may reschedule or snooze reminders,
                // so their alarms are scheduled again here.
                val updatedPerigee = perigeeEngine.generateSnapshot()
                val updatedReminders = dbHelper.getAllReminders()
                // Only ACTIVE and SNOOZED reminders are scheduled again. Alarms of reminders left
                // in other states are not cancelled here.
                updatedReminders
                    .filter { it.status == ReminderStatus.ACTIVE || it.status == ReminderStatus.SNOOZED }
                    .forEach { reminder ->
                        LyraAlarmScheduler.scheduleAlarm(getApplication(), reminder)
                    }
                val updatedNotes = dbHelper.getAllFieldNotes()
                val updatedAttention = dbHelper.getAllSpecialAttention()
                val updatedPermits = dbHelper.getAllPermits()
                val updatedSubscriptions = dbHelper.getAllSubscriptions()

                val attachments = dbHelper.getAllAttachments()
                val attachmentsMap = attachments.groupBy { it.entityId }

                _uiState.value = _uiState.value.copy(
                    aiChatMessages = _uiState.value.aiChatMessages + assistantMsg.copy(id = assistantMsgId),
                    isAiResponding = false,
                    perigeeSnapshot = updatedPerigee,
                    reminders = updatedReminders,
                    fieldNotes = updatedNotes,
                    specialAttention = updatedAttention,
                    permits = updatedPermits,
                    subscriptions = updatedSubscriptions,
                    attachmentsMap = attachmentsMap,
                    statusMessage = if (response.executedActions.isNotEmpty()) {
                        "Copilot executed ${response.executedActions.size} actions"
                    } else {
                        "Copilot response received"
                    }
                )

                // Backup Vault on successful change
                VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)

                // Trigger background sync
                syncWithSbx(silent = true)
            } else {
                // A failure is shown as a stored assistant message prefixed "Operational Alert:".
                // A generic message is used when the exception has none. No lists are reloaded,
                // and no backup or sync is run.
                val errorMsg = result.exceptionOrNull()?.message ?: "AI Copilot encountered an error."
                val errorTimestamp = ZonedDateTime.now(nyTimeZone).format(formatter)
                val assistantMsg = AiChatMessage(
                    sender = "ASSISTANT",
                    content = "Operational Alert: $errorMsg",
                    actionsJson = null,
                    timestamp = errorTimestamp
                )
                val assistantMsgId = dbHelper.saveAiChatMessage(assistantMsg)

                _uiState.value = _uiState.value.copy(
                    aiChatMessages = _uiState.value.aiChatMessages + assistantMsg.copy(id = assistantMsgId),
                    isAiResponding = false,
                    statusMessage = "Copilot Error: $errorMsg"
                )
            }
        }
    }

  fun clearAiChatHistory() {
    viewModelScope.launch {
        // Rows are cleared first, then the in-memory list is emptied.
        dbHelper.clearAiChatHistory()
        _uiState.value = _uiState.value.copy(
            aiChatMessages = emptyList(),
            statusMessage = "Copilot conversation history cleared"
        )
    }
  }

  /**
   * Speaks each weather alert and each critical homeland item once, when voice
   * output and sidereal alert narration are both enabled.
   */
  internal fun checkAndAnnounceSiderealAlerts(sidereal: SiderealSnapshot) {
      // Narration needs both voice output and sidereal alert speech switched on. When either is
      // off, nothing is spoken and nothing is marked as announced.
      if (_uiState.value.voiceSettings.isEnabled && _uiState.value.voiceSettings.speakSiderealAlerts) {
          val activeWeatherAlerts = sidereal.weatherReports.flatMap { it.alerts }
          for (alert in activeWeatherAlerts) {
              // Weather alerts are keyed by their text, for example "weather_" plus the alert
              // string. The same alert from two reports is therefore spoken once.
              val key = "weather_$alert"
              if (!announcedAlerts.contains(key)) {
                  // The key is recorded before speaking. The set lives only in this ViewModel, so
                  // a new instance speaks current alerts again.
                  announcedAlerts.add(key)
                  speakText(alert, true)
              }
          }

          // Homeland items count as critical when their topic names a severe event
          val criticalHomeland = (sidereal.homelandSnapshot.domesticMatters +
                  sidereal.homelandSnapshot.internationalMatters).filter {
              // The match ignores case, so a topic such as "Severe storms" counts.
              it.locationOrTopic.contains("SEVERE", ignoreCase = true) ||
                      it.locationOrTopic.contains("WARNING", ignoreCase = true) ||
                      it.locationOrTopic.contains("FLASH CRASH", ignoreCase = true)
          }
          for (item in criticalHomeland) {
              // The key joins topic and summary, so a changed summary under the same topic is
              // spoken again.
              val key = "homeland_${item.locationOrTopic}_${item.summary}"
              if (!announcedAlerts.contains(key)) {
                  announcedAlerts.add(key)
                  speakText("${item.locationOrTopic}: ${item.summary}", true)
              }
          }
      }
  }

  fun checkForAppUpdate() {
    viewModelScope.launch {
        // Uses update, which applies the change to the current value atomically, unlike the plain
        // value copies used elsewhere.
        _uiState.update { it.copy(isCheckingUpdates = true) }
        try {
            val host = _uiState.value.customSbxHost
            // A host with no colon gets the sync client's default port appended. A host that
            // already contains a colon is used as typed.
            val cleanHost = if (host.contains(":")) host else "$host:${SbxSyncClient.DEFAULT_PORT}"
            val info = SbxUpdateManager.checkForUpdates(
                cleanHost,
                useHttps = false,
                currentVersion = LyraVersion.VERSION_NAME
            )
            _uiState.update { it.copy(updateInfo = info, isCheckingUpdates = false) }
        } catch (e: Exception) {
            // On an exception, the dialog still gets an AppUpdateInfo. It reports no update, sets
            // both versions to the running one, and carries the exception message in errorMessage.
            _uiState.update {
                it.copy(
                    updateInfo = AppUpdateInfo(
                        appName = "LYRA",
                        isUpdateAvailable = false,
                        currentVersion = LyraVersion.VERSION_NAME,
                        latestVersion = LyraVersion.VERSION_NAME,
                        isPreview = false,
                        fileUrl = "",
                        fileName = "",
                        buildId = _uiState.value.customSbxHost,
                        isDebug = true,
                        errorMessage = e.message
                    ),
                    isCheckingUpdates = false
                )
            }
        }
    }
  }

  fun dismissUpdateDialog() {
    _uiState.update { it.copy(updateInfo = null) }
  }

  /**
   * The ticker is cancelled and the voice manager destroyed before the base class clears the
   * ViewModel.
   */
  override fun onCleared() {
    foregroundPollingJob?.cancel()
    voiceManager.destroy()
    super.onCleared()
  }

    /**
     * Fills commodityHistoryMap with the daily closes of the metals CommodityTrendChart draws,
     * keyed by the chart's symbols.
     */
    private suspend fun loadCommodityHistoriesInBackground(range: String) {
        // One history fetch runs per configured metal, in list order, and each waits for the
        // previous one. If two entries share a symbol, associate keeps the later fetch.
        val histories = TRACKED_METALS_CONFIG.associate { it.symbol to MarketService.fetchCommodityHistory(it.symbol, range) }
        _uiState.value = _uiState.value.copy(commodityHistoryMap = histories)
    }

    companion object {
        /** Preferences file and key of the SBX hub host setting. */
        const val SBX_PREFS = "lyra_sbx_preferences"
        const val KEY_SBX_HOST = "custom_sbx_host"
    }
}

/**
 * Moves the subscription's next billing date on by one cycle (SubscriptionCalculator's rule), then
 * reloads subscriptions and the Perigee snapshot, saves the backup and syncs silently.
 */
internal suspend fun advanceBillingCycle(item: SubscriptionItem, vm: LyraViewModel) = with(vm) {
    // The next billing date is computed from the stored date and the item's cycle. The copy keeps
    // the id, so the save updates the same subscription.
    val nextDate = SubscriptionCalculator.advanceBillingDate(item.nextBillingDate, item.billingCycle)
    dbHelper.saveSubscription(item.copy(nextBillingDate = nextDate))
    _uiState.value = _uiState.value.copy(
        subscriptions = dbHelper.getAllSubscriptions(),
        perigeeSnapshot = perigeeEngine.generateSnapshot(),
        statusMessage = "Advanced ${item.title} to $nextDate"
    )
    // The backup is awaited, then a silent sync is launched, so the "Advanced …" status message
    // remains on screen.
    VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
    syncWithSbx(true)
}
