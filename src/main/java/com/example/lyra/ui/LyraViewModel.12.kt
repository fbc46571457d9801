package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.core.vega.update.AppUpdateInfo
import com.example.lyra.core.vega.update.SbxUpdateManager
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.sidereal.SiderealSnapshot
import com.example.lyra.voice.LyraVoiceManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LyraViewModel(application: Application) : AndroidViewModel(application) {
  private lateinit var _uiState: MutableStateFlow<LyraUiState>
  private lateinit var dbHelper: LyraDatabaseHelper
  private lateinit var voiceManager: LyraVoiceManager

  private lateinit var announcedAlerts: MutableSet<String>

  private var foregroundPollingJob: Job? = null

  fun clearAiChatHistory() {
    viewModelScope.launch {
        dbHelper.clearAiChatHistory()
        _uiState.value = _uiState.value.copy(
            copilotMessages = emptyList(),
            statusMessage = "Copilot conversation history cleared"
        )
    }
  }

  /**
   * Speaks each weather alert and each critical homeland item once, when voice
   * output and sidereal alert narration are both enabled.
   */
  internal fun checkAndAnnounceSiderealAlerts(sidereal: SiderealSnapshot) {
      if (_uiState.value.voiceSettings.isEnabled && _uiState.value.voiceSettings.speakSiderealAlerts) {
          val activeWeatherAlerts = sidereal.weatherReports.flatMap { it.alerts }
          for (alert in activeWeatherAlerts) {
              val key = "weather_$alert"
              if (!announcedAlerts.contains(key)) {
                  announcedAlerts.add(key)
                  speakText(alert, true)
              }
          }

          // Homeland items count as critical when their topic names a severe event
          val criticalHomeland = (sidereal.homelandSnapshot.domesticMatters +
                  sidereal.homelandSnapshot.internationalMatters).filter {
              it.locationOrTopic.contains("SEVERE", ignoreCase = true) ||
                      it.locationOrTopic.contains("WARNING", ignoreCase = true) ||
                      it.locationOrTopic.contains("FLASH CRASH", ignoreCase = true)
          }
          for (item in criticalHomeland) {
              val key = "homeland_${item.locationOrTopic}_${item.summary}"
              if (!announcedAlerts.contains(key)) {
                  announcedAlerts.add(key)
                  speakText("${item.locationOrTopic}: ${item.summary}", true)
              }
          }
          return
      }
  }

  fun checkForAppUpdate() {
    viewModelScope.launch {
        _uiState.update { it.copy(isUpdateChecking = true) }
        try {
            val host = _uiState.value.customSbxHost
            val cleanHost = if (host.contains(":")) host else "$host:8443"
            val info = SbxUpdateManager.checkForUpdates(
                cleanHost,
                useHttps = false,
                currentVersion = "1.5.42"
            )
            _uiState.update { it.copy(updateInfo = info, isUpdateChecking = false) }
        } catch (e: Exception) {
            _uiState.update {
                it.copy(
                    updateInfo = AppUpdateInfo(
                        appName = "LYRA",
                        isUpdateAvailable = false,
                        currentVersion = "1.5.42",
                        latestVersion = "1.5.42",
                        isPreview = false,
                        fileUrl = "",
                        fileName = "",
                        buildId = _uiState.value.customSbxHost,
                        isDebug = true,
                        errorMessage = e.message
                    ),
                    isUpdateChecking = false
                )
            }
        }
    }
  }

  fun dismissUpdateDialog() {
    _uiState.update { it.copy(updateInfo = null) }
  }

  override fun onCleared() {
    foregroundPollingJob?.cancel()
    voiceManager.destroy()
    super.onCleared()
  }
}
