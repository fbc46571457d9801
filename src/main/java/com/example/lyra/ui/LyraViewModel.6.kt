/*
 * Android view model that owns one database helper, passes it to the PerigeeEngine it builds, and
 * holds AI preferences and a UI state flow. Each save method hands its record and this view model
 * to a helper that runs in a coroutine, so the method returns before the save ends.
 */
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
    /**
     * Built on the same dbHelper instance, so both share one helper.
     */
    private val perigeeEngine = PerigeeEngine(dbHelper)
    private val aiPreferences = AiPreferences.getInstance(application)

    /**
     * Starts from a default LyraUiState.
     */
    private val _uiState = MutableStateFlow(LyraUiState())

    /**
     * Saves a person/contact and a significant date.
     */
    fun savePerson(person: Person, date: SignificantDate) {
        // Runs in viewModelScope, so an unfinished save is cancelled when the view model is
        // cleared.
        viewModelScope.launch {
            savePersonRecord(person, this@LyraViewModel, date)
        }
    }

    /**
     * Saves a multi-day event.
     */
    fun saveEvent(event: MultiDayEvent) {
        viewModelScope.launch {
            // Same pattern as savePerson: the caller doesn't wait for the event to be saved.
            saveEventRecord(event, this@LyraViewModel)
        }
    }
}
