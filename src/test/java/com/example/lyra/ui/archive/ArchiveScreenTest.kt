/*
 * Renders the archive screen with two briefing records and checks three things: the record passed
 * second is drawn above the one passed first, its level label is shown, and a record's full text
 * stays hidden until its summary is tapped. Tapping reveals only that record's report. The host
 * rule has order 0, so it wraps the compose rule.
 */
package com.example.lyra.ui.archive

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.ui.ComposeHostActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun newestFirstAndATapOpensTheFullText() {
        rule.setContent {
            ArchiveScreen(listOf(
                BriefingRecord(1, "2026-03-01 07:00", "ROUTINE", "Old news.", "//REPORT 1//"),
                BriefingRecord(2, "2026-03-02 07:00", "FLASH", "Grid down.", "//REPORT 2//")
            ))
        }
        // Returns the top edge of the node that carries the given text, measured in root
        // coordinates. A smaller value means the node sits higher on screen.
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        // Record 2 comes second in the list, so this passes only if the screen reorders the
        // records and puts the 2026-03-02 briefing above the 2026-03-01 one.
        assertTrue(top("Grid down.") < top("Old news."))
        rule.onNodeWithText("FLASH").assertExists()
        // Full report text must be absent before any tap, so the list shows summaries only.
        rule.onNodeWithText("//REPORT 2//").assertDoesNotExist()
        rule.onNodeWithText("Grid down.").performClick()
        rule.onNodeWithText("//REPORT 2//").assertExists()
        // After record 2 is opened, record 1's report must stay hidden, so opening one record does
        // not expand the others.
        rule.onNodeWithText("//REPORT 1//").assertDoesNotExist()
    }
}
