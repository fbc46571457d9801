/*
 * Shows a dialog that creates a new checklist task or edits an existing one, and hands the
 * finished ChecklistItem back to the caller. Every editable field lives in local Compose state,
 * seeded once from initialItem or from defaults. The category and recurrence chips change that
 * state, and the chosen recurrence type decides which extra fields are shown. The save button
 * checks only the fields that belong to the chosen type, stopping at the first failure. It then
 * builds a fresh item, keeps completion and snooze history from initialItem, calls onSave and then
 * onDismiss. The delete path calls onDelete and then onDismiss in the same order.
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
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import java.time.LocalDate
import kotlin.collections.minus
import kotlin.collections.plus

/**
 * A null initialItem means create mode: the header says "NEW TASK", the id is 0L and the history
 * fields start empty. The delete button appears only when initialItem and onDelete are both
 * non-null. The dialog never stores anything itself; saving and deleting are left to the caller's
 * callbacks.
 */
@Composable
fun AddEditChecklistDialog(
    initialItem: ChecklistItem? = null,
    onDismiss: () -> Unit,
    onSave: (ChecklistItem) -> Unit,
    onDelete: ((Long) -> Unit)? = null
) {
    // These remember calls have no key, so each field reads initialItem only on first composition.
    // If the caller passes a different item while the dialog stays open, the fields keep their old
    // values.
    var title by remember { mutableStateOf(initialItem?.title ?: "") }
    // Category is a plain string. A stored category that isn't in the chip list leaves no chip
    // selected, but it is still saved unchanged unless the user picks another chip.
    var category by remember { mutableStateOf(initialItem?.category ?: "CHORE") }
    var recurrenceType by remember { mutableStateOf(initialItem?.recurrenceType ?: RecurrenceType.DAILY) }
    
    // Parse initial days of week
    val initialDaysList = remember(initialItem) {
        // Splits on commas and spaces, trims, uppercases and drops empty pieces. For example,
        // "Mon, Wed" splits into "Mon", "" and "Wed", which become "MON" and "WED". A null item or
        // a null daysOfWeek gives an empty list.
        initialItem?.daysOfWeek?.split(",", " ")?.map { it.trim().uppercase() }?.filter { it.isNotEmpty() } ?: emptyList()
    }
    // The working set of selected days. It can hold short names such as "MON" loaded from an
    // existing item, as well as full names such as "MONDAY" added through the chips.
    var selectedDays by remember { mutableStateOf(initialDaysList.toSet()) }

    // Numeric fields are kept as raw text so the user can type freely. They are parsed only on
    // save. The fallbacks are an interval of 14 and day 1 of the month.
    var intervalDaysStr by remember { mutableStateOf(initialItem?.intervalDays?.toString() ?: "14") }
    // Both date fields default to today's ISO text from LocalDate.now(), so a new task is already
    // in a format that passes the save checks.
    var anchorDateStr by remember { mutableStateOf(initialItem?.anchorDate ?: LocalDate.now().toString()) }
    var specificDateStr by remember { mutableStateOf(initialItem?.specificDate ?: LocalDate.now().toString()) }
    var dayOfMonthStr by remember { mutableStateOf(initialItem?.dayOfMonth?.toString() ?: "1") }
    // Free text with no format check. A blank value is saved as null.
    var timeOfDay by remember { mutableStateOf(initialItem?.timeOfDay ?: "") }
    var notes by remember { mutableStateOf(initialItem?.notes ?: "") }
    // New tasks start active. For an existing item, the stored flag is kept until the switch
    // changes it.
    var isActive by remember { mutableStateOf(initialItem?.isActive ?: true) }

    // Written only by the save handler's checks. Each later failure replaces the message, and it
    // stays on screen until one of them overwrites it or the dialog closes.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The order of this list sets the order of the chips. These strings are the exact values
    // written to category.
    val categories = listOf("CHORE", "FINANCIAL", "HEALTH", "OPERATIONAL", "LOGISTICS")
    // Each pair is the stored full name and the chip's short label. The uppercased short label
    // also matches the short forms parsed from existing items.
    val daysOfWeekOptions = listOf(
        "MONDAY" to "Mon",
        "TUESDAY" to "Tue",
        "WEDNESDAY" to "Wed",
        "THURSDAY" to "Thu",
        "FRIDAY" to "Fri",
        "SATURDAY" to "Sat",
        "SUNDAY" to "Sun"
    )

    // A tap outside the dialog or a back press calls onDismiss straight away, so any edits are
    // dropped without running the save checks.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, LyraBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = LyraSurface)
        ) {
            // The column scrolls because the extra recurrence fields and the notes box can make
            // the form taller than the screen.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The header shows whether the dialog is creating a task or editing one, based
                // only on whether initialItem is null.
                Text(
                    text = if (initialItem == null) "NEW TASK // CHECKLIST" else "EDIT TASK",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = LyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )

                // A delegated state property can't be smart-cast, so after the null check the
                // value is read again with a non-null assertion.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage!!,
                        color = LyraAlertRed,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Title
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Title") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = LyraTextPrimary,
                        unfocusedTextColor = LyraTextPrimary,
                        focusedBorderColor = LyraPrimaryGold,
                        unfocusedBorderColor = LyraBorder
                    )
                )

                // Category Chip Selector
                Text(
                    text = "CATEGORY",
                    style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, fontWeight = FontWeight.Bold)
                )
                // FlowRow wraps the chips onto more lines when they don't fit across the dialog.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Exactly one category chip is selected at a time, because selection is a
                    // plain equality test against the single category string.
                    categories.forEach { cat ->
                        FilterChip(
                            selected = category == cat,
                            onClick = { category = cat },
                            label = { Text(cat, fontSize = 11.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.Transparent,
                                labelColor = LyraTextSecondary,
                                selectedContainerColor = LyraPrimaryGold.copy(alpha = 0.25f),
                                selectedLabelColor = LyraPrimaryGold
                            )
                        )
                    }
                }

                // Recurrence Type Chip Selector
                Text(
                    text = "RECURRENCE PATTERN",
                    style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, fontWeight = FontWeight.Bold)
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Chips follow the declaration order of the enum constants. The when below is
                    // used as an expression, so it must cover every constant: adding a new
                    // RecurrenceType won't compile until it gets a label here.
                    RecurrenceType.values().forEach { type ->
                        val label = when (type) {
                            RecurrenceType.DAILY -> "Daily"
                            RecurrenceType.DAYS_OF_WEEK -> "Days of Week"
                            RecurrenceType.EVERY_N_DAYS -> "Every N Days (Fixed)"
                            RecurrenceType.ROLLING_AFTER_COMPLETION -> "Rolling (N Days After Done)"
                            RecurrenceType.DAY_OF_MONTH -> "Day of Month"
                            RecurrenceType.SPECIFIC_DATE -> "Specific Date"
                            RecurrenceType.WEEKDAY -> "Weekdays"
                            RecurrenceType.WEEKEND -> "Weekends"
                        }
                        FilterChip(
                            selected = recurrenceType == type,
                            onClick = { recurrenceType = type },
                            label = { Text(label, fontSize = 11.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.Transparent,
                                labelColor = LyraTextSecondary,
                                selectedContainerColor = LyraPrimaryGold.copy(alpha = 0.25f),
                                selectedLabelColor = LyraPrimaryGold
                            )
                        )
                    }
                }

                // Dynamic Settings based on Recurrence Type
                when (recurrenceType) {
                    // Only four branches add fields. DAILY, WEEKDAY and WEEKEND need no extra
                    // input and fall through to the empty else. Switching type only hides the
                    // other fields; their typed values stay in state, but save writes only the
                    // fields of the current type.
                    RecurrenceType.DAYS_OF_WEEK -> {
                        Text(
                            text = "SELECT REPEATING DAYS",
                            style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, fontWeight = FontWeight.Bold)
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Each pair is split into the stored full name and the visible short
                            // label.
                            daysOfWeekOptions.forEach { (fullDay, shortDay) ->
                                // Check if in selected set (supporting both full/short names)
                                val isSelected = selectedDays.contains(fullDay) || selectedDays.contains(shortDay.uppercase())
                                // Deselecting removes both spellings, so a legacy short name can't
                                // keep the chip lit. Selecting adds only the full name.
                                FilterChip(
                                    selected = isSelected,
                                    onClick = {
                                        selectedDays = if (isSelected) {
                                            // Remove both versions
                                            selectedDays - fullDay - shortDay.uppercase()
                                        } else {
                                            // Set plus returns an insertion-ordered set, so the
                                            // saved string follows the order of clicks, not
                                            // weekday order. Picking Wed and then Mon saves
                                            // "WEDNESDAY,MONDAY".
                                            selectedDays + fullDay
                                        }
                                    },
                                    label = { Text(shortDay, fontSize = 11.sp) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = Color.Transparent,
                                        labelColor = LyraTextSecondary,
                                        selectedContainerColor = LyraPrimaryGold.copy(alpha = 0.3f),
                                        selectedLabelColor = LyraPrimaryGold
                                    )
                                )
                            }
                        }
                    }
                    // The fixed and rolling patterns share the interval and anchor fields. Only
                    // the interval label changes between them.
                    RecurrenceType.EVERY_N_DAYS, RecurrenceType.ROLLING_AFTER_COMPLETION -> {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The text is stored as typed. Non-numeric input is caught only when
                            // save parses it.
                            OutlinedTextField(
                                value = intervalDaysStr,
                                onValueChange = { intervalDaysStr = it },
                                label = { Text(if (recurrenceType == RecurrenceType.ROLLING_AFTER_COMPLETION) "Days After Done (e.g. 30)" else "Every N Days (e.g. 14)") },
                                modifier = Modifier.weight(1f),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = LyraTextPrimary,
                                    unfocusedTextColor = LyraTextPrimary,
                                    focusedBorderColor = LyraPrimaryGold,
                                    unfocusedBorderColor = LyraBorder
                                )
                            )
                            // The weights give the date field a bit more width than the interval
                            // field, 1.2 to 1, in the shared row.
                            OutlinedTextField(
                                value = anchorDateStr,
                                onValueChange = { anchorDateStr = it },
                                label = { Text("Anchor Date (YYYY-MM-DD)") },
                                modifier = Modifier.weight(1.2f),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = LyraTextPrimary,
                                    unfocusedTextColor = LyraTextPrimary,
                                    focusedBorderColor = LyraPrimaryGold,
                                    unfocusedBorderColor = LyraBorder
                                )
                            )
                        }
                    }
                    // The field accepts any text. The 1 to 31 check runs only on save.
                    RecurrenceType.DAY_OF_MONTH -> {
                        OutlinedTextField(
                            value = dayOfMonthStr,
                            onValueChange = { dayOfMonthStr = it },
                            label = { Text("Day of Month (1-31)") },
                            modifier = Modifier.fillMaxWidth(),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = LyraTextPrimary,
                                unfocusedTextColor = LyraTextPrimary,
                                focusedBorderColor = LyraPrimaryGold,
                                unfocusedBorderColor = LyraBorder
                            )
                        )
                    }
                    // The text must parse as an ISO date on save, or the save is stopped.
                    RecurrenceType.SPECIFIC_DATE -> {
                        OutlinedTextField(
                            value = specificDateStr,
                            onValueChange = { specificDateStr = it },
                            label = { Text("Date (YYYY-MM-DD)") },
                            modifier = Modifier.fillMaxWidth(),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = LyraTextPrimary,
                                unfocusedTextColor = LyraTextPrimary,
                                focusedBorderColor = LyraPrimaryGold,
                                unfocusedBorderColor = LyraBorder
                            )
                        )
                    }
                    else -> {}
                }

                // Time of Day
                OutlinedTextField(
                    value = timeOfDay,
                    onValueChange = { timeOfDay = it },
                    label = { Text("Time of Day (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = LyraTextPrimary,
                        unfocusedTextColor = LyraTextPrimary,
                        focusedBorderColor = LyraPrimaryGold,
                        unfocusedBorderColor = LyraBorder
                    )
                )

                // Notes
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Notes") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = LyraTextPrimary,
                        unfocusedTextColor = LyraTextPrimary,
                        focusedBorderColor = LyraPrimaryGold,
                        unfocusedBorderColor = LyraBorder
                    )
                )

                // Active toggle & Editor Actions Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                        Text(
                            text = "TASK ACTIVE",
                            style = MaterialTheme.typography.bodyMedium.copy(color = LyraTextPrimary, fontWeight = FontWeight.Bold)
                        )
                        Text(
                            text = if (isActive) "Actively tracked on Tasks & Checklist" else "Inactive / Suspended",
                            style = MaterialTheme.typography.bodySmall.copy(color = LyraTextSecondary)
                        )
                    }
                    // The switch flips isActive on its own. It has no effect until save, and the
                    // subtitle text above follows the flag.
                    Switch(
                        checked = isActive,
                        onCheckedChange = { isActive = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = LyraPrimaryGold,
                            checkedTrackColor = LyraPrimaryGold.copy(alpha = 0.5f)
                        )
                    )
                }

                // Adds extra gap before the buttons, on top of the column's 12 dp spacing.
                Spacer(modifier = Modifier.height(6.dp))

                // Buttons Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Delete fires onDelete with the stored id and then closes the dialog. There
                    // is no confirmation step and no save check on this path.
                    if (initialItem != null && onDelete != null) {
                        OutlinedButton(
                            onClick = {
                                onDelete(initialItem.id)
                                onDismiss()
                            },
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = LyraAlertRed
                            ),
                            border = androidx.compose.foundation.BorderStroke(1.dp, LyraAlertRed)
                        ) {
                            Text("DELETE TASK")
                        }
                        // The weighted spacer pushes Cancel and Save to the right edge in both
                        // branches. When Delete is shown, it stays on the left.
                        Spacer(modifier = Modifier.weight(1f))
                    } else {
                        Spacer(modifier = Modifier.weight(1f))
                    }

                    // Cancel calls the same dismiss callback as a tap outside, so all edits are
                    // dropped.
                    OutlinedButton(
                        onClick = onDismiss,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = LyraTextSecondary
                        )
                    ) {
                        Text("CANCEL")
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // The checks run in a fixed order: title, days, interval, day of month,
                    // specific date, anchor date. The first failure sets errorMessage and leaves
                    // through return@Button. On success, the new item copies the last completed
                    // date, snooze and silence dates, completed dates, cadence target and original
                    // definition id from initialItem, or uses null, empty or 0L when creating.
                    // onSave runs before onDismiss.
                    Button(
                        onClick = {
                            // Validation
                            if (title.trim().isBlank()) {
                                // The title is trimmed before the blank check, so input made only
                                // of spaces is rejected. A valid title is also saved trimmed.
                                errorMessage = "Protocol title cannot be empty"
                                return@Button
                            }

                            var finalDaysOfWeek: String? = null
                            if (recurrenceType == RecurrenceType.DAYS_OF_WEEK) {
                                // With the days-of-week pattern, an empty set stops the save, so
                                // the saved string always names at least one day.
                                if (selectedDays.isEmpty()) {
                                    errorMessage = "Please select at least one day of the week"
                                    return@Button
                                }
                                // The stored format is comma-joined with no spaces. For every
                                // other pattern this stays null, which clears any days the item
                                // used to have.
                                finalDaysOfWeek = selectedDays.joinToString(",")
                            }

                            var finalIntervalDays: Int? = null
                            if (recurrenceType == RecurrenceType.EVERY_N_DAYS || recurrenceType == RecurrenceType.ROLLING_AFTER_COMPLETION) {
                                // Surrounding spaces are trimmed first, so " 30 " gives 30. Text
                                // that isn't an integer, or that overflows Int, gives null.
                                val n = intervalDaysStr.trim().toIntOrNull()
                                // Both non-numbers and values below 1 are rejected. "0", "-5" and
                                // "abc" all stop the save here.
                                if (n == null || n <= 0) {
                                    errorMessage = "Interval days must be a positive integer"
                                    return@Button
                                }
                                // Stays null for the other patterns, so switching away from an
                                // interval pattern clears the saved interval.
                                finalIntervalDays = n
                            }

                            var finalDayOfMonth: Int? = null
                            if (recurrenceType == RecurrenceType.DAY_OF_MONTH) {
                                // Parsed the same way as the interval: trimmed, with null for text
                                // that isn't an integer.
                                val d = dayOfMonthStr.trim().toIntOrNull()
                                // Only the 1..31 range is checked here. The day isn't compared
                                // with the length of any particular month.
                                if (d == null || d !in 1..31) {
                                    errorMessage = "Day of month must be between 1 and 31"
                                    return@Button
                                }
                                finalDayOfMonth = d
                            }

                            if (recurrenceType == RecurrenceType.SPECIFIC_DATE) {
                                // The parsed value is thrown away. The call only checks the
                                // format, and the trimmed text itself is what gets stored.
                                try {
                                    // LocalDate.parse expects ISO form with two-digit month and
                                    // day, so a month written without its leading zero fails.
                                    LocalDate.parse(specificDateStr.trim())
                                } catch (e: Exception) {
                                    errorMessage = "Invalid specific date format (YYYY-MM-DD)"
                                    return@Button
                                }
                            }

                            if (recurrenceType == RecurrenceType.EVERY_N_DAYS || recurrenceType == RecurrenceType.ROLLING_AFTER_COMPLETION) {
                                // A blank anchor skips the parse and is allowed. It is still saved
                                // as its trimmed text, because anchorDate is filled whenever the
                                // pattern is fixed or rolling.
                                if (anchorDateStr.isNotBlank()) {
                                    try {
                                        // Any exception from the parse is treated as a format
                                        // error, and the message tells the user the expected
                                        // pattern.
                                        LocalDate.parse(anchorDateStr.trim())
                                    } catch (e: Exception) {
                                        errorMessage = "Invalid anchor date format (YYYY-MM-DD)"
                                        return@Button
                                    }
                                }
                            }

                            // Construct Item to save
                            val itemToSave = ChecklistItem(
                                id = initialItem?.id ?: 0L,
                                title = title.trim(),
                                recurrenceType = recurrenceType,
                                daysOfWeek = finalDaysOfWeek,
                                intervalDays = finalIntervalDays,
                                anchorDate = if (recurrenceType == RecurrenceType.EVERY_N_DAYS || recurrenceType == RecurrenceType.ROLLING_AFTER_COMPLETION) anchorDateStr.trim() else null,
                                specificDate = if (recurrenceType == RecurrenceType.SPECIFIC_DATE) specificDateStr.trim() else null,
                                dayOfMonth = finalDayOfMonth,
                                timeOfDay = timeOfDay.trim().ifBlank { null },
                                category = category,
                                notes = notes.trim(),
                                lastCompletedDate = initialItem?.lastCompletedDate,
                                snoozedUntilDate = initialItem?.snoozedUntilDate,
                                silencedUntilDate = initialItem?.silencedUntilDate,
                                isActive = isActive,
                                completedDates = initialItem?.completedDates ?: emptySet(),
                                cadenceTargetDate = initialItem?.cadenceTargetDate,
                                originalDefinitionId = initialItem?.originalDefinitionId ?: 0L
                            )
                            onSave(itemToSave)
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LyraPrimaryGold,
                            contentColor = Color.Black
                        )
                    ) {
                        // Only a save that passes every check above reaches onSave. A failed check
                        // leaves the dialog open with its message shown under the header.
                        Text("SAVE PROTOCOL", fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}
