/*
 * Decides whether location-based and time-based reminders are due, and sends the same fire
 * broadcast the alarm path uses for those that are. evaluateTrigger combines the instant from
 * LyraAlarmScheduler.calculateTriggerEpochMs with the distance from calculateDistanceMeters, and
 * returns a flag plus a readable reason. evaluateAndFirePendingReminders loads reminders from the
 * database and runs that check for each non-exact-time reminder against one position and one clock
 * reading. It then broadcasts each due reminder straight to LyraAlarmReceiver. Nothing is kept
 * between calls.
 */
package com.example.lyra.notifications

import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log

import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object LyraLocationTriggerManager {

    private const val TAG = "LyraLocationTriggerMgr"

    /**
     * Calculates the great-circle distance between two points in meters.
     * Falls back to a mathematical calculation if Location.distanceBetween fails.
     */
    fun calculateDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        // Any Throwable from Location.distanceBetween, not only an Exception, switches to the
        // spherical formula below. Results there can differ slightly from the platform's
        // ellipsoid-based value.
        return try {
            val results = FloatArray(1)
            Location.distanceBetween(lat1, lon1, lat2, lon2, results)
            results[0]
        } catch (e: Throwable) {
            // Mathematical fallback using Haversine formula
            val R = 6371000.0 // Earth radius in meters
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lon2 - lon1)
            // For example, two points one degree of latitude apart on the same meridian give dLat
            // ≈ 0.017453 rad, a ≈ 7.615e-5 and c ≈ 0.017453, so the distance is about 111,195 m.
            val a = sin(dLat / 2) * sin(dLat / 2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    sin(dLng / 2) * sin(dLng / 2)
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            (R * c).toFloat()
        }
    }

    /**
     * Evaluates the spatial/temporal trigger conditions for a specific reminder.
     */
    fun evaluateTrigger(
        reminder: ReminderItem,
        currentLat: Double?,
        currentLng: Double?,
        currentEpochMs: Long = System.currentTimeMillis()
    ): TriggerEvaluationResult {
        // This is the same trigger instant the AlarmManager path uses, including snooze dates and
        // the one-minute fallback for a bad date.
        val triggerMs = LyraAlarmScheduler.calculateTriggerEpochMs(reminder)
        val isTimeElapsed = currentEpochMs >= triggerMs

        val hasCurrentLoc = (currentLat != null && currentLng != null)
        val hasTargetLoc = (reminder.latitude != null && reminder.longitude != null)

        // Distance is null when either the device or the reminder lacks a coordinate. Every
        // location test below then reports not fired.
        val distance = if (hasCurrentLoc && hasTargetLoc) {
            calculateDistanceMeters(
                currentLat!!,
                currentLng!!,
                reminder.latitude!!,
                reminder.longitude!!
            )
        } else null

        val radius = reminder.radiusMeters

        return when (reminder.triggerType) {
            ReminderTriggerType.EXACT_TIME -> {
                if (isTimeElapsed) {
                    TriggerEvaluationResult(true, "Target time reached")
                } else {
                    TriggerEvaluationResult(false, "Waiting for target time")
                }
            }
            ReminderTriggerType.LOCATION_ENTER -> {
                // A distance exactly equal to the radius counts as arrived. LOCATION_LEAVE below
                // needs strictly greater, so the two conditions never hold at the same distance.
                if (distance != null && distance <= radius) {
                    TriggerEvaluationResult(true, "Arrived at ${reminder.locationName ?: "target location"} (within ${distance.toInt()}m)")
                } else if (distance != null) {
                    TriggerEvaluationResult(false, "${distance.toInt()}m away from ${reminder.locationName ?: "target"}")
                } else {
                    TriggerEvaluationResult(false, "Awaiting GPS lock for destination arrival")
                }
            }
            ReminderTriggerType.LOCATION_LEAVE -> {
                if (distance != null && distance > radius) {
                    TriggerEvaluationResult(true, "Left ${reminder.locationName ?: "departure location"} (${distance.toInt()}m away)")
                } else if (distance != null) {
                    TriggerEvaluationResult(false, "Still at ${reminder.locationName ?: "departure location"} (${distance.toInt()}m)")
                } else {
                    TriggerEvaluationResult(false, "Awaiting GPS lock for departure check")
                }
            }
            ReminderTriggerType.COMPOSITE_OR -> {
                // OR: Time OR Location satisfies the trigger
                val isLocationEnter = reminder.conditionDesc?.contains("left", ignoreCase = true) != true && reminder.conditionDesc?.contains("depart", ignoreCase = true) != true
                val locSatisfied = if (isLocationEnter) {
                    distance != null && distance <= radius
                } else {
                    distance != null && distance > radius
                }

                // Time is checked first, so when both conditions hold the reason names only the
                // time condition.
                if (isTimeElapsed) {
                    TriggerEvaluationResult(true, "Time condition fulfilled (elapsed)")
                } else if (locSatisfied) {
                    TriggerEvaluationResult(true, "Location condition fulfilled (${reminder.locationName ?: "location"})")
                } else {
                    // Integer division truncates, so 1,999 ms left shows as ~1s. The value is
                    // non-negative here because the time has not elapsed.
                    val timeDiffSecs = (triggerMs - currentEpochMs) / 1000
                    TriggerEvaluationResult(false, "Waiting: ~${timeDiffSecs}s remaining or pending location update")
                }
            }
            ReminderTriggerType.COMPOSITE_AND -> {
                // AND: Time AND Location must satisfy the trigger
                val isLocationEnter = reminder.conditionDesc?.contains("left", ignoreCase = true) != true && reminder.conditionDesc?.contains("depart", ignoreCase = true) != true
                val locSatisfied = if (isLocationEnter) {
                    distance != null && distance <= radius
                } else {
                    distance != null && distance > radius
                }

                // There are four outcomes. Only both conditions true fires, and the two mixed
                // cases say which part is still pending.
                if (isTimeElapsed && locSatisfied) {
                    TriggerEvaluationResult(true, "Both time and location conditions met")
                } else if (!isTimeElapsed && !locSatisfied) {
                    TriggerEvaluationResult(false, "Neither time nor location condition met yet")
                } else if (!isTimeElapsed) {
                    TriggerEvaluationResult(false, "Location condition met, waiting for time condition")
                } else {
                    TriggerEvaluationResult(false, "Time condition met, waiting for location condition")
                }
            }
        }
    }

    /**
     * Returned by evaluateTrigger. The reason is display text, and evaluateAndFirePendingReminders
     * also appends it to the broadcast description.
     */
    data class TriggerEvaluationResult(
        val shouldFire: Boolean,
        val reason: String
    )

    /**
     * Loads all active/snoozed non-exact reminders and fires any that satisfy the given coordinates.
     */
    fun evaluateAndFirePendingReminders(
        context: Context,
        currentLat: Double,
        currentLng: Double
    ): List<ReminderItem> {
        /**
         * A new helper is made on each call. All reminders are read, then filtered in memory to
         * ACTIVE or SNOOZED.
         */
        val dbHelper = LyraDatabaseHelper(context)
        val activeReminders = dbHelper.getAllReminders().filter { 
            it.status == ReminderStatus.ACTIVE || it.status == ReminderStatus.SNOOZED
        }

        val firedReminders = mutableListOf<ReminderItem>()
        /**
         * The clock is read once for the whole loop, so every reminder is judged against the same
         * instant.
         */
        val currentEpochMs = System.currentTimeMillis()

        for (reminder in activeReminders) {
            // Skipping these keeps this path from sending a second broadcast for a reminder that
            // also has an AlarmManager entry.
            if (reminder.triggerType == ReminderTriggerType.EXACT_TIME) {
                // Exact time alarms are scheduled via AlarmManager exact alarms
                continue 
            }

            val evaluation = evaluateTrigger(reminder, currentLat, currentLng, currentEpochMs)
            if (evaluation.shouldFire) {
                Log.d(TAG, "Trigger met for reminder '${reminder.title}' (ID: ${reminder.id}): ${evaluation.reason}")
                
                // Dispatch notification
                val intent = Intent(context, LyraAlarmReceiver::class.java).apply {
                    action = LyraAlarmScheduler.ACTION_FIRE_ALARM
                    putExtra(LyraAlarmScheduler.EXTRA_REMINDER_ID, reminder.id)
                    putExtra(LyraAlarmScheduler.EXTRA_REMINDER_TITLE, reminder.title)
                    // The reason goes on its own line after the description, and trim drops the
                    // leading newline when the description is empty.
                    putExtra(LyraAlarmScheduler.EXTRA_REMINDER_DESC, "${reminder.description}\n[Trigger: ${evaluation.reason}]".trim())
                    putExtra(LyraAlarmScheduler.EXTRA_IS_ALARM, reminder.isAlarm)
                }
                // This is an explicit broadcast straight to the receiver, with no PendingIntent or
                // AlarmManager involved, so delivery happens now rather than at a scheduled time.
                context.sendBroadcast(intent)
                
                // This method changes no status. A reminder that still matches on a later call is
                // broadcast again unless its status is updated elsewhere.
                firedReminders.add(reminder)
            }
        }

        return firedReminders
    }
}
