package com.example.lyra.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import java.time.LocalDate

/**
 * Snooze/postpone dialog with preset date selection and an option to also postpone the linked todo.
 */
@Composable
fun SnoozeReminderDialog(
    item: ReminderItem,
    currentDate: LocalDate,
    onDismiss: () -> Unit,
    onSnooze: (LocalDate, Boolean) -> Unit
) {
    // Starts one day after currentDate in ISO form, so the "+1 Day" chip is highlighted on first
    // display. remember has no keys, so a later change to currentDate or item while the dialog
    // stays composed does not reset this text.
    var customDateStr by remember { mutableStateOf(currentDate.plusDays(1).toString()) }
    var alsoSnoozeLinkedTodo by remember { mutableStateOf(item.linkedTodoId != null) }
    // Null hides the error text. Only a failed parse in the Snooze handler sets it, and both chip
    // taps and text edits reset it to null.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Rebuilt on every recomposition from currentDate. plusMonths clamps to the last valid day, so
    // the 31st of a month followed by a 30-day month yields the 30th.
    val quickOptions = listOf(
        "+1 Day" to currentDate.plusDays(1),
        "+3 Days" to currentDate.plusDays(3),
        "+1 Week" to currentDate.plusWeeks(1),
        "+2 Weeks" to currentDate.plusWeeks(2),
        "+1 Month" to currentDate.plusMonths(1)
    )

    // onDismissRequest routes a back press or outside tap to the same callback as Cancel.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "SNOOZE NOTIFICATION // REMINDER",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = lyraTextPrimary,
                        fontWeight = FontWeight.Bold
                    )
                )
                Text(
                    text = "Postpone this reminder until a future date. It will remain dormant until that date arrives.",
                    style = MaterialTheme.typography.bodySmall.copy(color = lyraTextSecondary)
                )

                // Quick postpone chips row
                Text(
                    text = "QUICK POSTPONE",
                    style = MaterialTheme.typography.labelSmall.copy(color = lyraTextSecondary, fontWeight = FontWeight.Bold)
                )

                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A chip counts as selected when its ISO string equals the typed text exactly.
                    // Typing the same date by hand also lights the chip, but leading or trailing
                    // spaces do not, even though the Snooze handler's trim would still accept that
                    // text. The five offsets differ, so at most one chip is selected at a time.
                    quickOptions.forEach { (label, date) ->
                        val isSelected = customDateStr == date.toString()
                        // The border repeats the isSelected comparison so the gold outline matches
                        // the filled selected state.
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                customDateStr = date.toString()
                                errorMessage = null
                            },
                            label = {
                                Text(
                                    text = label,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = lyraSurface,
                                labelColor = lyraTextPrimary,
                                selectedContainerColor = lyraPrimaryGold,
                                selectedLabelColor = Color.Black
                            ),
                            border = BorderStroke(1.dp, if (customDateStr == date.toString()) lyraPrimaryGold else lyraBorder)
                        )
                    }
                }

                // Free text is not checked while typing; validation happens only in the Snooze
                // handler. Any keystroke drops a stale error message.
                OutlinedTextField(
                    value = customDateStr,
                    onValueChange = {
                        customDateStr = it
                        errorMessage = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Custom date (YYYY-MM-DD)") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Visual Cascade Option
                if (item.linkedTodoId != null) {
                    // Tapping anywhere on the row flips the flag, and the Checkbox also updates it
                    // directly, so both paths keep one shared value.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { alsoSnoozeLinkedTodo = !alsoSnoozeLinkedTodo }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = alsoSnoozeLinkedTodo,
                            onCheckedChange = { alsoSnoozeLinkedTodo = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = lyraSecondaryCyan,
                                uncheckedColor = lyraTextSecondary
                            )
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Column {
                            Text(
                                text = "Push back linked task simultaneously",
                                color = lyraSecondaryCyan,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Interpolates the raw text, so before Snooze is pressed this caption
                            // can show unparsed or malformed input.
                            Text(
                                text = "Linked Todo #${item.linkedTodoId} will also be postponed to ${customDateStr}",
                                color = lyraTextSecondary,
                                fontSize = 10.sp
                            )
                        }
                    }
                }

                // Rendered just above the buttons, and only while a parse failure is pending.
                errorMessage?.let {
                    Text(
                        text = it,
                        color = lyraAlertRed,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel only reports dismissal and never calls onSnooze, so no date or flag
                    // reaches the caller.
                    OutlinedButton(
                        onClick = onDismiss,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = lyraTextSecondary
                        )
                    ) {
                        Text("Cancel")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Snooze is the only place the text becomes a LocalDate. The dialog does not
                    // close itself on success; it remains visible until the caller stops composing
                    // it.
                    Button(
                        onClick = {
                            try {
                                // trim tolerates surrounding whitespace. LocalDate.parse expects
                                // strict ISO year-month-day with two-digit month and day, so a
                                // single-digit month or day fails. No comparison with currentDate
                                // is made here, so today or an earlier date is passed on
                                // unchanged.
                                val parsed = LocalDate.parse(customDateStr.trim())
                                // Runs only after a successful parse, handing over the parsed date
                                // and the current checkbox state in one call.
                                onSnooze(parsed, alsoSnoozeLinkedTodo)
                            } catch (ex: Exception) {
                                // The catch covers any Exception in the try block, including one
                                // thrown from inside onSnooze, and each one produces this same
                                // format message.
                                errorMessage = "Invalid date format. Use YYYY-MM-DD."
                            }
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = lyraPrimaryGold,
                            contentColor = Color.Black
                        )
                    ) {
                        // The button stays enabled whatever the text holds, since invalid input is
                        // reported only after pressing it.
                        Text("Snooze")
                    }
                }
            }
        }
    }
}
