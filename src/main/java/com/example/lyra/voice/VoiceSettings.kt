/*
 * Immutable snapshot of the voice options. Its defaults match the fallbacks in
 * VoicePreferences.loadSettings, so VoiceSettings() equals a load from empty storage.
 */
package com.example.lyra.voice

data class VoiceSettings(
    val isEnabled: Boolean = false,
    val persona: VoicePersona = VoicePersona.PORTAL_ANNOUNCER,
    val speechPitch: Float = 0.85f,
    val speechRate: Float = 0.95f,
    val playIntroChime: Boolean = true,
    val speakBriefingBluf: Boolean = false,
    val speakSiderealAlerts: Boolean = true,
    val speakReminders: Boolean = true,
    val customSiderealAlertPrefix: String = "Attention. Time-sensitive Sidereal alert:"
)
