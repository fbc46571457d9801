/*
 * Persists VoiceSettings in a private SharedPreferences file, with one key per field. loadSettings
 * rebuilds a settings object from the stored values and uses a default for each missing key.
 * saveSettings writes every field in a single editor batch. The persona is stored by its enum
 * name.
 */
package com.example.lyra.voice

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferences backing store for the spoken voice settings.
 */
class VoicePreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The fallbacks here repeat the VoiceSettings defaults, so with empty storage the result
     * equals VoiceSettings().
     */
    fun loadSettings(): VoiceSettings {
        return VoiceSettings(
            isEnabled = prefs.getBoolean(KEY_ENABLED, false),
            persona = (prefs.getString(KEY_PERSONA, VoicePersona.PORTAL_ANNOUNCER.name)
                ?: VoicePersona.PORTAL_ANNOUNCER.name).let { name ->
                try {
                    // A stored name that matches no constant makes valueOf throw. The catch turns
                    // this into PORTAL_ANNOUNCER instead of failing the whole load.
                    VoicePersona.valueOf(name)
                } catch (_: Exception) {
                    VoicePersona.PORTAL_ANNOUNCER
                }
            },
            speechPitch = prefs.getFloat(KEY_PITCH, 0.85f),
            speechRate = prefs.getFloat(KEY_RATE, 0.95f),
            playIntroChime = prefs.getBoolean(KEY_CHIME, true),
            speakBriefingBluf = prefs.getBoolean(KEY_SPEAK_BLUF, false),
            speakSiderealAlerts = prefs.getBoolean(KEY_SPEAK_SIDEREAL, true),
            speakReminders = prefs.getBoolean(KEY_SPEAK_REMINDERS, true),
            customSiderealAlertPrefix = prefs.getString(KEY_CUSTOM_PREFIX, "Attention. Time-sensitive Sidereal alert:")
                ?: "Attention. Time-sensitive Sidereal alert:"
        )
    }

    fun saveSettings(settings: VoiceSettings) {
        // apply commits asynchronously and reports no error, but later reads see the new values.
        // The prefix is trimmed first. A blank prefix is stored as "", and it then loads as ""
        // rather than the default.
        prefs.edit()
            .putBoolean(KEY_ENABLED, settings.isEnabled)
            .putString(KEY_PERSONA, settings.persona.name)
            .putFloat(KEY_PITCH, settings.speechPitch)
            .putFloat(KEY_RATE, settings.speechRate)
            .putBoolean(KEY_CHIME, settings.playIntroChime)
            .putBoolean(KEY_SPEAK_BLUF, settings.speakBriefingBluf)
            .putBoolean(KEY_SPEAK_SIDEREAL, settings.speakSiderealAlerts)
            .putBoolean(KEY_SPEAK_REMINDERS, settings.speakReminders)
            .putString(KEY_CUSTOM_PREFIX, settings.customSiderealAlertPrefix.trim())
            .apply()
    }

    /**
     * Changing any of these key strings leaves earlier saved values unread, so those fields fall
     * back to their defaults.
     */
    companion object {
        private const val PREFS_NAME = "lyra_voice_preferences"
        private const val KEY_ENABLED = "voice_enabled"
        private const val KEY_PERSONA = "voice_persona"
        private const val KEY_PITCH = "voice_pitch"
        private const val KEY_RATE = "voice_rate"
        private const val KEY_CHIME = "voice_chime"
        private const val KEY_SPEAK_BLUF = "voice_speak_bluf"
        private const val KEY_SPEAK_SIDEREAL = "voice_speak_sidereal"
        private const val KEY_SPEAK_REMINDERS = "voice_speak_reminders"
        private const val KEY_CUSTOM_PREFIX = "voice_custom_prefix"
    }
}
