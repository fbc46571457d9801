package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.ai.AiAssistantEngine
import com.example.lyra.ai.AiPreferences
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.perigee.PerigeeEngine
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file is an excerpt of the LyraViewModel class. It covers deleting and pinning
// field notes, and sending a prompt to the AI assistant and recording its reply.
// Members used here but declared in other parts of the class:
//   fun syncWithSbx(silent: Boolean)
class LyraViewModel(application: Application) : AndroidViewModel(application) {

    private val dbHelper = LyraDatabaseHelper(application)
    private val perigeeEngine = PerigeeEngine(dbHelper)
    private val aiPreferences = AiPreferences(application)

    private val _uiState = MutableStateFlow(refreshState())

    fun deleteFieldNote(id: Long) {
        viewModelScope.launch {
            dbHelper.deleteFieldNote(id)
            val updatedNotes = dbHelper.getAllFieldNotes()
            _uiState.value = _uiState.value.copy(
                fieldNotes = updatedNotes,
                actionFeedback = "Field note deleted"
            )
            // The backup and the silent sync run after the UI update, so the list changes right
            // away and doesn't wait for them.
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

    fun sendAiAssistantMessage(userPrompt: String) {
        // Prompts that are blank or only whitespace are dropped before anything is saved or shown.
        val cleanedPrompt = userPrompt.trim()
        if (cleanedPrompt.isEmpty()) return

        // Every timestamp uses New York time, whatever the device's zone is. For example, 3:05 PM
        // on Jan 7, 2025 is shown as "Jan 7, 2025 · 3:05 PM".
        val nyTimeZone = ZoneId.of("America/New_York")
        val formatter = DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a")
        val currentNyTime = ZonedDateTime.now(nyTimeZone)
        val userTimestamp = currentNyTime.format(formatter)

        // Log user prompt immediately
        val userMsg = AiChatMessage(
            role = "USER",
            content = cleanedPrompt,
            rawJson = null,
            timestamp = userTimestamp
        )
        // Read before launching, so the history matches the moment the prompt was sent and doesn't
        // depend on when the coroutine starts running.
        val currentHistory = _uiState.value.aiChatMessages
        viewModelScope.launch {
            val userMsgId = dbHelper.saveAiChatMessage(userMsg)
            // The engine below gets currentHistory, which holds only the messages from before this
            // prompt; the prompt itself goes in separately as activePrompt, so it isn't sent
            // twice.
            val updatedHistoryWithUser = currentHistory + userMsg.copy(id = userMsgId)

            // Set loading state
            _uiState.value = _uiState.value.copy(
                aiChatMessages = updatedHistoryWithUser,
                isAiLoading = true
            )

            // Send to agent engine
            val result = AiAssistantEngine.processUserMessage(
                activePrompt = cleanedPrompt,
                currentHistory = currentHistory,
                dbHelper = dbHelper,
                settings = _uiState.value.aiSettings,
                context = getApplication()
            )

            if (result.isSuccess) {
                val response = result.getOrThrow()
                val assistantTimestamp = ZonedDateTime.now(nyTimeZone).format(formatter)
                val assistantMsg = AiChatMessage(
                    role = "ASSISTANT",
                    content = response.reply,
                    rawJson = response.rawJson,
                    timestamp = assistantTimestamp
                )
                val assistantMsgId = dbHelper.saveAiChatMessage(assistantMsg)

                // Refresh states. Copilot may reschedule or snooze reminders,
                // so their alarms are scheduled again here.
                val updatedPerigee = perigeeEngine.generateSnapshot()
                val updatedReminders = dbHelper.getAllReminders()
                // Only ACTIVE and SNOOZED reminders have their alarms scheduled again, because the
                // engine may have moved or snoozed them. Reminders in any other status are left
                // alone.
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
                // Groups attachments by entityId, so each entity maps to its own attachments. An
                // entity with no attachments doesn't appear as a key.
                val attachmentsMap = attachments.groupBy { it.entityId }

                // Reads _uiState.value again instead of reusing updatedHistoryWithUser, so state
                // changes made while the engine was running are kept and the reply is added to the
                // newest message list.
                _uiState.value = _uiState.value.copy(
                    aiChatMessages = _uiState.value.aiChatMessages + assistantMsg.copy(id = assistantMsgId),
                    isAiLoading = false,
                    perigeeSnapshot = updatedPerigee,
                    reminders = updatedReminders,
                    fieldNotes = updatedNotes,
                    specialAttention = updatedAttention,
                    permits = updatedPermits,
                    subscriptions = updatedSubscriptions,
                    attachments = attachmentsMap,
                    actionFeedback = if (response.executedActions.isNotEmpty()) {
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
                // A failure whose exception is missing or has no message falls back to this fixed
                // text. The error is saved to the chat as an ASSISTANT message so it appears in
                // the history.
                val errorMsg = result.exceptionOrNull()?.message ?: "AI Copilot encountered an error."
                val errorTimestamp = ZonedDateTime.now(nyTimeZone).format(formatter)
                val assistantMsg = AiChatMessage(
                    role = "ASSISTANT",
                    content = "Operational Alert: $errorMsg",
                    rawJson = null,
                    timestamp = errorTimestamp
                )
                val assistantMsgId = dbHelper.saveAiChatMessage(assistantMsg)

                // The failure path refreshes only the chat and the loading flag, and it skips the
                // backup and sync, because no result was applied to the data.
                _uiState.value = _uiState.value.copy(
                    aiChatMessages = _uiState.value.aiChatMessages + assistantMsg.copy(id = assistantMsgId),
                    isAiLoading = false,
                    actionFeedback = "Copilot Error: $errorMsg"
                )
            }
        }
    }

}
