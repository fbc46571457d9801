package com.example.lyra.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.ai.AiPreferences
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.media.DocumentAttachmentManager
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.perigee.PerigeeEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LyraViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = LyraDatabaseHelper(application)
    private val perigeeEngine = PerigeeEngine(dbHelper)
    private val aiPreferences = AiPreferences.getInstance(application)

    private val _uiState = MutableStateFlow(LyraUiState())

        /**
     * Deletes a subscription from the records.
     */
    fun deleteSubscription(id: Long) {
        viewModelScope.launch {
            dbHelper.deleteSubscription(id)
            val updatedSubscriptions = dbHelper.getAllSubscriptions()
            // Attachments are keyed only by entityId, so records of different entity types that
            // share an id end up in the same list.
            val updatedAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
            val updatedPerigee = perigeeEngine.generateSnapshot()
            
            // All three lists are read again after the delete and published in a single copy, so
            // the UI never shows a subscription list and a snapshot from different moments.
            _uiState.value = _uiState.value.copy(
                perigeeSnapshot = updatedPerigee,
                subscriptions = updatedSubscriptions,
                attachments = updatedAttachments,
                message = "Subscription removed"
            )
            // The backup and sync run after the state update, so the UI reflects the change before
            // that slower work starts.
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
            syncWithSbx(true)
        }
    }

    /**
     * Advances the subscription's billing cycle.
     */
    fun advanceSubscriptionBillingCycle(item: SubscriptionItem) {
        viewModelScope.launch {
            // The work is passed to a helper that receives this view model, so any state update or
            // backup happens there, not in this method.
            advanceBillingCycle(item, this@LyraViewModel)
        }
    }

    /**
     * Attach a document file to an entity and record it in the database.
     */
    fun addDocumentAttachment(entityType: String, entityId: Long, uri: Uri, label: String? = null) {
        viewModelScope.launch {
            try {
                val attachment = DocumentAttachmentManager.saveAttachmentFromUri(
                    getApplication(), uri, entityType, entityId, label
                )
                // A null result means the import failed without throwing; an exception is caught
                // separately and its message is shown instead.
                if (attachment != null) {
                    dbHelper.saveAttachment(attachment)
                    val updatedAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
                    _uiState.value = _uiState.value.copy(
                        attachments = updatedAttachments,
                        message = "Attached document: ${attachment.fileName}"
                    )
                    VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
                    syncWithSbx(true)
                } else {
                    _uiState.value = _uiState.value.copy(message = "Failed to import attachment")
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(message = "Error attaching file: ${e.message}")
            }
        }
    }

    /**
     * Remove a document attachment from the database and file system.
     */
    fun deleteDocumentAttachment(attachmentId: Long) {
        viewModelScope.launch {
            val attachment = dbHelper.getAttachment(attachmentId)
            // An unknown id does nothing: no message, no backup and no sync.
            if (attachment != null) {
                // The file is removed before the row, so if the file delete fails the row is still
                // there and the attachment stays listed.
                DocumentAttachmentManager.deleteAttachmentFile(attachment.filePath)
                dbHelper.deleteAttachment(attachmentId)
                val updatedAttachments = dbHelper.getAllAttachments().groupBy { it.entityId }
                _uiState.value = _uiState.value.copy(
                    attachments = updatedAttachments,
                    message = "Attachment deleted"
                )
                VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
                syncWithSbx(true)
            }
        }
    }

    /**
     * Saves a person/contact and a significant date.
     */
    fun savePerson(person: Person, date: SignificantDate) {
        viewModelScope.launch {
            savePersonRecord(person, this@LyraViewModel, date)
        }
    }

    /**
     * Deletes a person/contact from records.
     */
    fun deletePerson(personId: Long) {
        viewModelScope.launch {
            dbHelper.deletePerson(personId)
            // Deleting a person or an event refreshes through refreshPerigeeAndBriefing, while
            // subscription and attachment changes rebuild their own lists here.
            refreshPerigeeAndBriefing("Record deleted")
            syncWithSbx(true)
        }
    }

    /**
     * Saves a multi-day event.
     */
    fun saveEvent(event: MultiDayEvent) {
        viewModelScope.launch {
            saveEventRecord(event, this@LyraViewModel)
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

}
