/*
 * Shows a modal form for creating a new SpecialAttentionItem or editing an existing one. Each
 * field is copied into local Compose state when the dialog first composes, and edits stay local
 * until Save. On Save, the name is checked, the values are trimmed, and one new item is built and
 * passed to onSave. Cancel and outside dismissal call onDismiss. Delete passes only the item's id
 * to onDelete. Neither Save nor Delete calls onDismiss, so the caller must remove the dialog from
 * composition after handling either callback.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.lyra.data.models.AttentionCategory
import com.example.lyra.data.models.AttentionScope
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

/**
 * A null initialItem puts the form in create mode. A non-null one pre-fills the fields, keeps its
 * id and dates, and lets the delete button appear when onDelete is also given.
 */
@Composable
fun AddEditSpecialAttentionDialog(
    initialItem: SpecialAttentionItem? = null,
    onDismiss: () -> Unit,
    onSave: (SpecialAttentionItem) -> Unit,
    onDelete: ((Long) -> Unit)? = null
) {
    // remember has no key here, so these values are seeded from initialItem only on first
    // composition. If a different initialItem is passed while the dialog stays composed, the
    // fields keep the earlier values.
    var name by remember { mutableStateOf(initialItem?.name ?: "") }
    // New items start with the TOPIC category and BOTH scope. An edited item keeps its stored
    // choices.
    var category by remember { mutableStateOf(initialItem?.category ?: AttentionCategory.TOPIC) }
    var scope by remember { mutableStateOf(initialItem?.scope ?: AttentionScope.BOTH) }
    var notes by remember { mutableStateOf(initialItem?.notes ?: "") }
    var locationQuery by remember { mutableStateOf(initialItem?.locationQuery ?: "") }
    var exitCondition by remember { mutableStateOf(initialItem?.exitCondition ?: "") }
    // New items start active, so they are switched on unless the user turns the switch off.
    var isActive by remember { mutableStateOf(initialItem?.isActive ?: true) }

    // A null value hides the error line. Only the Save validation sets it, and nothing in this
    // dialog sets it back to null, so the message stays visible after the name is corrected.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Back presses and taps outside the card go to onDismissRequest, which drops all local edits
    // just as Cancel does.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // Scrolling keeps the buttons reachable on short screens, since the notes field alone
            // can grow to five lines.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The title reflects the mode: it depends only on whether initialItem is null, not
                // on what has been typed.
                Text(
                    text = if (initialItem == null) "NEW STRATEGIC WATCHLIST TOPIC" else "EDIT WATCHLIST TOPIC",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )

                // errorMessage is a delegated property, so Kotlin cannot smart-cast it. The null
                // check here is what guards the !! below.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage!!,
                        color = lyraAlertRed,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // The asterisk marks the only required field. The raw text, including spaces, is
                // kept while typing and trimmed only when saving.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Tracking Topic / Watchlist Item *") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    ),
                    singleLine = true
                )

                Text(
                    text = "Category",
                    style = MaterialTheme.typography.labelMedium.copy(color = lyraTextSecondary)
                )
                // FlowRow wraps the category chips onto extra lines when they do not fit in the
                // dialog width.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // One chip is drawn per enum constant, in declaration order, and labelled with
                    // its raw constant name. Because category holds a single value, exactly one
                    // chip shows as selected.
                    AttentionCategory.values().forEach { topic ->
                        FilterChip(
                            selected = category == topic,
                            onClick = { category = topic },
                            label = { Text(topic.name) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = lyraPrimaryGold,
                                selectedLabelColor = Color.Black
                            )
                        )
                    }
                }

                Text(
                    text = "Horizon Scope",
                    style = MaterialTheme.typography.labelMedium.copy(color = lyraTextSecondary)
                )
                // A plain Row is used here, so all scope chips stay on one line and do not wrap.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Clicking a chip replaces scope, so choices are exclusive rather than
                    // toggled.
                    AttentionScope.values().forEach { scopeChoice ->
                        FilterChip(
                            selected = scope == scopeChoice,
                            onClick = { scope = scopeChoice },
                            label = { Text(scopeChoice.name) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = lyraPrimaryGold,
                                selectedLabelColor = Color.Black
                            )
                        )
                    }
                }

                // Notes are saved trimmed but never turned into null, so an empty field is stored
                // as an empty string.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Capture / Notes / Watchpoints") },
                    placeholder = { Text("Context, sources or points to watch") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    maxLines = 5,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // A blank location is saved as null rather than an empty string. For example, "
                // " becomes null.
                OutlinedTextField(
                    value = locationQuery,
                    onValueChange = { locationQuery = it },
                    label = { Text("Geofence Query / Location") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    ),
                    singleLine = true
                )

                // The exit condition is handled like the location: trimmed, and saved as null when
                // blank.
                OutlinedTextField(
                    value = exitCondition,
                    onValueChange = { exitCondition = it },
                    label = { Text("Exit Condition / Mobilization Trigger") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    ),
                    singleLine = true
                )

                // SpaceBetween pushes the label column to the left and the switch to the right
                // edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "Active Surveillance",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = lyraTextPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            text = "Incorporate in Homeland briefings and AI intelligence",
                            style = MaterialTheme.typography.bodySmall.copy(color = lyraTextSecondary)
                        )
                    }
                    // The switch only changes local state. The new value reaches the caller only
                    // through the item built on Save.
                    Switch(
                        checked = isActive,
                        onCheckedChange = { isActive = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.Black,
                            checkedTrackColor = lyraPrimaryGold
                        )
                    )
                }

                Spacer(Modifier.height(8.dp))

                // End arrangement puts Cancel and Save on the right when there is no delete
                // button.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The delete button needs both an existing item and a handler, so it never
                    // appears in create mode. It passes only initialItem.id and ignores any
                    // unsaved edits.
                    if (initialItem != null && onDelete != null) {
                        Button(
                            onClick = { onDelete(initialItem.id) },
                            colors = ButtonDefaults.buttonColors(containerColor = lyraAlertRed)
                        ) {
                            Text("DELETE TOPIC", fontWeight = FontWeight.Bold)
                        }
                        // This weighted spacer takes the free width, which pins Delete to the left
                        // and keeps Cancel and Save on the right.
                        Spacer(Modifier.weight(1f))
                    }

                    // Cancel uses the same callback as outside dismissal, so local edits are
                    // dropped without calling onSave.
                    OutlinedButton(
                        onClick = onDismiss,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraTextSecondary)
                    ) {
                        Text("CANCEL")
                    }

                    // This gap separates Cancel from Save in both modes.
                    Spacer(Modifier.width(8.dp))

                    // A new item is built rather than a copy of initialItem. It keeps the old id,
                    // or 0L in create mode, and carries startDate and endDate over unchanged,
                    // which are null for new items. For example, name "  Grid ", location "   "
                    // and notes " x " produce name "Grid", locationQuery null and notes "x".
                    Button(
                        onClick = {
                            if (name.isBlank()) {
                                // isBlank also rejects names made only of spaces, such as "   ",
                                // which trim would otherwise turn into an empty name.
                                errorMessage = "Topic name cannot be empty"
                                // This return leaves only the click lambda, so onSave is not
                                // called and the typed values stay in the form.
                                return@Button
                            }
                            
                            val itemToSave = SpecialAttentionItem(
                                id = initialItem?.id ?: 0L,
                                name = name.trim(),
                                category = category,
                                scope = scope,
                                locationQuery = locationQuery.trim().takeIf { it.isNotBlank() },
                                startDate = initialItem?.startDate,
                                endDate = initialItem?.endDate,
                                exitCondition = exitCondition.trim().takeIf { it.isNotBlank() },
                                notes = notes.trim(),
                                isActive = isActive
                            )
                            onSave(itemToSave)
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold)
                    ) {
                        // Black text keeps the label readable on the gold button colour used for
                        // the selected chips and the switch track.
                        Text("SAVE TOPIC", fontWeight = FontWeight.Bold, color = Color.Black)
                    }
                }
            }
        }
    }
}
