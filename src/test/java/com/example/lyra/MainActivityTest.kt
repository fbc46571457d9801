package com.example.lyra

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.lyra.ui.LyraViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as its users start it: MainActivity on a fresh install, the hub host at 127.0.0.1 (LocalHub). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(LocalHub()).around(compose)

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
}
