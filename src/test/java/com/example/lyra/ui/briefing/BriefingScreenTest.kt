/*
 * Renders the briefing screen with a fixed briefing and default settings, and appends every
 * callback argument to `calls`. Host edits and checks are logged as strings, settings as objects
 * and speech as text-and-flag pairs. Each test then works one area (the host dialog, the
 * read-aloud buttons, the AI dialog or the voice dialog) and compares the whole log, so both extra
 * calls and a changed order fail.
 */
package com.example.lyra.ui.briefing

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.ui.ComposeHostActivity
import com.example.lyra.voice.VoicePersona
import com.example.lyra.voice.VoiceSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BriefingScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private val briefing = CompiledBriefing("0700", "ROUTINE", "All quiet.", "//REPORT//\n- Rent: paid")
    private val calls = mutableListOf<Any>()

    /**
     * Defaults give each test fresh settings objects. A test passes its own only when it compares
     * the saved result against a changed copy.
     */
    private fun show(ai: AiSettings = AiSettings(), voice: VoiceSettings = VoiceSettings()) = rule.setContent {
        BriefingScreen(
            briefing = briefing, isLoading = false, nextScheduledRoutine = "19:00", onGenerateFlash = {},
            customSbxHost = "127.0.0.1", onUpdateHost = { calls += "host:$it" },
            aiSettings = ai, onUpdateAiSettings = { calls += it },
            voiceSettings = voice, onSpeakText = { text, alert -> calls += text to alert },
            onUpdateVoiceSettings = { calls += it }, onTestVoice = { calls += "test" },
            onCheckUpdates = { calls += "check" }
        )
    }

    @Test fun hostDialogSavesTheTypedHostBeforeTheUpdateCheckAndOnOk() {
        show()
        rule.onNodeWithContentDescription("Edit SBX Host").performClick()
        // The dialog's single editable field holds the host. Replacing its text leaves only
        // "hub.local".
        rule.onNode(hasSetTextAction()).performTextReplacement("hub.local")
        rule.onNodeWithText("CHECK FOR REPO UPDATES").performClick()
        rule.onNodeWithText("OK").performClick()
        // Expected order: the update check first saves the typed host and only then runs the
        // check. OK then saves the host a second time.
        assertEquals(listOf("host:hub.local", "check", "host:hub.local"), calls)
        // OK closes the dialog.
        rule.onNodeWithText("OK").assertDoesNotExist()
    }

    @Test fun readButtonsSpeakTheBriefingWithoutTheAlertPrefix() {
        show()
        rule.onNodeWithText("READ BLUF ALOUD").performScrollTo().performClick()
        rule.onNodeWithText("READ FULL").performScrollTo().performClick()
        // Both read buttons pass false as the second argument. READ FULL hands over the full
        // markdown unchanged, including its leading "//REPORT//" line.
        assertEquals(listOf("All quiet." to false, briefing.fullMarkdownText to false), calls)
    }

    @Test fun aiCardSavesTheDialogsSettings() {
        show()
        rule.onNodeWithContentDescription("Configure AI Key").performClick()
        // The AI dialog has one toggleable node. Clicking it is what puts true in the first
        // position of the expected settings.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText(AiProvider.CLAUDE.displayName).performClick()
        // The key field is found by its label, "API Key".
        rule.onNodeWithText("API Key").performTextInput("sk-test")
        rule.onNodeWithText("SAVE").performClick()
        // The saved settings must equal exactly these four values, and nothing is saved before
        // SAVE.
        assertEquals(listOf(AiSettings(true, AiProvider.CLAUDE, "sk-test", null)), calls)
    }

    @Test fun voiceCardTestsTheVoiceAndSavesThePersona() {
        // Starts enabled with pitch 1.1, so the saved value proves that fields the test does not
        // touch pass through unchanged.
        val voice = VoiceSettings(isEnabled = true, speechPitch = 1.1f)
        show(voice = voice)
        rule.onNodeWithContentDescription("Configure Voice Narrator").performClick()
        // TEST VOICE fires at once, before any save, so "test" comes first in the log.
        rule.onNodeWithText("TEST VOICE").performScrollTo().performClick()
        rule.onNodeWithText(VoicePersona.TACTICAL_AI.name).performScrollTo().performClick()
        rule.onNodeWithText("SAVE").performClick()
        // Saved settings are the input with only the persona swapped.
        assertEquals(listOf("test", voice.copy(persona = VoicePersona.TACTICAL_AI)), calls)
    }
}
