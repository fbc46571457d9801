/*
 * Handles reminder alarms and a periodic background sentinel check, both delivered to one
 * broadcast receiver. A fire broadcast posts a notification whose dismiss and snooze buttons send
 * broadcasts back into this same receiver. Dismiss cancels that notification and acknowledges the
 * reminder in the database. Snooze moves the reminder ten minutes ahead and reschedules it through
 * LyraAlarmScheduler. The sentinel check runs fetches on an IO coroutine and posts alerts that are
 * deduplicated through a SharedPreferences file, then reschedules itself and finishes the async
 * broadcast result.
 */
package com.example.lyra.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.example.lyra.MainActivity
import com.example.lyra.R
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.sidereal.MarketService
import com.example.lyra.sidereal.OsintCollector
import com.example.lyra.sidereal.SiderealPreferences
import com.example.lyra.sidereal.SiderealSentinelScheduler
import com.example.lyra.sidereal.SiderealTriage
import com.example.lyra.sidereal.UpmaRateService
import com.example.lyra.sidereal.WeatherService

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no fields, so each broadcast builds its own database helper and preferences; the dedup
 * preferences file is the only state that lasts from one call to the next.
 */
class LyraAlarmReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "LyraAlarmReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        // A missing id defaults to 0, which still posts and cancels notification id 0 but skips
        // every database step in dismiss and snooze.
        val reminderId = intent.getLongExtra(LyraAlarmScheduler.EXTRA_REMINDER_ID, 0L)
        val title = intent.getStringExtra(LyraAlarmScheduler.EXTRA_REMINDER_TITLE) ?: "Operational Alert"
        val desc = intent.getStringExtra(LyraAlarmScheduler.EXTRA_REMINDER_DESC) ?: ""
        // Defaults to true, so a broadcast without this extra goes to the alarm channel with a
        // full-screen intent.
        val isAlarm = intent.getBooleanExtra(LyraAlarmScheduler.EXTRA_IS_ALARM, true)

        Log.d(TAG, "onReceive action=$action, reminderId=$reminderId, title='$title', isAlarm=$isAlarm")

        // Any other action is ignored with no log beyond the line above.
        when (action) {
            LyraAlarmScheduler.ACTION_FIRE_ALARM -> {
                handleFireAlarm(context, reminderId, title, desc, isAlarm)
            }
            LyraAlarmScheduler.ACTION_DISMISS_ALARM -> {
                handleDismissAlarm(context, reminderId)
            }
            LyraAlarmScheduler.ACTION_SNOOZE_ALARM -> {
                handleSnoozeAlarm(context, reminderId)
            }
            SiderealSentinelScheduler.ACTION_SIDEREAL_SENTINEL_CHECK -> {
                handleSiderealSentinelCheck(context)
            }
        }
    }

    private fun handleFireAlarm(context: Context, reminderId: Long, title: String, desc: String, isAlarm: Boolean) {
        // Ensure notification channels are initialized
        LyraAlarmScheduler.createNotificationChannels(context)

        // FLAG_UPDATE_CURRENT makes a pending intent with the same request code take this intent's
        // extras, and FLAG_IMMUTABLE stops receivers from changing it.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Full-screen / Open Lyra intent
        val openIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("navigate_to", "reminders")
            putExtra("reminder_id", reminderId)
        }
        // Request codes reminderId*10 plus 1, 2 or 3 keep the open, dismiss and snooze intents of
        // one reminder apart; for example reminder 7 uses 71, 72 and 73.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            (reminderId * 10 + 1).toInt(),
            openIntent,
            flags
        )

        // Dismiss intent
        val dismissIntent = Intent(context, LyraAlarmReceiver::class.java).apply {
            action = LyraAlarmScheduler.ACTION_DISMISS_ALARM
            putExtra(LyraAlarmScheduler.EXTRA_REMINDER_ID, reminderId)
        }
        // Tapping DISMISS delivers ACTION_DISMISS_ALARM back to onReceive, which routes it to
        // handleDismissAlarm with the same id.
        val dismissPendingIntent = PendingIntent.getBroadcast(
            context,
            (reminderId * 10 + 2).toInt(),
            dismissIntent,
            flags
        )

        // Snooze intent (triggers 10 minute snooze)
        val snoozeIntent = Intent(context, LyraAlarmReceiver::class.java).apply {
            action = LyraAlarmScheduler.ACTION_SNOOZE_ALARM
            putExtra(LyraAlarmScheduler.EXTRA_REMINDER_ID, reminderId)
        }
        val snoozePendingIntent = PendingIntent.getBroadcast(
            context,
            (reminderId * 10 + 3).toInt(),
            snoozeIntent,
            flags
        )

        // The channel has to match one created by createNotificationChannels above, or the
        // notification will not show on API 26 and later.
        val channelId = if (isAlarm) LyraAlarmScheduler.CHANNEL_ID_ALARMS else LyraAlarmScheduler.CHANNEL_ID_REMINDERS

        // Default sound for the notification type, falling back to the notification sound
        val alarmSoundType = if (isAlarm) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION
        // getDefaultUri can return null when no default tone is set, so the notification tone is
        // used as a fallback.
        val alarmSoundUri = RingtoneManager.getDefaultUri(alarmSoundType) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // The vibration pattern alternates off and on in milliseconds: wait 0, buzz 500, pause
        // 200, buzz 500, pause 200, buzz 800.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (isAlarm) "🚨 ALARM: $title" else "⏰ REMINDER: $title")
            .setContentText(if (desc.isNotBlank()) desc else "Dynamic trigger activated.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(if (desc.isNotBlank()) desc else "Dynamic trigger activated."))
            .setPriority(if (isAlarm) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (isAlarm) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setSound(alarmSoundUri)
            .setVibrate(longArrayOf(0, 500, 200, 500, 200, 800))
            .setContentIntent(openPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "DISMISS", dismissPendingIntent)
            .addAction(android.R.drawable.ic_popup_sync, "SNOOZE 10M", snoozePendingIntent)

        // Full-screen intent for alarms
        if (isAlarm) {
            // Reuses the same pending intent as the content tap, so the full-screen launch and a
            // tap both open MainActivity at the reminders screen.
            builder.setFullScreenIntent(openPendingIntent, true)
        }

        // Post notification
        try {
            // The notification id is reminderId.toInt(), the same value that dismiss and snooze
            // pass to cancel, so those handlers remove this notification.
            NotificationManagerCompat.from(context).notify(
                reminderId.toInt(),
                builder.build()
            )
            Log.d(TAG, "Notification posted for reminder ID $reminderId")
        } catch (e: SecurityException) {
            // Posting without the notification permission is logged and dropped, and the alarm is
            // not retried.
            Log.w(TAG, "Missing POST_NOTIFICATIONS permission: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to post notification for reminder ID $reminderId", e)
        }
    }

    /**
     * Cancels the notification first, so the button works even when the id is 0 or the database
     * update fails.
     */
    private fun handleDismissAlarm(context: Context, reminderId: Long) {
        NotificationManagerCompat.from(context).cancel(reminderId.toInt())
        
        // Mark as acknowledged in database
        if (reminderId > 0) {
            try {
                val db = LyraDatabaseHelper(context)
                db.acknowledgeReminder(reminderId)
                Log.d(TAG, "Acknowledged reminder $reminderId in database on dismiss")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to acknowledge reminder $reminderId", e)
            }
        }
    }

    /**
     * Cancels the current notification, then rewrites the stored reminder so its target time is
     * ten minutes from now and schedules it again.
     */
    private fun handleSnoozeAlarm(context: Context, reminderId: Long) {
        NotificationManagerCompat.from(context).cancel(reminderId.toInt())

        if (reminderId > 0) {
            try {
                val db = LyraDatabaseHelper(context)
                val reminder = db.getReminder(reminderId)
                
                // Snooze for 10 minutes from now
                val snoozeTimeMillis = System.currentTimeMillis() + 10 * 60 * 1000L
                
                // Format date/time strings for database
                val targetLdt = LocalDateTime.now().plusMinutes(10)
                // The date and the time are read from a separate LocalDateTime.now() call, so a
                // snooze at 23:55:30 stores the next day's date and 00:05:30.
                val dateStr = targetLdt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                val timeStr = targetLdt.format(DateTimeFormatter.ofPattern("HH:mm:ss"))

                // If the reminder row is missing, the notification is still cancelled, but nothing
                // is rescheduled.
                if (reminder != null) {
                    // copy keeps every other field of the reminder and changes only the three
                    // target fields.
                    val updatedReminder = reminder.copy(
                        targetDate = dateStr,
                        targetTime = timeStr,
                        targetTimestamp = snoozeTimeMillis
                    )
                    // The row is updated before scheduling, so the stored reminder matches the
                    // alarm that is set.
                    db.updateReminder(updatedReminder)
                    
                    // Schedule the snoozed alarm
                    LyraAlarmScheduler.scheduleAlarm(context, updatedReminder)
                    Log.d(TAG, "Snoozed reminder $reminderId for 10 minutes (epoch: $snoozeTimeMillis)")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to snooze reminder $reminderId", e)
            }
        }
    }

    /**
     * Fetches dispatches, weather, rates and market data, then runs three optional checks that
     * each post one notification per new alert key.
     */
    private fun handleSiderealSentinelCheck(context: Context) {
        // goAsync keeps the broadcast alive after onReceive returns, so every path has to call
        // finish: the early return below and the finally block.
        val pendingResult = goAsync()
        val prefs = SiderealPreferences(context)
        val settings = prefs.loadSettings()
        
        // An interval of zero or less ends the chain, because this path returns without calling
        // scheduleSentinel.
        if (settings.backgroundIntervalMinutes <= 0) {
            pendingResult.finish()
            return
        }

        // The scope is not tied to any lifecycle, so the work relies on the pending result staying
        // open until finish.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = LyraDatabaseHelper(context)
                
                // 1. Fetch OSINT wires directly
                val osintDispatches = OsintCollector.fetchAll()
                // Each fetched dispatch is upserted before the checks run, so stored data updates
                // even when no alert fires.
                osintDispatches.forEach { db.upsertOsintDispatchFromSync(it) }

                // 2. Fetch active weather locations
                val trackedLocations = db.getAllWeatherLocations().filter { it.isActive }
                // An empty list is passed as null rather than as an empty list.
                val weatherReports = WeatherService.fetchAllWeather(trackedLocations.ifEmpty { null })

                // 3. Fetch UPMA currency rates
                val upmaStatus = UpmaRateService.fetchAndSaveRates(db)

                // 4. Fetch active market prices
                val trackedAssets = db.getAllFinancialAssets().filter { it.isActive }
                val marketSummary = MarketService.getMarketSnapshot(trackedAssets.ifEmpty { null }, upmaStatus)

                // Used only in the completion log line.
                var notificationFired = false

                // --- CHECK A: FLASH WIRES ---
                if (settings.notifyOnFlashDispatches) {
                    // Only dispatches from this fetch are checked, and only those that are FLASH
                    // precedence and not yet read.
                    val unreadFlashes = osintDispatches.filter { it.precedence == OsintPriority.FLASH && !it.isRead }
                    for (flash in unreadFlashes) {
                        val notifTag = "flash_${flash.dispatchId}"
                        if (!hasBeenNotified(context, notifTag)) {
                            // The key is marked before the post, so a post that fails is never
                            // tried again for this dispatch.
                            markAsNotified(context, notifTag)
                            val content = flash.bluf.ifBlank { flash.title }
                            // The notification id is the hash of dispatchId, so the same dispatch
                            // always maps to the same notification slot.
                            postTimeSensitiveNotification(
                                context = context,
                                notifId = flash.dispatchId.hashCode(),
                                title = "⚡ FLASH WIRE // ${flash.source.name}",
                                body = content
                            )
                            notificationFired = true
                        }
                    }
                }

                // --- CHECK B: SEVERE WEATHER ALERTS ---
                if (settings.notifyOnSevereWeather) {
                    // Pairs every alert with the name of its location, then keeps only the pairs
                    // that SiderealTriage marks as severe.
                    val severeAlerts = weatherReports
                        .flatMap { report ->
                            report.alerts.map { alert -> report.locationName to alert }
                        }
                        .filter { (_, alert) -> SiderealTriage.isSevereWeatherAlert(alert) }

                    for ((locName, alertText) in severeAlerts) {
                        // The key joins the location and the exact alert text, so a changed
                        // wording of the same alert counts as new and notifies again.
                        val notifTag = "wx_${locName}_$alertText"
                        if (!hasBeenNotified(context, notifTag)) {
                            markAsNotified(context, notifTag)
                            postTimeSensitiveNotification(
                                context = context,
                                notifId = notifTag.hashCode(),
                                title = "🚨 SEVERE WEATHER // ${locName.uppercase()}",
                                body = alertText
                            )
                            notificationFired = true
                        }
                    }
                }

                // --- CHECK C: MARKET AND SPREAD ALERTS ---
                if (settings.notifyOnMarketFlashCrash) {
                    // Flash Crashes
                    for (crash in marketSummary.flashCrashAlerts) {
                        // The crash message text itself is the key, so an identical message in a
                        // later run is suppressed.
                        val notifTag = "crash_$crash"
                        if (!hasBeenNotified(context, notifTag)) {
                            markAsNotified(context, notifTag)
                            postTimeSensitiveNotification(
                                context = context,
                                notifId = notifTag.hashCode(),
                                title = "📉 MARKET ANOMALY ALERT",
                                body = crash
                            )
                            notificationFired = true
                        }
                    }

                    // Massive Sound Money Spread
                    if (upmaStatus != null && abs(upmaStatus.spread) >= 4.0) {
                        // The key uses the rate date and the spread rounded to one decimal: 4.26
                        // and 4.34 both give 4.3 and alert once, while 4.36 gives 4.4 and alerts
                        // again.
                        val notifTag = "spread_${upmaStatus.rateDate}_${String.format(Locale.US, "%.1f", upmaStatus.spread)}"
                        if (!hasBeenNotified(context, notifTag)) {
                            markAsNotified(context, notifTag)
                            postTimeSensitiveNotification(
                                context = context,
                                notifId = notifTag.hashCode(),
                                title = "⚖️ SOUND MONEY SPREAD ALERT",
                                body = "Specie Arbitrage Spread: ${String.format(Locale.US, "%+.2f", upmaStatus.spread)} (GSR ${String.format(Locale.US, "%.2f", upmaStatus.wmGsr)} vs GeSeR ${String.format(Locale.US, "%.2f", upmaStatus.upmaGeser)})"
                            )
                            notificationFired = true
                        }
                    }
                }

                Log.d(TAG, "Background sentinel check completed. Alert fired: $notificationFired")
            } catch (e: Exception) {
                Log.e(TAG, "Error in background sentinel check: ${e.message}", e)
            } finally {
                // Re-schedule next execution
                SiderealSentinelScheduler.scheduleSentinel(context, settings)
                // finally reschedules the next check and releases the broadcast even when a fetch
                // or check throws partway.
                pendingResult.finish()
            }
        }
    }

    /**
     * Only whether the key exists matters; the stored boolean is never read, and no key is removed
     * in this file.
     */
    private fun hasBeenNotified(context: Context, key: String): Boolean {
        val p = context.getSharedPreferences("lyra_sentinel_notifs", Context.MODE_PRIVATE)
        return p.contains(key)
    }

    private fun markAsNotified(context: Context, key: String) {
        val p = context.getSharedPreferences("lyra_sentinel_notifs", Context.MODE_PRIVATE)
        // apply writes the change to disk asynchronously, while a following contains in the same
        // process already sees the key.
        p.edit().putBoolean(key, true).apply()
    }

    /**
     * Posts on the alarm channel at maximum priority, with a tap that opens MainActivity without
     * any extras.
     */
    private fun postTimeSensitiveNotification(
        context: Context,
        notifId: Int,
        title: String,
        body: String
    ) {
        LyraAlarmScheduler.createNotificationChannels(context)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // notifId doubles as the request code, so two alerts with different ids get separate
        // pending intents rather than overwriting each other.
        val openPendingIntent = PendingIntent.getActivity(context, notifId, openIntent, flags)

        val notification = NotificationCompat.Builder(context, LyraAlarmScheduler.CHANNEL_ID_ALARMS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .build()

        try {
            // Only SecurityException is caught here; any other exception reaches the sentinel's
            // catch and skips the checks that remain.
            NotificationManagerCompat.from(context).notify(notifId, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission missing: ${e.message}")
        }
    }
}
