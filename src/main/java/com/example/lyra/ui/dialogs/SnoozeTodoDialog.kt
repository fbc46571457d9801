/*
 * Shows a modal dialog that postpones a checklist item to a future date. The date comes either
 * from a preset offset relative to currentDate or from ISO text typed by the user. Three
 * remembered state values drive the dialog: the date text, the shift-schedule flag and an error
 * message. The preset chips and the text field both write the same text, so a chip's highlight is
 * derived by comparing its date string with that text. For recurring items, a card offers to move
 * only this occurrence or the whole schedule. Nothing reaches the caller until SNOOZE parses and
 * validates the text, and then onSnooze and onDismiss run in that order.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import java.time.LocalDate
import kotlin.ranges.coerceAtLeast

/**
 * Only item.title and item.recurrenceType are read. currentDate is the reference for every preset,
 * for the day-offset preview and for the strictly-after check on submit. onSnooze receives the
 * parsed date and the flag. The flag stays false unless the user chose the second option while the
 * recurrence card was shown.
 */
@Composable
fun SnoozeTodoDialog(
    item: ChecklistItem,
    currentDate: LocalDate,
    onDismiss: () -> Unit,
    onSnooze: (LocalDate, Boolean) -> Unit
) {
    // The text starts at the day after currentDate, so the "+1 Day" chip shows as selected when
    // the dialog opens. remember has no keys here, so a new currentDate passed while the dialog
    // stays open does not reset the text.
    var customDateStr by remember { mutableStateOf(currentDate.plusDays(1).toString()) }
    // The flag is passed unchanged as the second argument to onSnooze. Only the radio rows inside
    // the recurrence card can set it to true.
    var shiftSchedule by remember { mutableStateOf(false) } // false = this instance only, true = shift all future
    // Holds the last validation failure, and null hides the red text. Every chip tap and every
    // text edit clears it, so a message lasts only until the next input.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Every recurrence type other than SPECIFIC_DATE counts as recurring and gets the timeline
    // card.
    val isRecurring = item.recurrenceType != RecurrenceType.SPECIFIC_DATE

    // The presets are rebuilt on each recomposition from currentDate. plusMonths clamps to the
    // last valid day of the target month, so a currentDate on the 31st moves to the 30th, 29th or
    // 28th when the next month is shorter.
    val quickOptions = listOf(
        "+1 Day" to currentDate.plusDays(1),
        "+3 Days" to currentDate.plusDays(3),
        "+1 Week" to currentDate.plusWeeks(1),
        "+2 Weeks" to currentDate.plusWeeks(2),
        "+1 Month" to currentDate.plusMonths(1)
    )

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
                    text = "SNOOZE // SUSPEND TASK",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )

                Text(
                    text = item.title,
                    style = MaterialTheme.typography.bodyMedium.copy(color = lyraTextPrimary, fontWeight = FontWeight.Bold)
                )

                Text(
                    text = "Postpone this task until a future date. It will not appear on daily lists until that date arrives.",
                    style = MaterialTheme.typography.bodySmall.copy(color = lyraTextSecondary)
                )

                // errorMessage is a delegated property, so Kotlin cannot smart-cast it after the
                // null check, hence the !! on the next read.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage!!,
                        color = lyraAlertRed,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Text(
                    text = "QUICK PRESETS",
                    style = MaterialTheme.typography.labelSmall.copy(color = lyraTextSecondary, fontWeight = FontWeight.Bold)
                )

                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // No selection index is stored. A chip is highlighted whenever the text
                    // exactly equals its date string, including when the user types that date by
                    // hand. The comparison does not trim, so surrounding spaces leave every chip
                    // unselected.
                    quickOptions.forEach { (label, date) ->
                        val isSelected = customDateStr == date.toString()
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                customDateStr = date.toString()
                                errorMessage = null
                            },
                            label = { Text(text = label, fontSize = 11.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.Transparent,
                                labelColor = lyraTextSecondary,
                                selectedContainerColor = lyraPrimaryGold.copy(alpha = 0.3f),
                                selectedLabelColor = lyraPrimaryGold
                            )
                        )
                    }
                }

                // The text is not checked while typing. It is parsed only for the offset preview
                // below and again when SNOOZE is pressed.
                OutlinedTextField(
                    value = customDateStr,
                    onValueChange = {
                        customDateStr = it
                        errorMessage = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ISO Format (YYYY-MM-DD)") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Recurrence Timeline Options
                if (isRecurring) {
                    // This parse runs on every recomposition so the shift label can preview the
                    // offset. Any parse exception turns into null instead of reaching the UI.
                    val parsedDate = try {
                        LocalDate.parse(customDateStr.trim())
                    } catch (e: Exception) {
                        null
                    }
                    // The preview counts days from currentDate to the parsed date and never shows
                    // less than 1. For example, the "+2 Weeks" preset gives 14, text equal to
                    // currentDate gives 1, and unparsable text also gives 1. The label can
                    // therefore show +1d for input that the SNOOZE button will still reject.
                    val diffDays = if (parsedDate != null) {
                        java.time.temporal.ChronoUnit.DAYS.between(currentDate, parsedDate).coerceAtLeast(1L)
                    } else 1L

                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = lyraBackground)
                    ) {
                        Column(
                            modifier = Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(
                                text = "RECURRENCE TIMELINE ACTION",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = lyraPrimaryGold,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = 0.5.sp
                                )
                            )

                            // Option 1: This Instance Only
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { shiftSchedule = false },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Both the radio button and the whole row set the same flag, so
                                // the two options are mutually exclusive and tapping anywhere on
                                // the row works.
                                RadioButton(
                                    selected = !shiftSchedule,
                                    onClick = { shiftSchedule = false },
                                    colors = RadioButtonDefaults.colors(selectedColor = lyraPrimaryGold)
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Column {
                                    Text(
                                        text = "This instance only (Recommended)",
                                        style = MaterialTheme.typography.bodySmall.copy(color = lyraTextPrimary, fontWeight = FontWeight.Bold)
                                    )
                                    Text(
                                        text = "Postpones this occurrence. Cadence resumes on original recurring schedule.",
                                        style = MaterialTheme.typography.labelSmall.copy(color = lyraTextSecondary, fontSize = 10.sp)
                                    )
                                }
                            }

                            // Option 2: Shift Timeline
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { shiftSchedule = true },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The selected state is the plain flag, the mirror of the first
                                // option's !shiftSchedule, so exactly one option is always marked.
                                RadioButton(
                                    selected = shiftSchedule,
                                    onClick = { shiftSchedule = true },
                                    colors = RadioButtonDefaults.colors(selectedColor = lyraPrimaryGold)
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Column {
                                    // The label uses the clamped preview value, so it updates live
                                    // as chips are tapped or the text is edited.
                                    Text(
                                        text = "Shift entire repeating schedule (+${diffDays}d)",
                                        style = MaterialTheme.typography.bodySmall.copy(color = lyraTextPrimary, fontWeight = FontWeight.Bold)
                                    )
                                    Text(
                                        text = "Permanently moves the recurring timeline forward so all future cycles shift by +$diffDays days.",
                                        style = MaterialTheme.typography.labelSmall.copy(color = lyraTextSecondary, fontSize = 10.sp)
                                    )
                                }
                            }
                        }
                    }
                }

                // Adds a little extra gap above the action row on top of the column's 12.dp
                // spacing.
                Spacer(modifier = Modifier.height(4.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel only calls onDismiss, and tapping outside the dialog does the same
                    // through onDismissRequest. Neither path calls onSnooze.
                    OutlinedButton(
                        onClick = onDismiss,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraTextSecondary)
                    ) {
                        Text("CANCEL")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Submission parses the trimmed text, then requires a date strictly after
                    // currentDate. Each failure writes errorMessage and leaves the lambda through
                    // return@Button, so the dialog stays open. Only a valid date reaches onSnooze,
                    // and onDismiss runs after it returns.
                    Button(
                        onClick = {
                            val parsed = try {
                                // Trimming here accepts input with surrounding spaces, even though
                                // such text never highlights a preset chip.
                                LocalDate.parse(customDateStr.trim())
                            } catch (e: Exception) {
                                null
                            }
                            if (parsed == null) {
                                errorMessage = "Invalid date format. Use YYYY-MM-DD"
                                return@Button
                            }
                            if (!parsed.isAfter(currentDate)) {
                                errorMessage = "Snooze date must be after current date ($currentDate)"
                                return@Button
                            }
                            onSnooze(parsed, shiftSchedule)
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = lyraPrimaryGold,
                            contentColor = Color.Black
                        )
                    ) {
                        Text("SNOOZE")
                    }
                }
            }
        }
    }
}
