package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.data.backup.VaultBackupManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.sidereal.SiderealEngine
import com.example.lyra.sidereal.SiderealPreferences
import com.example.lyra.sidereal.SiderealSentinelScheduler
import com.example.lyra.sidereal.SiderealSentinelSettings
import com.example.lyra.sync.SbxSyncManager
import com.example.lyra.ui.sidereal.SiderealSubmenu
import com.example.lyra.voice.LyraVoiceManager
import com.example.lyra.voice.VoicePersona
import com.example.lyra.voice.VoicePreferences
import com.example.lyra.voice.VoiceSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for Lyra.
 * Handles database operations and syncs with the SBX backend via SbxSyncManager.
 */
class LyraViewModel(application: Application) : AndroidViewModel(application) {
    private var foregroundPollingJob: kotlinx.coroutines.Job? = null

    private val dbHelper = LyraDatabaseHelper(application)
    internal val perigeeEngine = PerigeeEngine(dbHelper)
    internal val siderealEngine = SiderealEngine(dbHelper)
    private val syncManager = SbxSyncManager(dbHelper, application)
    internal val aiPreferences = com.example.lyra.ai.AiPreferences(application)
    private val voicePreferences = VoicePreferences(application)
    private val siderealPreferences = SiderealPreferences(application)
    val voiceManager = LyraVoiceManager(application, voicePreferences, viewModelScope)

    // Tracks which sentinel alerts have been announced via voice to prevent repeat prompts
    private val announcedAlerts = mutableSetOf<String>()

    /**
     * The initial state is built from stored preferences, so the UI shows saved settings before
     * loadInitialData finishes. isLoading starts as true.
     */
    private val _uiState = MutableStateFlow(LyraUiState(
        isLoading = true,
        aiSettings = aiPreferences.loadSettings(),
        voiceSettings = voicePreferences.loadSettings(),
        sentinelSettings = siderealPreferences.loadSettings()
    ))
    val uiState: StateFlow<LyraUiState> = _uiState.asStateFlow()

    init {
        // Observe global voiceSettings and isSpeaking states
        viewModelScope.launch {
            // These collectors keep voiceSettings and isSpeaking in the UI state in step with the
            // voice manager for as long as the ViewModel lives.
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

        loadInitialData()
    }

    fun updateAiSettings(settings: com.example.lyra.ai.AiSettings) {
        // Settings are persisted before the state update and before the backup. This way the
        // backup and flash report see the new values.
        aiPreferences.saveSettings(settings)
        _uiState.value = _uiState.value.copy(aiSettings = settings)
        viewModelScope.launch {
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
        }
        generateFlashReport()
    }

    /**
     * Voice settings reach _uiState only through the voiceSettings collector started in init, not
     * directly here.
     */
    fun updateVoiceSettings(settings: VoiceSettings) {
        voiceManager.updateSettings(settings)
        viewModelScope.launch {
            VaultBackupManager.saveAutoBackup(getApplication(), dbHelper, aiPreferences)
        }
    }

    fun updateSentinelSettings(settings: SiderealSentinelSettings) {
        siderealPreferences.saveSettings(settings)
        // The state must hold the new settings before startForegroundPolling below, because that
        // method reads its interval from _uiState rather than from this parameter.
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
     * Cancels any earlier ticker first, so calling this again (from init or after a settings
     * change) never leaves two polling loops running. It reads sentinelSettings from the current
     * UI state, so that state must be updated before this is called.
     */
    fun startForegroundPolling() {
        foregroundPollingJob?.cancel()
        
        val settings = _uiState.value.sentinelSettings
        val intervalSec = settings.foregroundIntervalSeconds
        // Zero or a negative interval turns foreground polling off. The previous job has already
        // been cancelled at this point, so disabling stops polling.
        if (intervalSec <= 0L) {
            return // Polling disabled
        }

        // Runs on the IO dispatcher inside viewModelScope, so the loop is cancelled together with
        // the ViewModel.
        foregroundPollingJob = viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            com.example.lyra.sidereal.runForegroundPolling(settings, this@LyraViewModel)
        }
    }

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
        _uiState.value = _uiState.value.copy(activeTab = tab)
    }

    fun selectSiderealSubmenu(submenu: SiderealSubmenu) {
        _uiState.value = _uiState.value.copy(activeSiderealSubmenu = submenu)
    }

    fun navigateToSiderealSubmenu(submenu: SiderealSubmenu) {
        _uiState.value = _uiState.value.copy(
            activeTab = AppTab.SIDEREAL,
            activeSiderealSubmenu = submenu
        )
    }

    fun setCustomSbxHost(host: String) {
        // Surrounding whitespace is trimmed before the host is stored and a sync is started with
        // it.
        _uiState.value = _uiState.value.copy(host = host.trim())
        syncWithSbx(false)
    }
}
