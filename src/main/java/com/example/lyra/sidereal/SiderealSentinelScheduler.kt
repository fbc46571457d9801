/*
 * Arms or removes one exact wakeup alarm that, after the background interval, broadcasts
 * ACTION_SIDEREAL_SENTINEL_CHECK to LyraAlarmReceiver. Both methods build the same intent with the
 * same request code, so cancelSentinel resolves the PendingIntent that scheduleSentinel created.
 * The alarm fires once and does not repeat, so scheduleSentinel must be called again after each
 * firing to keep checks running.
 */
package com.example.lyra.sidereal

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.lyra.notifications.LyraAlarmReceiver

object SiderealSentinelScheduler {
    private const val TAG = "SiderealSentinel"
    const val ACTION_SIDEREAL_SENTINEL_CHECK = "com.example.lyra.ACTION_SIDEREAL_SENTINEL_CHECK"
    /**
     * Shared by both methods: a PendingIntent is matched on request code together with the
     * intent's action and component, so changing any of these in only one method would leave
     * cancel unable to find the alarm.
     */
    private const val SENTINEL_REQUEST_CODE = 9991

    /**
     * Schedules the next exact background sentinel alarm, or cancels it when the interval is disabled.
     */
    fun scheduleSentinel(context: Context, settings: SiderealSentinelSettings) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        // Zero or negative means disabled: for example, 0 minutes clears any pending alarm instead
        // of scheduling one that fires at once.
        if (settings.backgroundIntervalMinutes <= 0L) {
            cancelSentinel(context)
            Log.d(TAG, "Background sentinel is disabled; cancelled any active alarm.")
            return
        }

        // Example: 15 minutes gives 15 * 60 * 1000 = 900000 ms from now.
        val intervalMillis = settings.backgroundIntervalMinutes * 60 * 1000L
        val triggerAt = System.currentTimeMillis() + intervalMillis

        val intent = Intent(context, LyraAlarmReceiver::class.java).apply {
            action = ACTION_SIDEREAL_SENTINEL_CHECK
        }
        
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this code, so a reschedule
        // replaces the earlier alarm rather than adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            SENTINEL_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A failure is logged and swallowed, leaving no alarm set, so checks stop until the next
        // successful schedule.
        try {
            // Allowed to fire while the device is idle
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent
            )
            Log.d(TAG, "Scheduled next background sentinel check in ${settings.backgroundIntervalMinutes}m at $triggerAt")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule background sentinel", e)
        }
    }

    /**
     * Cancels the pending background sentinel alarm, if one exists.
     */
    fun cancelSentinel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        val intent = Intent(context, LyraAlarmReceiver::class.java).apply {
            action = ACTION_SIDEREAL_SENTINEL_CHECK
        }
        
        // FLAG_NO_CREATE returns null instead of creating an intent when none is pending, so
        // cancelling with nothing scheduled does nothing.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            SENTINEL_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )

        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
            pendingIntent.cancel()
            Log.d(TAG, "Background sentinel check cancelled.")
        }
    }
}
