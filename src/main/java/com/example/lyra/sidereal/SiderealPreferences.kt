/*
 * Persists the Sentinel alarm policy in a private SharedPreferences file, mapping each
 * SiderealSentinelSettings field to its own key. Loading fills any key that was never saved with
 * its default. A fresh install therefore yields 60 for both intervals and turns on every
 * notification and voice flag. Saving writes all six values in one editor batch.
 */
package com.example.lyra.sidereal

import android.content.Context
import android.content.SharedPreferences

/**
 * Local configuration-storage container for Sidereal Sentinel alarm policies.
 */
class SiderealPreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadSettings(): SiderealSentinelSettings {
        return SiderealSentinelSettings(
            foregroundIntervalSeconds = prefs.getLong(KEY_FG_INTERVAL, 60L),
            backgroundIntervalMinutes = prefs.getLong(KEY_BG_INTERVAL, 60L),
            notifyOnFlashDispatches = prefs.getBoolean(KEY_NOTIFY_FLASH, true),
            notifyOnSevereWeather = prefs.getBoolean(KEY_NOTIFY_WEATHER, true),
            notifyOnMarketFlashCrash = prefs.getBoolean(KEY_NOTIFY_MARKET, true),
            autoVoiceAnnounceInForeground = prefs.getBoolean(KEY_VOICE_FG, true)
        )
    }

    fun saveSettings(settings: SiderealSentinelSettings) {
        // apply updates the in-memory copy at once and writes to disk asynchronously, so a
        // loadSettings call made right after sees the new values.
        prefs.edit()
            .putLong(KEY_FG_INTERVAL, settings.foregroundIntervalSeconds)
            .putLong(KEY_BG_INTERVAL, settings.backgroundIntervalMinutes)
            .putBoolean(KEY_NOTIFY_FLASH, settings.notifyOnFlashDispatches)
            .putBoolean(KEY_NOTIFY_WEATHER, settings.notifyOnSevereWeather)
            .putBoolean(KEY_NOTIFY_MARKET, settings.notifyOnMarketFlashCrash)
            .putBoolean(KEY_VOICE_FG, settings.autoVoiceAnnounceInForeground)
            .apply()
    }

    /**
     * Renaming any of these keys would leave values already stored unread, and loadSettings would
     * return defaults for them.
     */
    companion object {
        private const val PREFS_NAME = "lyra_sidereal_preferences"
        private const val KEY_FG_INTERVAL = "sentinel_fg_interval_sec"
        private const val KEY_BG_INTERVAL = "sentinel_bg_interval_min"
        private const val KEY_NOTIFY_FLASH = "sentinel_notify_flash"
        private const val KEY_NOTIFY_WEATHER = "sentinel_notify_weather"
        private const val KEY_NOTIFY_MARKET = "sentinel_notify_market"
        private const val KEY_VOICE_FG = "sentinel_voice_fg"
    }
}
