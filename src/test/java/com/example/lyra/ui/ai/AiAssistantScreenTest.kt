/*
 * Renders AiAssistantScreen with fixed messages and settings and records every callback in calls,
 * so each test can check what the screen handed back. The responding flag is Compose state that
 * onSendMessage flips. That flip recomposes the screen into its working state right after a send.
 */
package com.example.lyra.ui.ai

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.ui.ComposeHostActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp") // every message in view
class AiAssistantScreenTest {
    /**
     * Order 0 registers the host activity before the compose rule at order 1 starts it.
     */
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Holds strings for send and clear and ParsedAiActionItem objects for chip clicks, in call
     * order.
     */
    private val calls = mutableListOf<Any>()
    private val responding = mutableStateOf(false)

    private fun show(settings: AiSettings, messages: List<AiChatMessage>) = rule.setContent {
        AiAssistantScreen(
            aiChatMessages = messages,
            isAiResponding = responding.value,
            aiSettings = settings,
            perigeeSnapshot = null,
            onSendMessage = { calls += "send:$it"; responding.value = true },
            onClearChat = { calls += "clear" },
            onExecuteAction = { calls += it }
        )
    }

    /**
     * Default AiSettings count as not configured. The reply's actionsJson gives one chip per
     * action, labelled with the type (underscores as spaces), the title, and date or else
     * startDate. The third message's unparseable actionsJson still shows its text and adds no
     * chips.
     */
    @Test fun notConfiguredIsSaidAndActionChipsHandBackTheEnginesActions() {
        val reply = AiChatMessage(sender = "ASSISTANT", content = "Done.", actionsJson =
            """{"reply":"Done.","actions":[{"type":"CREATE_TODO","title":"Buy milk","date":"2026-03-09","category":"CHORE"},""" +
            """{"type":"CREATE_EVENT","title":"Trip","startDate":"2026-04-01","endDate":"2026-04-03"}]}""")
        show(AiSettings(), listOf(AiChatMessage(sender = "USER", content = "add milk"), reply,
            AiChatMessage(sender = "ASSISTANT", content = "Operational Alert: offline", actionsJson = "not json")))
        rule.onNodeWithText("AI COPILOT NOT CONFIGURED").assertExists()
        rule.onNodeWithText("add milk").assertExists()
        rule.onNodeWithText("Operational Alert: offline").assertExists()
        // Each click hands back the parsed item, including endDate, which the label leaves out.
        rule.onNodeWithText("CREATE TODO · Buy milk · 2026-03-09").performClick()
        rule.onNodeWithText("CREATE EVENT · Trip · 2026-04-01").performClick()
        assertEquals(listOf(
            ParsedAiActionItem("CREATE_TODO", "Buy milk", "2026-03-09", null, null, null, "CREATE TODO · Buy milk · 2026-03-09"),
            ParsedAiActionItem("CREATE_EVENT", "Trip", null, "2026-04-01", "2026-04-03", null, "CREATE EVENT · Trip · 2026-04-01")
        ), calls)
    }

    /**
     * An enabled provider with a key hides the banner. The sent text is trimmed, and while
     * responding is true SEND stays disabled even with new input, but CLEAR still calls back.
     */
    @Test fun sendTrimsAndIsDisabledWhileRespondingAndClearCallsBack() {
        show(AiSettings(isEnabled = true, provider = AiProvider.CLAUDE, apiKey = "k"), emptyList())
        rule.onNodeWithText("AI COPILOT NOT CONFIGURED").assertDoesNotExist()
        rule.onNodeWithText("Ask the Copilot…").performTextInput("  what is due?  ")
        rule.onNodeWithText("SEND").performClick()
        rule.onNodeWithText("COPILOT IS WORKING…").assertExists()
        rule.onNodeWithText("Ask the Copilot…").performTextInput("again")
        rule.onNodeWithText("SEND").assertIsNotEnabled()
        rule.onNodeWithText("CLEAR").performClick()
        assertEquals(listOf("send:what is due?", "clear"), calls)
    }
}
