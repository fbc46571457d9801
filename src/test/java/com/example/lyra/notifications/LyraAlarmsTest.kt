package com.example.lyra.notifications

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.sidereal.SiderealSentinelScheduler
import com.example.lyra.sidereal.SiderealSentinelSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class LyraAlarmsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val db = LyraDatabaseHelper(app)

    private fun saved(item: ReminderItem) = db.getReminder(db.insertReminder(item))!!
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun alarmsScheduledAndCancelled() {
        val at = System.currentTimeMillis() + 3_600_000L
        val alarm = saved(ReminderItem(title = "Call home", targetDate = "2030-01-01", targetTimestamp = at))
        val plain = saved(ReminderItem(title = "Bins out", targetDate = "2030-06-01", targetTime = "07:30", isAlarm = false))
        val past = saved(ReminderItem(title = "Old", targetDate = "2020-01-01", targetTime = "07:30"))
        listOf(alarm, plain, past).forEach { LyraAlarmScheduler.scheduleAlarm(app, it) }

        assertEquals(2, alarms.scheduledAlarms.size)
        val clock = alarms.scheduledAlarms.single { it.alarmClockInfo != null }
        assertEquals(at, clock.triggerAtTime)
        val exact = alarms.scheduledAlarms.single { it.alarmClockInfo == null }
        assertEquals(ZonedDateTime.of(2030, 6, 1, 7, 30, 0, 0, ZoneId.of("America/New_York")).toInstant().toEpochMilli(), exact.triggerAtTime)
        assertEquals(AlarmManager.RTC_WAKEUP, exact.type)

        LyraAlarmScheduler.cancelAlarm(app, alarm.id)
        assertEquals(listOf(exact), alarms.scheduledAlarms)
        LyraAlarmScheduler.cancelAlarm(app, plain.id)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // The sentinel alarm reaches the receiver's sentinel branch; interval 0 cancels it.
        SiderealSentinelScheduler.scheduleSentinel(app, SiderealSentinelSettings(backgroundIntervalMinutes = 15))
        val sentinel = alarms.scheduledAlarms.single()
        assertEquals(SiderealSentinelScheduler.ACTION_SIDEREAL_SENTINEL_CHECK, shadowOf(sentinel.operation).savedIntent.action)
        assertEquals(LyraAlarmReceiver::class.java.name, shadowOf(sentinel.operation).savedIntent.component!!.className)
        SiderealSentinelScheduler.scheduleSentinel(app, SiderealSentinelSettings(backgroundIntervalMinutes = 0))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun firedAlarmPostsNotificationThatDismissesAndSnoozes() {
        val reminder = saved(ReminderItem(title = "Meds", description = "Blue pill", targetDate = "2030-01-01",
            targetTimestamp = System.currentTimeMillis() + 60_000L))
        LyraAlarmScheduler.scheduleAlarm(app, reminder)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()

        val posted = notifications.getNotification(reminder.id.toInt())
        assertEquals("🚨 ALARM: Meds", posted.extras.getString("android.title"))
        assertEquals("Blue pill", posted.extras.getCharSequence("android.text").toString())
        assertEquals(LyraAlarmScheduler.CHANNEL_ID_ALARMS, posted.channelId)
        assertNotNull(posted.fullScreenIntent)
        assertEquals(listOf("DISMISS", "SNOOZE 10M"), posted.actions.map { it.title.toString() })

        // Snooze: notification cleared, reminder moved 10 minutes ahead and re-armed.
        val before = System.currentTimeMillis()
        posted.actions[1].actionIntent.send()
        idle()
        assertNull(notifications.getNotification(reminder.id.toInt()))
        val snoozed = db.getReminder(reminder.id)!!
        assertTrue(snoozed.targetTimestamp in before + 600_000L..System.currentTimeMillis() + 600_000L)
        assertEquals(snoozed.targetTimestamp, alarms.scheduledAlarms.single().triggerAtTime)

        // The snoozed alarm fires again; dismiss clears it and acknowledges the reminder.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
        notifications.getNotification(reminder.id.toInt()).actions[0].actionIntent.send()
        idle()
        assertNull(notifications.getNotification(reminder.id.toInt()))
        assertEquals(ReminderStatus.ACKNOWLEDGED, db.getReminder(reminder.id)!!.status)
    }

    @Test
    fun locationFixFiresLocationReminder() {
        val store = saved(ReminderItem(title = "Buy milk", targetDate = "2030-01-01", isAlarm = false,
            triggerType = ReminderTriggerType.LOCATION_ENTER, locationName = "Corner store",
            latitude = 39.0, longitude = -77.0, radiusMeters = 150f))

        assertTrue(LyraLocationTriggerManager.evaluateAndFirePendingReminders(app, 39.01, -77.0).isEmpty())
        idle()
        assertEquals(0, notifications.size())

        val fired = LyraLocationTriggerManager.evaluateAndFirePendingReminders(app, 39.0005, -77.0)
        assertEquals(listOf(store.id), fired.map { it.id })
        idle()
        val posted = notifications.getNotification(store.id.toInt())
        assertEquals("⏰ REMINDER: Buy milk", posted.extras.getString("android.title"))
        assertTrue(posted.extras.getCharSequence("android.text").toString().startsWith("[Trigger: Arrived at Corner store"))
        assertEquals(LyraAlarmScheduler.CHANNEL_ID_REMINDERS, posted.channelId)
    }
}
