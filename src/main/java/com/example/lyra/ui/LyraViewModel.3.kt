package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.ai.AiPreferences
import com.example.lyra.briefing.BriefingComposer
import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.sidereal.SiderealEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class LyraViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = LyraDatabaseHelper(application)
    private val perigeeEngine = PerigeeEngine()
    private val siderealEngine = SiderealEngine()
    private val aiPreferences = AiPreferences(application)
    private val _uiState = MutableStateFlow(LyraUiState())

    /**
     * Reads the stored records, restores a backup when the store is empty, builds
     * the day's briefing, and then refreshes the tactical wire, alerts and backups.
     */
    fun loadInitialData() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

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
            // Runs after a possible restore, so duplicates brought in by the backup are removed as
            // well.
            dbHelper.deduplicateChecklistItems()

            val perigee = perigeeEngine.generateSnapshot()
            val sidereal = siderealEngine.generateSnapshot()
            val archives = dbHelper.getRecentBriefings(20)
            // Read again instead of reusing existingReminders, because the restore above may have
            // added rows.
            val reminders = dbHelper.getAllReminders()
            val fieldNotes = dbHelper.getAllFieldNotes()
            val chatMessages = dbHelper.getRecentAiChatMessages(50)
            val allAttention = dbHelper.getAllSpecialAttention()
            val permits = dbHelper.getAllPermits()
            val subscriptions = dbHelper.getAllSubscriptions()
            val attachmentsMap = dbHelper.getAllAttachments().groupBy { it.entityId }
            val dispatches = dbHelper.getAllOsintDispatches()

            LyraAlarmScheduler.createNotificationChannels(getApplication<Application>())
            // Only ACTIVE and SNOOZED reminders get alarms; the channels are created first so the
            // notifications have a channel to post to.
            reminders
                .filter { it.status == ReminderStatus.ACTIVE || it.status == ReminderStatus.SNOOZED }
                .forEach { LyraAlarmScheduler.scheduleAlarm(getApplication<Application>(), it) }

            val initialBrief: CompiledBriefing
            if (archives.isEmpty()) {
                // With no archive at all, a briefing is always composed and saved, so the archive
                // is never empty after this step. The false flag is passed the same way on both
                // compose paths.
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
                // archives is taken as newest first, so first() is the briefing last saved; a
                // recompile writes a new record rather than replacing it.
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
                    // A reused record keeps its stored timestamp; the analyst comments are parsed
                    // back out of the saved text because the record does not store them on their
                    // own.
                    initialBrief = CompiledBriefing(
                        latest.timestamp,
                        latest.precedence,
                        latest.bluf,
                        latest.fullText,
                        BriefingComposer.extractFinalAnalystComments(latest.fullText)
                    )
                }
            }

            // These three calls are wrapped in Dispatchers.IO, unlike the other database reads in
            // this coroutine; seeding comes first so the history and summary never read an empty
            // table on first run.
            withContext(Dispatchers.IO) {
                dbHelper.seedUpmaHistoryIfEmpty()
            }
            val upmaHist = withContext(Dispatchers.IO) {
                dbHelper.getUpmaHistory()
            }
            val upmaSummary = withContext(Dispatchers.IO) {
                dbHelper.getUpmaAnalyticsSummary()
            }

            val nextRoutineTime = calculateNextRoutineTime()
            // Every loaded value lands in one state copy, so the UI moves from loading to the full
            // set of data in a single update.
            _uiState.value = _uiState.value.copy(
                activeBriefing = initialBrief,
                perigee = perigee,
                sidereal = sidereal,
                osintDispatches = dispatches,
                archivedBriefings = archives,
                reminders = reminders,
                fieldNotes = fieldNotes,
                specialAttentionItems = allAttention,
                permits = permits,
                subscriptions = subscriptions,
                itemAttachments = attachmentsMap,
                aiChatMessages = chatMessages,
                isLoading = false,
                nextRoutineTime = nextRoutineTime,
                authVerificationStatus = "LYRA Systems Operational",
                dailyUpmaHistory = upmaHist,
                upmaSummary = upmaSummary
            )

            // The wire is refreshed only when no dispatches are stored; otherwise the stored ones
            // stay on screen.
            if (dispatches.isEmpty()) {
                refreshTacticalWire(false)
            }
            checkAndAnnounceSiderealAlerts(sidereal)

            // The BLUF is spoken only when voice is on, BLUF speech is enabled and the text is not
            // blank.
            if (_uiState.value.voiceSettings.isEnabled &&
                _uiState.value.voiceSettings.speakBriefingBluf &&
                initialBrief.bluf.isNotBlank()
            ) {
                speakText(initialBrief.bluf, false)
            }

            // The backup is saved after loading and any restore, so it reflects the data the user
            // now sees.
            VaultBackupManager.saveAutoBackup(getApplication<Application>(), dbHelper, aiPreferences)
            refreshMarketPrices()
            syncWithSbx(true)
        }
    }
}
