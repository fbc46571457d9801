package com.example.lyra

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.notifications.LyraAlarmReceiver
import com.example.lyra.notifications.LyraAlarmScheduler
import com.example.lyra.ui.AppTab
import com.example.lyra.ui.LyraViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as its users start it: MainActivity on a fresh install, the hub host at 127.0.0.1 (LocalHub). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(LocalHub()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun vm(activity: MainActivity) = ViewModelProvider(activity)[LyraViewModel::class.java]
    private fun started() = compose.waitUntil(60_000) { firstLoadDone(compose.activity) }

    @Test fun freshInstallStartsOnTheDashboardWithSeededDataSyncedWithTheHub() {
        started()
        compose.onNodeWithText("LYRA DASHBOARD").assertIsDisplayed()
        compose.onNodeWithText("SBX: SYNCED (127.0.0.1)").assertIsDisplayed()
        compose.onNodeWithText("Take Medicine").assertIsDisplayed() // a seeded daily todo
        compose.onNodeWithText("21122 (Pasadena, MD)", substring = true).performScrollTo().assertIsDisplayed() // a seeded weather place
    }

    @Test fun hubHostSettingIsUsedAndKeptForTheNextStart() {
        started()
        // What the CONSOLE host dialog calls (its AlertDialog never lets this screen settle under Robolectric).
        compose.runOnUiThread { vm(compose.activity).setCustomSbxHost(" localhost ") }
        compose.waitUntil(30_000) { vm(compose.activity).uiState.value.syncStatusText == "SBX: SYNCED (localhost)" }
        compose.onNodeWithText("SBX: SYNCED (localhost)").assertIsDisplayed()
        ActivityScenario.launch(MainActivity::class.java).use { next ->
            next.onActivity { assertEquals("localhost", vm(it).uiState.value.customSbxHost) }
        }
    }

    @Test fun locationFixFiresItsReminderAndTheNotificationOpensAlerts() {
        started()
        LyraDatabaseHelper(app).insertReminder(
            ReminderItem(
                title = "Buy stamps", targetDate = "2030-01-01", triggerType = ReminderTriggerType.LOCATION_ENTER,
                locationName = "Post office", latitude = 39.1, longitude = -76.5, isAlarm = false
            )
        )
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.1002; longitude = -76.5; time = System.currentTimeMillis() }
        )
        // The sentinel settings' foreground interval, shortened so a polling tick comes at once.
        val viewModel = vm(compose.activity)
        viewModel.updateSentinelSettings(viewModel.uiState.value.sentinelSettings.copy(foregroundIntervalSeconds = 1))

        fun fired() = shadowOf(app).broadcastIntents.firstOrNull {
            it.component?.className == LyraAlarmReceiver::class.java.name &&
                it.getStringExtra(LyraAlarmScheduler.EXTRA_REMINDER_TITLE) == "Buy stamps"
        }
        compose.waitUntil(20_000) { fired() != null }
        // The system hands the broadcast to the manifest's receiver, which posts the notification.
        LyraAlarmReceiver().onReceive(app, fired())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "⏰ REMINDER: Buy stamps" }
        val tap = shadowOf(posted.contentIntent).savedIntent

        // Tapped while the app runs (singleTop: onNewIntent) and from a cold start (onCreate).
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        compose.onNodeWithText("Responsibilities").assertIsDisplayed()
        ActivityScenario.launch<MainActivity>(tap).use { cold ->
            cold.onActivity { assertEquals(AppTab.REMINDERS, vm(it).uiState.value.currentTab) }
        }
    }
}
