/*
 * Shows a modal form for creating or editing a multi-day event, covering title, category, start
 * and end dates, location and notes. Each field lives in remembered Compose state that is seeded
 * once from initialEvent, and the text fields write back to that state on every keystroke. Save
 * trims and checks the title and both dates, and shows the first failure in a red line under the
 * header. It calls onSave with a newly built MultiDayEvent only when every check passes. Cancel
 * and outside taps call onDismiss, and Delete passes the event id to onDelete; none of these
 * handlers hides the dialog itself, so the caller must stop showing it.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.lyra.data.models.EventCategory
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import java.time.LocalDate

/**
 * Passing a null initialEvent puts the dialog in create mode: the header reads "NEW MULTI-DAY
 * EVENT", the saved id becomes 0L, and no Delete button is shown. Delete also needs a non-null
 * onDelete, so an edit dialog can hide deletion by leaving that parameter out.
 */
@Composable
fun AddEditEventDialog(
    initialEvent: MultiDayEvent? = null,
    onDismiss: () -> Unit,
    onSave: (MultiDayEvent) -> Unit,
    onDelete: ((Long) -> Unit)? = null
) {
    // remember has no keys, so these states read initialEvent only on first composition. If the
    // caller swaps in a different event while the dialog stays composed, the fields keep their old
    // contents.
    val titleState = remember { mutableStateOf(initialEvent?.title ?: "") }
    // A new event starts as VACATION, which is one of the chips offered below, so one chip is
    // always selected at first.
    val categoryState = remember { mutableStateOf(initialEvent?.category ?: EventCategory.VACATION) }
    
    // New events default to today through one week ahead
    val initialStart = initialEvent?.startDate ?: LocalDate.now().toString()
    // LocalDate.toString gives the ISO yyyy-MM-dd form that Save later parses, so the defaults
    // pass validation unchanged. The end date is the start plus 7 days. These two values are
    // recomputed on every recomposition but only used by the first remember.
    val initialEnd = initialEvent?.endDate ?: LocalDate.now().plusDays(7).toString()
    
    // Dates are held as raw strings rather than LocalDate so the user can type partial or invalid
    // text freely. Parsing waits until Save.
    val startDateStrState = remember { mutableStateOf(initialStart) }
    val endDateStrState = remember { mutableStateOf(initialEnd) }
    
    val locationState = remember { mutableStateOf(initialEvent?.location ?: "") }
    val notesState = remember { mutableStateOf(initialEvent?.notes ?: "") }
    
    // Null hides the banner. Only Save's failed checks write to it, and each failure replaces the
    // previous message.
    val errorMessageState = remember { mutableStateOf<String?>(null) }

    Dialog(onDismissRequest = onDismiss) {
        // The border modifier uses the same 12dp rounded shape as the card so the outline follows
        // the clipped corners.
        Card(
            colors = CardDefaults.cardColors(containerColor = lyraSurface),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(12.dp))
        ) {
            // The vertical scroll keeps every field and the action row reachable when the dialog
            // is taller than the window, for example when the keyboard is open.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Header
                Text(
                    text = if (initialEvent == null) "NEW MULTI-DAY EVENT" else "EDIT EVENT / VACATION",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )

                // Error text banner
                if (errorMessageState.value != null) {
                    // The enclosing null check reads the same state in the same composition, which
                    // is what makes the non-null assertion hold here.
                    Text(
                        text = errorMessageState.value!!,
                        color = lyraAlertRed,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Event Title Field
                OutlinedTextField(
                    value = titleState.value,
                    onValueChange = { titleState.value = it },
                    label = { Text("Event Title") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Event Type/Category selector row
                Text(
                    text = "Category",
                    style = MaterialTheme.typography.labelMedium.copy(color = lyraTextSecondary)
                )
                // Eight chips usually don't fit across the dialog, so the row scrolls sideways
                // instead of wrapping.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only these eight categories can be chosen. An existing event whose category
                    // is not in this list shows no selected chip, but it keeps that category on
                    // save unless the user taps a chip.
                    val limitedCategories = listOf(
                        EventCategory.PERSONAL,
                        EventCategory.VACATION,
                        EventCategory.TRAVEL,
                        EventCategory.WORK,
                        EventCategory.SITUATION,
                        EventCategory.OBSERVANCE,
                        EventCategory.OPERATION,
                        EventCategory.CUSTOM
                    )
                    // Selection is single-choice: tapping a chip replaces the stored category, and
                    // tapping the selected chip again leaves it selected.
                    limitedCategories.forEach { cat ->
                        FilterChip(
                            selected = (categoryState.value == cat),
                            onClick = { categoryState.value = cat },
                            label = { Text(cat.name) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = lyraPrimaryGold,
                                selectedLabelColor = Color.Black
                            )
                        )
                    }
                }

                // Dates row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both date fields take weight 1f, so they split the row width evenly after
                    // the 10dp gap.
                    OutlinedTextField(
                        value = startDateStrState.value,
                        onValueChange = { startDateStrState.value = it },
                        label = { Text("Start Date (YYYY-MM-DD)") },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                    OutlinedTextField(
                        value = endDateStrState.value,
                        onValueChange = { endDateStrState.value = it },
                        label = { Text("End Date (YYYY-MM-DD)") },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                }

                // Location Field
                OutlinedTextField(
                    value = locationState.value,
                    onValueChange = { locationState.value = it },
                    label = { Text("Location") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Notes Field
                OutlinedTextField(
                    value = notesState.value,
                    onValueChange = { notesState.value = it },
                    label = { Text("Notes") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // This adds 8dp on top of the column's 12dp spacing, so the buttons sit 20dp below
                // the notes field.
                Spacer(modifier = Modifier.height(8.dp))

                // Action Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Delete Button (only if editing existing)
                    if (initialEvent != null && onDelete != null) {
                        // initialEvent is a read-only parameter, so the null check above lets the
                        // lambda read its id directly. Deleting does not go through the Save
                        // validation.
                        Button(
                            onClick = { onDelete(initialEvent.id) },
                            colors = ButtonDefaults.buttonColors(containerColor = lyraAlertRed),
                            shape = RoundedCornerShape(6.dp)
                        ) {
                            Text("DELETE", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                        // The weighted spacer takes the free width, which keeps Delete at the left
                        // edge and pushes Cancel and Save to the right. Without Delete,
                        // Arrangement.End right-aligns the two remaining buttons.
                        Spacer(modifier = Modifier.weight(1f))
                    }

                    // Cancel
                    OutlinedButton(
                        onClick = onDismiss,
                        shape = RoundedCornerShape(6.dp)
                    ) {
                        Text("CANCEL", color = lyraTextPrimary)
                    }

                    // This sets a fixed 8dp gap between Cancel and Save whether or not Delete is
                    // shown.
                    Spacer(modifier = Modifier.width(8.dp))

                    // Save
                    Button(
                        onClick = {
                            val title = titleState.value.trim()
                            if (title.isBlank()) {
                                // The title is trimmed before the blank check, so a title of only
                                // spaces is rejected. The trimmed text is what gets saved.
                                errorMessageState.value = "Title cannot be empty."
                                // An early return from the click lambda leaves every state
                                // untouched and calls no callback, so the user can correct the
                                // field and press Save again.
                                return@Button
                            }
                            
                            val startDateStr = startDateStrState.value.trim()
                            val endDateStr = endDateStrState.value.trim()
                            
                            try {
                                // LocalDate.parse uses the strict ISO local-date format. A month
                                // or day without a leading zero, or a day that doesn't exist in
                                // that month, throws and lands in the catch below.
                                val parsedStart = LocalDate.parse(startDateStr)
                                // The parsed dates are used only for checking. The event stores
                                // the trimmed strings, which can be passed through unchanged
                                // because they have just parsed as ISO dates.
                                val parsedEnd = LocalDate.parse(endDateStr)
                                
                                // isBefore is strict, so equal start and end dates pass, giving a
                                // one-day event. An end date one day before the start is rejected.
                                if (parsedEnd.isBefore(parsedStart)) {
                                    errorMessageState.value = "End date must be on or after start date."
                                    return@Button
                                }
                            } catch (e: Exception) {
                                // Any exception from either parse, whether it comes from the start
                                // or the end field, gives this same format message.
                                errorMessageState.value = "Please enter dates in YYYY-MM-DD format."
                                return@Button
                            }

                            val updatedEvent = MultiDayEvent(
                                id = initialEvent?.id ?: 0L,
                                title = title,
                                startDate = startDateStr,
                                endDate = endDateStr,
                                category = categoryState.value,
                                location = locationState.value.trim().ifBlank { null },
                                notes = notesState.value.trim(),
                                true
                            )
                            onSave(updatedEvent)
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = lyraPrimaryGold,
                            contentColor = Color.Black
                        ),
                        shape = RoundedCornerShape(6.dp)
                    ) {
                        // Pressing this builds the event from the trimmed fields. A blank location
                        // is stored as null, while blank notes are stored as an empty string. The
                        // id is kept when editing and is 0L when creating.
                        Text("SAVE", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
