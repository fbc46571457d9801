/*
 * Registers the two notification channels and turns a stored reminder into an AlarmManager entry
 * that later broadcasts ACTION_FIRE_ALARM to LyraAlarmReceiver. scheduleAlarm asks
 * calculateTriggerEpochMs for the due instant, drops instants that are not in the future, and
 * packs the reminder's id, title, description and alarm flag into the broadcast Intent.
 * cancelAlarm rebuilds a matching PendingIntent from the same request code and action to remove
 * that entry. calculateTriggerEpochMs is also called by LyraLocationTriggerManager, so the alarm
 * path and the location path share one rule for when a reminder is due. On Android O and later,
 * channels must exist before a notification is posted on these IDs, or the system does not show
 * it.
 */
package com.example.lyra.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log

import com.example.lyra.MainActivity
import com.example.lyra.data.models.ReminderItem

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object LyraAlarmScheduler {

    private const val TAG = "LyraAlarmScheduler"
    /**
     * Channel IDs are stable keys. Once a channel is created, its importance and sound are fixed
     * by the system and only the user can change them, so edits to the settings below take effect
     * only under a new ID.
     */
    const val CHANNEL_ID_ALARMS = "lyra_dynamic_alarms"
    const val CHANNEL_ID_REMINDERS = "lyra_reminders"

    const val ACTION_FIRE_ALARM = "com.example.lyra.ACTION_FIRE_ALARM"
    const val ACTION_DISMISS_ALARM = "com.example.lyra.ACTION_DISMISS_ALARM"
    const val ACTION_SNOOZE_ALARM = "com.example.lyra.ACTION_SNOOZE_ALARM"

    /**
     * These are the keys the receiver reads back. evaluateAndFirePendingReminders fills the same
     * four keys, so renaming one affects both senders.
     */
    const val EXTRA_REMINDER_ID = "extra_reminder_id"
    const val EXTRA_REMINDER_TITLE = "extra_reminder_title"
    const val EXTRA_REMINDER_DESC = "extra_reminder_desc"
    const val EXTRA_IS_ALARM = "extra_is_alarm"

    /**
     * Configures and registers all high-priority and standard notification channels for Lyra.
     */
    fun createNotificationChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // 1. High-priority alarm channel with Alarm audio stream settings
        val alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        
        // USAGE_ALARM plays the channel's sound on the alarm stream, so it follows alarm volume
        // rather than notification volume.
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()

        val alarmChannel = NotificationChannel(
            CHANNEL_ID_ALARMS,
            "LYRA Dynamic Alarms",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "High-priority alarms and time/location triggered tactical alerts"
            enableVibration(true)
            // Android reads this array as alternating off and on durations in milliseconds,
            // starting with a zero delay before the first buzz.
            vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 800)
            setSound(alarmSoundUri, audioAttributes)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // 2. Standard operational reminders channel
        val standardChannel = NotificationChannel(
            CHANNEL_ID_REMINDERS,
            "LYRA Operational Reminders",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Operational reminders and routine notifications"
            enableVibration(true)
        }

        // Creating a channel that already exists only updates its name and description. This can
        // therefore run on every start without resetting the user's channel settings.
        manager.createNotificationChannel(alarmChannel)
        manager.createNotificationChannel(standardChannel)
    }

    /**
     * Schedules an exact alarm trigger using AlarmManager.
     */
    fun scheduleAlarm(context: Context, reminder: ReminderItem) {
        val triggerEpochMs = calculateTriggerEpochMs(reminder)
        val currentEpochMs = System.currentTimeMillis()
        
        // A trigger equal to now also counts as past. Nothing is scheduled in that case, and any
        // earlier alarm for this id is left as it was.
        if (triggerEpochMs <= currentEpochMs) {
            Log.d(TAG, "Trigger time is in the past ($triggerEpochMs <= $currentEpochMs) for reminder ID ${reminder.id}")
            return
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        val intent = Intent(context, LyraAlarmReceiver::class.java).apply {
            action = ACTION_FIRE_ALARM
            putExtra(EXTRA_REMINDER_ID, reminder.id)
            putExtra(EXTRA_REMINDER_TITLE, reminder.title)
            // A blank description falls back to conditionDesc, and then to an empty string if
            // conditionDesc is null.
            putExtra(EXTRA_REMINDER_DESC, reminder.description.takeIf { it.isNotBlank() } ?: reminder.conditionDesc.orEmpty())
            putExtra(EXTRA_IS_ALARM, reminder.isAlarm)
        }

        // The reminder id, narrowed to Int, is the request code. With FLAG_UPDATE_CURRENT, a
        // second call for the same id reuses the PendingIntent and replaces its extras, so
        // rescheduling moves the alarm instead of adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminder.id.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            if (reminder.isAlarm) {
                // Use setAlarmClock for full-prominence alarms (bypasses Doze, shows alarm small icon)
                val intentToShow = Intent(context, MainActivity::class.java)
                // The system opens this activity when the user taps the upcoming-alarm indicator.
                // Request code 0 means every reminder shares this one PendingIntent.
                val pendingIntentToShow = PendingIntent.getActivity(
                    context,
                    0,
                    intentToShow,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerEpochMs, pendingIntentToShow)
                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
                Log.d(TAG, "Scheduled AlarmClock for ID ${reminder.id} at $triggerEpochMs")
            } else {
                // Use setExactAndAllowWhileIdle for standard exact reminders
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerEpochMs, pendingIntent)
                Log.d(TAG, "Scheduled exact alarm for ID ${reminder.id} at $triggerEpochMs")
            }
        } catch (e: SecurityException) {
            // Exact alarm calls throw SecurityException when the exact-alarm permission is not
            // granted. set() then schedules an inexact alarm, which the system may delay,
            // especially in Doze.
            Log.w(TAG, "Exact alarm permission missing, falling back to inexact: ${e.message}")
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerEpochMs, pendingIntent)
        } catch (e: Exception) {
            // Other failures are only logged, so the reminder stays unscheduled and the caller is
            // not told.
            Log.e(TAG, "Failed to schedule alarm for reminder ID ${reminder.id}", e)
        }
    }

    /**
     * Cancels any active alarm scheduled for the given reminder ID.
     */
    fun cancelAlarm(context: Context, reminderId: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, LyraAlarmReceiver::class.java).apply {
            action = ACTION_FIRE_ALARM
        }
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches.
        // Matching compares request code, action and component but ignores extras, so this finds
        // the PendingIntent scheduleAlarm made without rebuilding its extras.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminderId.toInt(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for this id
            // returns null.
            pendingIntent.cancel()
            Log.d(TAG, "Canceled alarm for reminder ID $reminderId")
        }
    }

    /**
     * Resolves the absolute trigger instant (Epoch Ms) for a reminder.
     * Evaluates relative to America/New_York zone.
     */
    fun calculateTriggerEpochMs(reminder: ReminderItem): Long {
        // A positive targetTimestamp wins; a snooze and a typed date or time clear it, so the
        // snoozed or typed moment is used.
        if (reminder.targetTimestamp > 0L) {
            return reminder.targetTimestamp
        }

        // The snooze date takes precedence over targetDate, and a blank snooze date counts as
        // absent.
        return try {
            val zoneId = ZoneId.of("America/New_York")
            val parsedDate = if (!reminder.snoozedUntilDate.isNullOrBlank()) {
                LocalDate.parse(reminder.snoozedUntilDate)
            } else {
                LocalDate.parse(reminder.targetDate)
            }
            
            // The time fallback works separately from the date: snoozedUntilTime is used whenever
            // it is non-null, even if the snooze date was blank. An unparseable string such as
            // "9pm" gives 09:00.
            val timeStr = reminder.snoozedUntilTime ?: reminder.targetTime ?: "09:00"
            val parsedTime = try {
                LocalTime.parse(timeStr)
            } catch (e: Exception) {
                LocalTime.of(9, 0)
            }
            
            // atZone resolves clock-change gaps and overlaps. A local time skipped by a change
            // moves forward by the gap length, and an ambiguous local time takes the earlier
            // offset.
            val targetDateTime = LocalDateTime.of(parsedDate, parsedTime)
            val zonedDateTime = targetDateTime.atZone(zoneId)
            zonedDateTime.toInstant().toEpochMilli()
        } catch (e: Exception) {
            // A missing or malformed date yields one minute from now. scheduleAlarm then still
            // sets an alarm, and evaluateTrigger, evaluated at the current time, sees the time as
            // not yet elapsed.
            System.currentTimeMillis() + 60_000L
        }
    }
}
