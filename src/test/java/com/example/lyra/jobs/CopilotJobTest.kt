/*
 * Runs the COPILOT tab from MainActivity, first with AI off, where a message gets a fixed alert
 * reply, then enabled, where typed requests create a to-do and a note. Those are checked in the
 * database and by following the reply's action chips to their tabs. send types into the input,
 * taps SEND and waits until no response is pending and the last message is the assistant's. inChat
 * scrolls the chat's lazy list to a message before it is matched, and copilot reopens the tab from
 * its bar button.
 */
package com.example.lyra.jobs

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.LocalHub
import com.example.lyra.MainActivity
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.firstLoadDone
import com.example.lyra.sync.SyncState
import com.example.lyra.ui.AppTab
import com.example.lyra.ui.LyraViewModel
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J17: the COPILOT tab as the user runs it from MainActivity, the LLM services being the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CopilotJobTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * LocalHub's setup runs before the activity launches and its teardown after the activity
     * closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(LocalHub()).around(compose)
    private val db by lazy { LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>()) }

    private fun vm() = ViewModelProvider(compose.activity)[LyraViewModel::class.java]
    /**
     * The tab button is found by the enum constant's name as content description and scrolled into
     * view before the click.
     */
    private fun copilot() = compose.onNodeWithContentDescription(AppTab.AI_ASSISTANT.name).performScrollTo().performClick()
    private fun inChat(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Composes an off-screen message first; this needs exactly one node with a scroll-to-node
        // action on screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return compose.onNode(matcher)
    }
    private fun send(text: String) {
        compose.onNodeWithText("Ask the Copilot…").performTextInput(text)
        compose.onNodeWithText("SEND").performClick()
        // Both conditions are required, so the wait doesn't end while the user's just-sent message
        // is the last one.
        compose.waitUntil(30_000) { !vm().uiState.value.isAiResponding && vm().uiState.value.aiChatMessages.last().sender == "ASSISTANT" }
    }

    @Test fun j17_copilotChat() {
        compose.waitUntil(60_000) { firstLoadDone(compose.activity) }
        copilot()
        compose.onNodeWithText("AI COPILOT NOT CONFIGURED").assertIsDisplayed()
        send("Hello")
        inChat(hasText("Operational Alert: AI Copilot is not configured. Please check AI settings.")).assertIsDisplayed()

        // AI on, as CONSOLE's AiSettingsDialog saves it; the chat goes with the app's records as context. Saving compiles
        // a FLASH report from snapshots taken now and syncs after it: waited for, so it can't put back an older to-do list.
        val lastSync = vm().uiState.value.lastSyncTimestamp
        compose.runOnUiThread { vm().updateAiSettings(AiSettings(isEnabled = true, provider = AiProvider.OPENAI, apiKey = "sk-test")) }
        compose.waitUntil(30_000) { vm().uiState.value.let { it.lastSyncTimestamp != lastSync && it.syncState != SyncState.SYNCING } }
        // With settings enabled, the header switches from NOT CONFIGURED to ONLINE with the
        // provider's label.
        compose.onNodeWithText("ONLINE · ChatGPT (OpenAI)", substring = true).assertIsDisplayed()
        compose.onNodeWithText("CONTEXT ", substring = true).assertIsDisplayed()
        val today = LocalDate.now(ZoneId.of("America/New_York"))
        send("Add a to-do to call the clinic tomorrow")
        send("Please take note that the gate code is 4512")
        inChat(hasText("Acknowledged: Please take note that the gate code is 4512")).assertIsDisplayed()
        // "Tomorrow" in the request becomes today + 1 in the test's zone as the to-do's
        // specificDate, under the title the reply derives.
        assertEquals(today.plusDays(1).toString(), db.getAllChecklistItems().single { it.title == "To call the clinic" }.specificDate)
        // The note is stored with the [GENERAL] prefix and dated today.
        assertTrue(db.getAllFieldNotes().any { it.title == "[GENERAL] That the gate code is 4512" && it.date == today.toString() })

        // The actions' chips open their tabs (the to-do's on its date).
        inChat(hasText("CREATE TODO · To call the clinic · ${today.plusDays(1)}")).performClick()
        assertEquals(today.plusDays(1), vm().uiState.value.selectedTodoDate)
        compose.onNodeWithText("To call the clinic").performScrollTo().assertIsDisplayed()
        copilot()
        // The note chip switches the current tab to NOTES.
        inChat(hasText("RECORD NOTE · [GENERAL] That the gate code is 4512 · $today")).performClick()
        assertEquals(AppTab.NOTES, vm().uiState.value.currentTab)
        compose.onNodeWithText("[GENERAL] That the gate code is 4512").performScrollTo().assertIsDisplayed()

        copilot()
        // Asked not to forget a task, the app keeps it (no delete-only turn).
        send("Don't forget the task To call the clinic")
        assertTrue(db.getAllChecklistItems().any { it.title == "To call the clinic" })
        // CLEAR empties the chat on screen, so the first message disappears, and the stored chat
        // history is emptied too.
        compose.onNodeWithText("CLEAR").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hello").fetchSemanticsNodes().isEmpty() }
        assertTrue(db.getRecentAiChatMessages().isEmpty())
    }
}
