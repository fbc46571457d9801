/*
 * Shows three notes and checks they are drawn pinned first, then newest by `createdAt`, then each
 * card control is used and the callback log compared. A second test checks that an empty note is
 * refused and that a new note gets id 0, an empty title and today's New York date.
 */
package com.example.lyra.ui.notes

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.lyra.data.models.FieldNote
import com.example.lyra.ui.ComposeHostActivity
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp") // every note in view
class NotesScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Pinned has the lowest `createdAt` (0) but must still come first. The rest sort 5 then 1,
     * which gives Pinned, Newest, Older.
     */
    private val notes = listOf(
        FieldNote(id = 1, title = "Older", content = "a", createdAt = 1),
        FieldNote(id = 2, title = "Pinned", content = "b", isPinned = true, createdAt = 0),
        FieldNote(id = 3, title = "Newest", content = "c", createdAt = 5)
    )
    private val calls = mutableListOf<Any>()

    @Test fun pinnedFirstThenNewestAndEachControlCallsBack() {
        rule.setContent {
            NotesScreen(notes, onAddNote = { calls += it }, onDeleteNote = { calls += "delete:$it" }, onTogglePin = { calls += "pin:$it" })
        }
        val tops = listOf("Pinned", "Newest", "Older").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Tops already in ascending order mean the on-screen order is exactly Pinned, Newest,
        // Older.
        assertEquals(tops.sorted(), tops)

        // Only the pinned card shows UNPIN, giving "pin:2".
        rule.onNodeWithText("UNPIN").performClick()
        // Exact matching skips "UNPIN", so the first PIN is on Newest (id 3).
        rule.onAllNodesWithText("PIN").onFirst().performClick()
        // The last DELETE is on Older, the bottom card (id 1).
        rule.onAllNodesWithText("DELETE").onLast().performClick()
        rule.onAllNodesWithText("EDIT").onFirst().performClick()
        // The first EDIT loads the pinned note into the form, and its first editable field holds
        // the title.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Pinned v2")
        rule.onNodeWithText("SAVE NOTE").performClick()
        // The saved note equals the pinned note with only the title changed, so its id, content,
        // pin flag and `createdAt` carry through.
        assertEquals(listOf("pin:2", "pin:3", "delete:1", notes[1].copy(title = "Pinned v2")), calls)
    }

    @Test fun anEmptyNoteIsNotSavedAndANewOneIsDatedToday() {
        rule.setContent { NotesScreen(emptyList(), onAddNote = { calls += it }, onDeleteNote = {}, onTogglePin = {}) }
        // Saving with nothing typed shows the message, and `calls` stays empty, which the
        // `single()` below depends on.
        rule.onNodeWithText("SAVE NOTE").performClick()
        rule.onNodeWithText("Note is empty.").assertExists()
        // The last editable field is the content box. The title is left empty.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Gate code 4711")
        rule.onNodeWithText("SAVE NOTE").performClick()
        val saved = calls.single() as FieldNote
        assertEquals(listOf(0L, "", "Gate code 4711", LocalDate.now(ZoneId.of("America/New_York")).toString()),
            listOf(saved.id, saved.title, saved.content, saved.date))
    }
}
