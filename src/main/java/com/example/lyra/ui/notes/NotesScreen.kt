/*
 * Field notes are shown and edited on one scrolling screen, with a form card at the top and then
 * one card per note. The form's title, text and error live in local state, along with the note
 * being edited. SAVE NOTE sends either a trimmed copy of that note or a newly built one to
 * onAddNote, and clearForm then resets the form. Each card's pin and delete taps go to the caller
 * by id, while EDIT loads the note into the form. The list is re-sorted from notes on every
 * recomposition.
 */
package com.example.lyra.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.FieldNote
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

// Field notes, pinned first, then newest. The form on top adds a note, or edits the one whose EDIT
// was tapped; a note with neither title nor text is not saved.
@Composable
fun NotesScreen(
    notes: List<FieldNote>,
    onAddNote: (FieldNote) -> Unit,
    onDeleteNote: (Long) -> Unit,
    onTogglePin: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // editing is null for a new note. While it holds a note, the form saves a copy of it, which
    // keeps its id, timestamp, date, createdAt, category, tags and pin state.
    var editing by remember { mutableStateOf<FieldNote?>(null) }
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Descending on a Boolean puts true before false, so pinned notes lead; ties go to the larger
    // createdAt first.
    val sorted = notes.sortedWith(compareByDescending<FieldNote> { it.isPinned }.thenByDescending { it.createdAt })

    // A successful save and CANCEL both call this, so both leave the form empty and back in NEW
    // NOTE mode.
    fun clearForm() { editing = null; title = ""; content = ""; error = null }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(lyraBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "FIELD NOTES",
            style = MaterialTheme.typography.titleLarge.copy(color = lyraPrimaryGold, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
        )
        NoteCard {
            Text(if (editing == null) "NEW NOTE" else "EDIT NOTE", color = lyraTextSecondary, fontWeight = FontWeight.Bold, fontSize = 10.sp, letterSpacing = 1.sp)
            // Typing in either field clears the empty-note error at once.
            OutlinedTextField(value = title, onValueChange = { title = it; error = null }, label = { Text("Title") }, colors = fieldColors(), modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = content, onValueChange = { content = it; error = null }, label = { Text("Note") }, colors = fieldColors(), modifier = Modifier.fillMaxWidth(), minLines = 3)
            error?.let { Text(it, color = lyraAlertRed, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A new note takes its timestamp and date from one US Eastern reading of now, so
                // the two always agree. The timestamp uses a 24-hour clock, so 9:05 pm is written
                // 21:05, and date is the ISO yyyy-MM-dd form. All other FieldNote fields take
                // their constructor defaults.
                Button(
                    onClick = {
                        if (title.isBlank() && content.isBlank()) {
                            // Whitespace-only input counts as blank, so a form holding only spaces
                            // is refused too. return@Button leaves just this click handler, so
                            // nothing is sent and the typed text stays.
                            error = "Note is empty."
                            return@Button
                        }
                        val now = ZonedDateTime.now(ZoneId.of("America/New_York"))
                        onAddNote(
                            editing?.copy(title = title.trim(), content = content.trim())
                                ?: FieldNote(
                                    timestamp = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                                    date = now.toLocalDate().toString(),
                                    title = title.trim(),
                                    content = content.trim()
                                )
                        )
                        clearForm()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold, contentColor = Color.Black)
                ) { Text("SAVE NOTE", fontWeight = FontWeight.Bold) }
                // CANCEL appears only in edit mode; a new note's form has no cancel button.
                if (editing != null) TextButton(onClick = { clearForm() }) { Text("CANCEL", color = lyraTextSecondary) }
            }
        }

        if (sorted.isEmpty()) Text("No field notes yet.", color = lyraTextSecondary, fontSize = 12.sp)
        sorted.forEach { note ->
            NoteCard {
                // For a pinned note the header reads "PINNED · category · timestamp"; a blank
                // timestamp falls back to date.
                Text(
                    (if (note.isPinned) "PINNED · " else "") + "${note.category} · ${note.timestamp.ifBlank { note.date }}",
                    color = if (note.isPinned) lyraPrimaryGold else lyraTextSecondary, fontWeight = FontWeight.Bold, fontSize = 10.sp
                )
                Text(note.title, color = lyraTextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(note.content, color = lyraTextPrimary, fontSize = 12.sp)
                if (note.tags.isNotBlank()) Text(note.tags, color = lyraSecondaryCyan, fontSize = 11.sp)
                Row {
                    // Pin toggling is left to the caller by id, and the new order appears once
                    // notes comes back changed.
                    TextButton(onClick = { onTogglePin(note.id) }) { Text(if (note.isPinned) "UNPIN" else "PIN", color = lyraPrimaryGold, fontSize = 11.sp) }
                    // EDIT copies the note into the form and switches the heading to EDIT NOTE;
                    // any unsaved text already in the form is replaced.
                    TextButton(onClick = { editing = note; title = note.title; content = note.content; error = null }) {
                        Text("EDIT", color = lyraSecondaryCyan, fontSize = 11.sp)
                    }
                    TextButton(onClick = { onDeleteNote(note.id) }) { Text("DELETE", color = lyraAlertRed, fontSize = 11.sp) }
                }
            }
        }
    }
}

/**
 * The 1dp border uses the same 8dp corners as the card shape, so the border and the fill line up.
 */
@Composable
private fun NoteCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = lyraSurface)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/**
 * This is composable because OutlinedTextFieldDefaults.colors is itself composable. The text
 * colour is the same whether or not the field has focus; only the border turns gold on focus.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = lyraTextPrimary,
    unfocusedTextColor = lyraTextPrimary,
    focusedBorderColor = lyraPrimaryGold,
    unfocusedBorderColor = lyraBorder
)
