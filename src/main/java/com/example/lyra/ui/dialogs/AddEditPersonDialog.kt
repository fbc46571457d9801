/*
 * A modal form for adding or editing one person together with their birthday; it hands the caller
 * a Person and a matching BIRTHDAY SignificantDate. Every field is remembered Compose state seeded
 * from initialPerson and initialDate, so one composable serves both add mode and edit mode.
 * Nothing is checked while the user types. Pressing save runs the checks in order, and either
 * shows the first failure in errorMsg or builds both objects and passes them to onSave. The dialog
 * keeps no visibility flag of its own, so the caller decides when to stop composing it after
 * onDismiss, onSave or onDelete.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.border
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

/**
 * A null initialPerson means add mode, which changes the title, hides the delete button and makes
 * the saved person's id 0. The delete button appears only when both initialPerson and onDelete are
 * non-null, and it passes the existing person's id.
 */
@Composable
fun AddEditPersonDialog(
    initialPerson: Person? = null,
    initialDate: SignificantDate? = null,
    onDismiss: () -> Unit,
    onSave: (Person, SignificantDate) -> Unit,
    onDelete: ((Long) -> Unit)? = null
) {
    // remember has no keys here, so each field is seeded only on first composition. Passing a
    // different initialPerson while the dialog stays composed does not refresh what is shown.
    var name by remember { mutableStateOf(initialPerson?.displayName ?: "") }
    var fullName by remember { mutableStateOf(initialPerson?.fullName ?: "") }
    var relClass by remember { mutableStateOf(initialPerson?.relationshipClass ?: RelationshipClass.FRIEND) }
    
    // Month, day and year are kept as raw strings so a field can hold empty or partial input. They
    // are parsed only when save is pressed. With no initialDate they start as "1", "1" and "1995".
    var month by remember { mutableStateOf(initialDate?.month?.toString() ?: "1") }
    var day by remember { mutableStateOf(initialDate?.day?.toString() ?: "1") }
    // When an existing date has a null year, this still falls back to "1995". Unchecking "year
    // unknown" therefore shows 1995 rather than an empty field.
    var year by remember { mutableStateOf(initialDate?.year?.toString() ?: "1995") }
    // This is true only for an existing date whose year is null. A new entry (initialDate null)
    // starts with the year known, and so does an existing date that has a year.
    var isYearUnknown by remember { mutableStateOf(initialDate?.year == null && initialDate != null) }
    
    var notes by remember { mutableStateOf(initialPerson?.notes ?: "") }
    // A null value hides the message. Only the save button sets it. Editing a field leaves it in
    // place until the next failed check replaces it.
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // onDismissRequest fires on a back press or a tap outside the card. The typed values are never
    // passed anywhere on that path, so the edits are simply dropped.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // The scroll lets the save and cancel buttons stay reachable when long notes or a
            // small screen push the content past the dialog's height.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = if (initialPerson == null) "ADD PERSON & BIRTHDAY" else "EDIT PERSON & BIRTHDAY",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )

                // A delegated local cannot be smart-cast, hence the !!. The null check just above
                // means a value is present here.
                if (errorMsg != null) {
                    Text(text = errorMsg!!, color = lyraAlertRed, style = MaterialTheme.typography.bodySmall)
                }

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Display Name", color = lyraTextSecondary) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    ),
                    singleLine = true
                )

                OutlinedTextField(
                    value = fullName,
                    onValueChange = { fullName = it },
                    label = { Text("Full Legal Name (Optional)", color = lyraTextSecondary) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    ),
                    singleLine = true
                )

                Text("Relationship Classification", style = MaterialTheme.typography.labelMedium.copy(color = lyraTextSecondary))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // There is one chip per enum constant, in declaration order, and each is
                    // labelled with the raw constant name. Tapping a chip replaces relClass, so
                    // exactly one class is selected at a time.
                    RelationshipClass.values().forEach { rc ->
                        FilterChip(
                            selected = relClass == rc,
                            onClick = { relClass = rc },
                            label = { Text(rc.name) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = lyraPrimaryGold,
                                selectedLabelColor = Color.Black
                            )
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The Number keyboard is only a hint, so pasted or typed non-digits still
                    // reach month and day. They then fail toIntOrNull at save time and produce the
                    // range error.
                    OutlinedTextField(
                        value = month,
                        onValueChange = { month = it },
                        label = { Text("Month (1-12)", color = lyraTextSecondary) },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        ),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = day,
                        onValueChange = { day = it },
                        label = { Text("Day (1-31)", color = lyraTextSecondary) },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        ),
                        singleLine = true
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Toggling the box only hides or shows the year field. The year string is
                    // kept, so checking and then unchecking restores the earlier text.
                    Checkbox(
                        checked = isYearUnknown,
                        onCheckedChange = { isYearUnknown = it },
                        colors = CheckboxDefaults.colors(checkedColor = lyraPrimaryGold)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "Birth year unknown (Age won't be calculated)",
                        style = MaterialTheme.typography.bodySmall.copy(color = lyraTextPrimary)
                    )
                }

                // While the year is marked unknown, the field leaves the composition entirely.
                // Save then ignores the year text and stores a null year.
                if (!isYearUnknown) {
                    OutlinedTextField(
                        value = year,
                        onValueChange = { year = it },
                        label = { Text("Birth Year (e.g. 1995)", color = lyraTextSecondary) },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        ),
                        singleLine = true
                    )
                }

                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Contextual Notes", color = lyraTextSecondary) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    ),
                    singleLine = false
                )

                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In edit mode, the weighted spacer pushes DELETE to the left edge and leaves
                    // cancel and save on the right. Without it, the End arrangement packs all
                    // three buttons to the right.
                    if (initialPerson != null && onDelete != null) {
                        Button(
                            onClick = { onDelete(initialPerson.id) },
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = lyraAlertRed)
                        ) {
                            Text("DELETE")
                        }
                        Spacer(Modifier.weight(1f))
                    }

                    // Cancel calls onDismiss directly, the same as a back press, and discards
                    // edits in the same way.
                    OutlinedButton(
                        onClick = onDismiss,
                        shape = RoundedCornerShape(6.dp)
                    ) {
                        Text("CANCEL", color = lyraTextSecondary)
                    }

                    Spacer(Modifier.width(8.dp))

                    // Once the checks pass, the person keeps initialPerson's id, or 0 in add mode.
                    // The display name and notes are trimmed. A blank full name becomes null. The
                    // date keeps initialDate's id or 0, and takes personId from the person, so a
                    // new person's date carries personId 0. Its description uses the trimmed name:
                    // " Ana " gives "Birthday of Ana". Both objects go to onSave in a single call.
                    Button(
                        onClick = {
                            val m = month.toIntOrNull()
                            val d = day.toIntOrNull()
                            val y = if (isYearUnknown) null else year.toIntOrNull()

                            if (name.isBlank()) {
                                // Checks run in the order name, month, day, year. Each failure
                                // sets its message and returns from the click lambda, so only the
                                // first problem is reported. A name made only of spaces counts as
                                // blank.
                                errorMsg = "Display name cannot be empty."
                                return@Button
                            }
                            if (m == null || m !in 1..12) {
                                // toIntOrNull yields null for "", "1a" or "13.0". Example: "13"
                                // parses but falls outside 1..12.
                                errorMsg = "Month must be between 1 and 12."
                                return@Button
                            }
                            if (d == null || d !in 1..31) {
                                // Day is checked against 1..31 only, independent of the month. For
                                // example, month 4 with day 31 reaches onSave.
                                errorMsg = "Day must be between 1 and 31."
                                return@Button
                            }
                            if (!isYearUnknown) {
                                // In this branch y is null only when the year text failed to
                                // parse. Both bounds are inclusive: "1900" and "2100" pass, while
                                // "95" gives 95 and is rejected.
                                if (y == null || y < 1900 || y > 2100) {
                                    errorMsg = "Please enter a valid 4-digit birth year or select 'Birth year unknown'."
                                    return@Button
                                }
                            }

                            val person = Person(
                                id = initialPerson?.id ?: 0L,
                                displayName = name.trim(),
                                fullName = fullName.trim().takeIf { it.isNotBlank() },
                                relationshipClass = relClass,
                                notes = notes.trim()
                            )

                            val sigDate = SignificantDate(
                                id = initialDate?.id ?: 0L,
                                personId = person.id,
                                dateType = "BIRTHDAY",
                                month = m,
                                day = d,
                                year = y,
                                description = "Birthday of ${person.displayName}"
                            )

                            onSave(person, sigDate)
                        },
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = lyraPrimaryGold,
                            contentColor = Color.Black
                        )
                    ) {
                        Text("SAVE REGISTER")
                    }
                }
            }
        }
    }
}
