/*
 * Shows a modal form that creates a new permit or license record or edits an existing one. Each
 * field is held as text in remembered Compose state, seeded from initialPermit or from defaults,
 * and the chips overwrite the category and expiration state directly. On save, the title and
 * expiration date are checked first; then the text is trimmed, most blank optional fields become
 * null, and a copy of the original item (or a newly built one) goes to onSave. Nothing here hides
 * the dialog after save or delete, so the caller's handling of onSave, onDelete and onDismiss
 * decides whether it stays open.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import com.example.lyra.data.models.PermitCategory
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import java.time.LocalDate

/**
 * The opt-in is needed for FlowRow, which wraps the category and preset chips onto extra lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddEditPermitDialog(
    initialPermit: PermitLicenseItem? = null,
    onDismiss: () -> Unit,
    onSave: (PermitLicenseItem) -> Unit,
    onDelete: ((Long) -> Unit)? = null
) {
    // Each field's state is created once per composition of the dialog, and remember has no key. A
    // different initialPermit passed while the dialog stays composed will not reset the fields.
    var title by remember { mutableStateOf(initialPermit?.title ?: "") }
    // New records start with the OTHER category selected, so exactly one chip is always
    // highlighted.
    var category by remember { mutableStateOf(initialPermit?.category ?: PermitCategory.OTHER) }
    var identifyingNumber by remember { mutableStateOf(initialPermit?.identifyingNumber ?: "") }
    var issuingAuthority by remember { mutableStateOf(initialPermit?.issuingAuthority ?: "") }
    // A missing issue date shows as an empty field; the save step turns blank back into null.
    var issueDate by remember { mutableStateOf(initialPermit?.issueDate ?: "") }
    // A new record defaults to one year from today in LocalDate's ISO text form. That matches the
    // "+1 Year" preset string, so that chip starts out highlighted.
    var expirationDate by remember { mutableStateOf(initialPermit?.expirationDate ?: LocalDate.now().plusYears(1).toString()) }
    // The warning window is kept as a string so the user can clear or retype it freely. It is
    // parsed back to an Int only on save, and 60 is used when there is no initial value.
    var renewalWindowDaysStr by remember { mutableStateOf((initialPermit?.renewalWindowDays ?: 60).toString()) }
    var cost by remember { mutableStateOf(initialPermit?.cost ?: "") }
    var requirements by remember { mutableStateOf(initialPermit?.requirements ?: "") }
    var notes by remember { mutableStateOf(initialPermit?.notes ?: "") }

    // Null means no error line is shown. Edits to the title or expiration date clear it, so a
    // stale message disappears once the user reacts to it.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Editing mode changes the header text, the save button label, and whether the delete button
    // can appear.
    val isEditing = initialPermit != null

    // Today's date is remembered so the preset dates stay fixed across recompositions. The preset
    // list is rebuilt on each pass, but always from this same date.
    val today = remember { LocalDate.now() }
    // Each pair is a chip label and its target date. Selecting one writes date.toString() into
    // expirationDate.
    val presetYears = listOf(
        "+1 Year" to today.plusYears(1),
        "+2 Years" to today.plusYears(2),
        "+3 Years" to today.plusYears(3),
        "+5 Years" to today.plusYears(5),
        "+8 Years" to today.plusYears(8)
    )

    // A back press or a tap outside the card calls onDismiss, the same as the Cancel button, and
    // any edits are dropped.
    Dialog(onDismissRequest = onDismiss) {
        // The border and the card use the same 12dp rounded shape, so the outline follows the
        // card's corners.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // Vertical scrolling lets the long form fit inside the dialog on short screens.
            // spacedBy gives a uniform 10dp gap between rows.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The header text changes between add and edit mode.
                Text(
                    text = if (isEditing) "EDIT // PERMIT & CREDENTIAL" else "ADD // PERMIT & CREDENTIAL",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )

                // The error line appears only while a validation message is set, directly under
                // the header.
                errorMessage?.let { error ->
                    Text(text = error, color = lyraAlertRed, style = MaterialTheme.typography.bodySmall)
                }

                // Title
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it; errorMessage = null },
                    label = { Text("Permit / License Title *", fontSize = 13.sp) },
                    placeholder = { Text("e.g. Business License", fontSize = 12.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Category selection chips
                Text(
                    text = "CATEGORY",
                    style = MaterialTheme.typography.labelSmall.copy(color = lyraTextSecondary, fontWeight = FontWeight.Bold)
                )
                // The chips wrap across as many lines as the enum needs, with 6dp gaps in both
                // directions.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // There is one chip per PermitCategory value. Clicking a chip replaces the
                    // single category value, so selection is exclusive, and clicking the selected
                    // chip again leaves it selected.
                    PermitCategory.values().forEach { cat ->
                        FilterChip(
                            selected = category == cat,
                            onClick = { category = cat },
                            label = { Text(cat.displayName(), fontSize = 10.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.Transparent,
                                labelColor = lyraTextSecondary,
                                selectedContainerColor = lyraPrimaryGold.copy(alpha = 0.3f),
                                selectedLabelColor = lyraPrimaryGold
                            )
                        )
                    }
                }

                // The two fields share the row width equally through weight(1f).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This field is not validated. On save it is trimmed and stored as null when
                    // blank.
                    OutlinedTextField(
                        value = identifyingNumber,
                        onValueChange = { identifyingNumber = it },
                        label = { Text("License / Reg Number", fontSize = 13.sp) },
                        modifier = Modifier.weight(1f),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                    // The issuing authority is handled the same way as the number beside it:
                    // trimmed, with blank saved as null.
                    OutlinedTextField(
                        value = issuingAuthority,
                        onValueChange = { issuingAuthority = it },
                        label = { Text("Issuing Authority", fontSize = 13.sp) },
                        modifier = Modifier.weight(1f),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                }

                // The expiration date is free text and is checked only when Save is pressed.
                // Because it is the only required field besides the title, edits here also clear
                // the error.
                OutlinedTextField(
                    value = expirationDate,
                    onValueChange = { expirationDate = it; errorMessage = null },
                    label = { Text("Expiration Date (YYYY-MM-DD) *", fontSize = 13.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Quick expiration presets
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // A chip's selection is decided by string equality with the current text.
                    // Typing a date that equals a preset highlights that chip, and any other text
                    // leaves all of them unselected.
                    presetYears.forEach { (label, date) ->
                        FilterChip(
                            selected = expirationDate == date.toString(),
                            onClick = { expirationDate = date.toString() },
                            label = { Text(label, fontSize = 10.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.Transparent,
                                labelColor = lyraTextSecondary,
                                selectedContainerColor = lyraPrimaryGold.copy(alpha = 0.25f),
                                selectedLabelColor = lyraPrimaryGold
                            )
                        )
                    }
                }

                // Each of the three fields gets one third of the row width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The issue date is stored as trimmed text, with no date parsing; blank
                    // becomes null.
                    OutlinedTextField(
                        value = issueDate,
                        onValueChange = { issueDate = it },
                        label = { Text("Issue Date", fontSize = 13.sp) },
                        placeholder = { Text("YYYY-MM-DD", fontSize = 12.sp) },
                        modifier = Modifier.weight(1f),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                    // Non-numeric input is not blocked here. On save, " 30 " parses to 30, while
                    // "abc" or an empty field falls back to 60. A negative value such as "-5"
                    // parses and is kept.
                    OutlinedTextField(
                        value = renewalWindowDaysStr,
                        onValueChange = { renewalWindowDaysStr = it },
                        label = { Text("Warning Days", fontSize = 13.sp) },
                        modifier = Modifier.weight(1f),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                    // Cost stays text and is not checked as a number; blank is saved as null.
                    OutlinedTextField(
                        value = cost,
                        onValueChange = { cost = it },
                        label = { Text("Cost", fontSize = 13.sp) },
                        placeholder = { Text("0.00", fontSize = 12.sp) },
                        modifier = Modifier.weight(1f),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                }

                // maxLines = 3 caps the field at three lines; longer text scrolls inside the
                // field.
                OutlinedTextField(
                    value = requirements,
                    onValueChange = { requirements = it },
                    label = { Text("Requirements / Renewal Steps", fontSize = 13.sp) },
                    placeholder = { Text("e.g. Continuing education hours", fontSize = 12.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 3,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Notes are trimmed but, unlike the other optional fields, an empty value is saved
                // as an empty string rather than null.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Additional Metadata / Notes", fontSize = 13.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 3,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // This spacer adds extra space before the button row, on top of the column's 10dp
                // spacing.
                Spacer(modifier = Modifier.height(4.dp))

                // Buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Delete appears only when an existing record is being edited and the caller
                    // supplied a handler.
                    if (isEditing && onDelete != null) {
                        // isEditing means initialPermit is non-null here, so the !! does not
                        // throw. Only the record's id is passed out.
                        Button(
                            onClick = { onDelete(initialPermit!!.id) },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = lyraAlertRed.copy(alpha = 0.2f),
                                contentColor = lyraAlertRed
                            )
                        ) {
                            Icon(Icons.Filled.Delete, contentDescription = "Delete", modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("DELETE", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        // This 1dp spacer takes the delete button's place. With SpaceBetween, it
                        // keeps Cancel and Save pushed to the right edge when there is no delete
                        // button.
                        Spacer(modifier = Modifier.width(1.dp))
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cancel calls only onDismiss and does not touch the edited state.
                        OutlinedButton(
                            onClick = onDismiss,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = lyraTextSecondary
                            )
                        ) {
                            Text("CANCEL", fontWeight = FontWeight.Bold)
                        }

                        // Validation runs in order, title first and then the expiration date. Each
                        // return@Button leaves only the click handler, so the dialog stays open
                        // with the message shown. Once both pass, the item is built by copying
                        // initialPermit, or a new item made from the title and date when adding,
                        // with every field overwritten from the form. Any field the form does not
                        // show, such as the id, therefore carries over from the original.
                        Button(
                            onClick = {
                                if (title.isBlank()) {
                                    errorMessage = "Title is required"
                                    return@Button
                                }
                                try {
                                    // The parsed value is discarded; this only checks that the
                                    // text is an ISO date. The stored value is the trimmed string,
                                    // and a month or day without zero padding fails the check.
                                    LocalDate.parse(expirationDate.trim())
                                } catch (e: Exception) {
                                    // This message replaces any earlier one. The title check has
                                    // already passed at this point, so only one error shows at a
                                    // time.
                                    errorMessage = "Expiration date must be formatted YYYY-MM-DD"
                                    return@Button
                                }
                                val parsedRenewalWindow = renewalWindowDaysStr.trim().toIntOrNull() ?: 60

                                val updatedItem = (initialPermit ?: PermitLicenseItem(
                                    title = title.trim(),
                                    expirationDate = expirationDate.trim()
                                )).copy(
                                    title = title.trim(),
                                    category = category,
                                    identifyingNumber = identifyingNumber.trim().ifBlank { null },
                                    issuingAuthority = issuingAuthority.trim().ifBlank { null },
                                    issueDate = issueDate.trim().ifBlank { null },
                                    expirationDate = expirationDate.trim(),
                                    renewalWindowDays = parsedRenewalWindow,
                                    cost = cost.trim().ifBlank { null },
                                    requirements = requirements.trim().ifBlank { null },
                                    notes = notes.trim()
                                )
                                onSave(updatedItem)
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = lyraPrimaryGold,
                                contentColor = Color.Black
                            )
                        ) {
                            // Only the label changes between modes; the same handler runs for add
                            // and edit.
                            Text(if (isEditing) "UPDATE" else "SAVE", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
