/*
 * Holds the sentinel's check intervals, with foreground in seconds and background in minutes,
 * along with which alert kinds notify, and turns the intervals into short labels.
 * SiderealSentinelScheduler reads backgroundIntervalMinutes, where 0 turns the alarm off.
 */
package com.example.lyra.sidereal

data class SiderealSentinelSettings(
    val foregroundIntervalSeconds: Long = 60L,
    val backgroundIntervalMinutes: Long = 60L,
    val notifyOnFlashDispatches: Boolean = true,
    val notifyOnSevereWeather: Boolean = true,
    val notifyOnMarketFlashCrash: Boolean = true,
    val autoVoiceAnnounceInForeground: Boolean = true
) {
    /**
     * Preset values get fixed text, and any other value falls back to raw seconds: 45 gives "45s",
     * and 180 gives "180s", not "3m".
     */
    val foregroundLabel: String
        get() = when (foregroundIntervalSeconds) {
            0L -> "OFF"
            30L -> "30s"
            60L -> "60s"
            120L -> "2m"
            300L -> "5m"
            else -> "${foregroundIntervalSeconds}s"
        }

    /**
     * Same fallback for other values: 90 gives "90m", and 480 gives "480m".
     */
    val backgroundLabel: String
        get() = when (backgroundIntervalMinutes) {
            0L -> "OFF"
            15L -> "15m"
            30L -> "30m"
            60L -> "60m"
            120L -> "2h"
            240L -> "4h"
            else -> "${backgroundIntervalMinutes}m"
        }
}
