/*
 * A single composable form that creates a new reminder or edits an existing one and hands the
 * result back as a ReminderItem. Each field is held in local Compose state, seeded once from the
 * item being edited or from defaults, and every control writes back into that state. The quick
 * presets fill the date and time fields and set an absolute epoch-millis fire time together, while
 * typing a date or time by hand clears that fire time to 0. On save the title and date are
 * checked; if both pass, one ReminderItem is built from the edited fields plus the stored fields
 * this form does not show, and passed to onSave. Delete and cancel only call back to the caller
 * with no checks.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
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
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Shows the form in a dialog; a non-null initialItem switches it into edit mode, which shows the
 * status chips and, when onDelete is given, the delete button. Neither the save nor the delete
 * button calls onDismiss, so dismissing the dialog after either callback is up to the caller.
 * onDelete receives the id of initialItem.
 */
@Composable
fun AddEditReminderDialog(
    initialItem: ReminderItem? = null,
    onDismiss: () -> Unit,
    onSave: (ReminderItem) -> Unit,
    onDelete: ((Long) -> Unit)? = null
) {
    // Every remember call here has no keys, so each field is seeded from initialItem only on first
    // composition; passing a different initialItem while the dialog stays shown does not reset
    // what is on screen.
    var title by remember { mutableStateOf(initialItem?.title ?: "") }
    // The category is a free string, not an enum; a new reminder starts as OPERATIONAL.
    var category by remember { mutableStateOf(initialItem?.category ?: "OPERATIONAL") }
    // A new reminder starts on today's date, as the ISO text form of LocalDate (year-month-day
    // with zero padding), the same format the save check parses.
    var targetDateStr by remember { mutableStateOf(initialItem?.targetDate ?: LocalDate.now().toString()) }
    // An empty string here means no time, and it is saved as null.
    var targetTime by remember { mutableStateOf(initialItem?.targetTime ?: "") }
    // Held as text so the field can be empty; a null recurrenceDays shows as an empty field
    // instead of "0".
    var recurrenceDaysStr by remember { mutableStateOf(initialItem?.recurrenceDays?.toString() ?: "") }
    var notes by remember { mutableStateOf(initialItem?.notes ?: "") }
    // New reminders are always saved as ACTIVE, because the status chips that could change this
    // appear only in edit mode.
    var status by remember { mutableStateOf(initialItem?.status ?: ReminderStatus.ACTIVE) }
    
    // Enhanced location parameters
    var triggerType by remember { mutableStateOf(initialItem?.triggerType ?: ReminderTriggerType.EXACT_TIME) }
    // Location name and condition note live in state even while their fields are hidden, so text
    // typed under a location trigger is kept and saved after switching back to EXACT_TIME.
    var locationName by remember { mutableStateOf(initialItem?.locationName ?: "") }
    var conditionDesc by remember { mutableStateOf(initialItem?.conditionDesc ?: "") }
    // New reminders default to the audible alarm mode.
    var isAlarm by remember { mutableStateOf(initialItem?.isAlarm ?: true) }
    // The absolute fire time in epoch millis, set by the quick presets. Typing a date or time by
    // hand clears it to 0, so the alarm follows the typed date and time.
    var targetTimestamp by remember { mutableStateOf(initialItem?.targetTimestamp ?: 0L) }

    // Null hides the error line. Edits to the title or the date clear it, and the save button sets
    // it when a check fails.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Chip options for the category; stored categories are matched against these without regard to
    // case.
    val categories = listOf("OPERATIONAL", "HEALTH", "PERSONAL", "FINANCIAL", "CHORE", "GENERAL")
    // Edit mode is decided only by whether an item was passed in, not by its id.
    val isEdit = initialItem != null

    // onDismiss also runs when the platform dialog is dismissed from outside the form, such as a
    // tap outside it or the back action.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, LyraBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = LyraSurface)
        ) {
            // The form is taller than many screens, so the whole column scrolls inside the card
            // instead of being clipped.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The heading changes with edit mode only; the same form body serves both cases.
                Text(
                    text = if (isEdit) "EDIT NOTIFICATION / REMINDER" else "NEW NOTIFICATION / REMINDER",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = LyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )

                // Title Field
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it; errorMessage = null },
                    label = { androidx.compose.material3.Text(text = "TITLE", fontSize = 10.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = LyraTextPrimary,
                        unfocusedTextColor = LyraTextPrimary,
                        focusedBorderColor = LyraPrimaryGold,
                        unfocusedBorderColor = LyraBorder
                    )
                )

                // Category Selector
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = "CATEGORY",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = LyraTextSecondary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // FlowRow wraps the six category chips onto extra lines when they do not fit
                    // the dialog width.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Selection uses a case-insensitive match, so a stored "health" still
                        // lights the HEALTH chip; a stored category outside this list lights no
                        // chip but is still saved, upper-cased.
                        categories.forEach { cat ->
                            val selected = category.equals(cat, ignoreCase = true)
                            // Tapping a chip stores the list's upper-case spelling, replacing any
                            // other casing held before.
                            FilterChip(
                                selected = selected,
                                onClick = { category = cat },
                                label = { androidx.compose.material3.Text(text = cat, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = LyraSurface,
                                    labelColor = LyraTextPrimary,
                                    selectedContainerColor = LyraPrimaryGold,
                                    selectedLabelColor = Color.Black
                                ),
                                border = BorderStroke(
                                    1.dp,
                                    if (selected) LyraPrimaryGold else LyraBorder
                                )
                            )
                        }
                    }
                }

                // Dynamic sub-day preset buttons
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = "QUICK SUB-DAY PRESETS",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = LyraTextSecondary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each preset pairs a button label with an offset in seconds, for example
                        // "+1h" with 3600.
                        val presets = listOf(
                            "+60s" to 60L,
                            "+5m" to 300L,
                            "+15m" to 900L,
                            "+1h" to 3600L,
                            "+3h" to 10800L
                        )
                        // A preset fills the date and time fields with now plus the offset and
                        // also sets the absolute fire time. For example, "+1h" pressed at 23:30:00
                        // writes the next day's date and the time "00:30:00", and sets
                        // targetTimestamp to the current millis plus 3,600,000. The time is
                        // written with seconds, unlike the HH:mm placeholder of the time field.
                        presets.forEach { (label, seconds) ->
                            OutlinedButton(
                                onClick = {
                                    val future = LocalDateTime.now().plusSeconds(seconds)
                                    targetDateStr = future.toLocalDate().toString()
                                    targetTime = future.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                                    targetTimestamp = System.currentTimeMillis() + (seconds * 1000)
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(6.dp),
                                border = BorderStroke(1.dp, LyraSecondaryCyan.copy(alpha = 0.5f)),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = LyraSecondaryCyan),
                                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp)
                            ) {
                                androidx.compose.material3.Text(
                                    text = label,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }

                // Date / Time Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Typing a date clears targetTimestamp to 0, so a preset's fire time is no
                    // longer used and the typed date and time apply. The text is only checked when
                    // save is pressed.
                    OutlinedTextField(
                        value = targetDateStr,
                        onValueChange = { targetDateStr = it; targetTimestamp = 0L; errorMessage = null },
                        label = { androidx.compose.material3.Text(text = "DATE (YYYY-MM-DD)", fontSize = 10.sp) },
                        modifier = Modifier.weight(1.3f),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = LyraTextPrimary,
                            unfocusedTextColor = LyraTextPrimary,
                            focusedBorderColor = LyraPrimaryGold,
                            unfocusedBorderColor = LyraBorder
                        )
                    )
                    // Editing the time also clears targetTimestamp, but unlike the date field it
                    // does not clear the error message, and the save button never checks the
                    // time's format.
                    OutlinedTextField(
                        value = targetTime,
                        onValueChange = { targetTime = it; targetTimestamp = 0L },
                        label = { androidx.compose.material3.Text(text = "TIME", fontSize = 10.sp) },
                        placeholder = { androidx.compose.material3.Text(text = "HH:mm", fontSize = 10.sp) },
                        modifier = Modifier.weight(0.9f),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = LyraTextPrimary,
                            unfocusedTextColor = LyraTextPrimary,
                            focusedBorderColor = LyraPrimaryGold,
                            unfocusedBorderColor = LyraBorder
                        )
                    )
                }

                // Trigger Type Selector
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = "TRIGGER ENGINE",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = LyraTextSecondary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Pairs each trigger type with its chip label; the list order sets the
                        // chip order.
                        val triggers = listOf(
                            ReminderTriggerType.EXACT_TIME to "⏱️ EXACT TIME",
                            ReminderTriggerType.LOCATION_LEAVE to "🧭 DEPARTURE",
                            ReminderTriggerType.LOCATION_ENTER to "📍 ARRIVAL",
                            ReminderTriggerType.COMPOSITE_OR to "⚡ COMPOSITE (OR)",
                            ReminderTriggerType.COMPOSITE_AND to "🔒 COMPOSITE (AND)"
                        )
                        // Only one trigger type can be selected at a time, since each chip
                        // compares against the single triggerType state.
                        triggers.forEach { (type, label) ->
                            val selected = triggerType == type
                            FilterChip(
                                selected = selected,
                                onClick = { triggerType = type },
                                label = {
                                    androidx.compose.material3.Text(
                                        text = label,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = LyraSurface,
                                    labelColor = LyraTextPrimary,
                                    selectedContainerColor = LyraPrimaryGold,
                                    selectedLabelColor = Color.Black
                                ),
                                border = BorderStroke(
                                    1.dp,
                                    if (selected) LyraPrimaryGold else LyraBorder
                                )
                            )
                        }
                    }
                }

                // Location & Condition descriptions
                if (triggerType != ReminderTriggerType.EXACT_TIME) {
                    // Shown for every trigger type except EXACT_TIME, including both composite
                    // types.
                    OutlinedTextField(
                        value = locationName,
                        onValueChange = { locationName = it },
                        label = { androidx.compose.material3.Text(text = "LOCATION NAME / ID", fontSize = 10.sp) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = LyraTextPrimary,
                            unfocusedTextColor = LyraTextPrimary,
                            focusedBorderColor = LyraSecondaryCyan,
                            unfocusedBorderColor = LyraBorder
                        )
                    )
                    // A blank condition note is saved as null, the same as the location name.
                    OutlinedTextField(
                        value = conditionDesc,
                        onValueChange = { conditionDesc = it },
                        label = { androidx.compose.material3.Text(text = "CONDITION NOTE / HINT", fontSize = 10.sp) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = LyraTextPrimary,
                            unfocusedTextColor = LyraTextPrimary,
                            focusedBorderColor = LyraSecondaryCyan,
                            unfocusedBorderColor = LyraBorder
                        )
                    )
                }

                // Is Alarm Toggle
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label and the hint line below it both follow the switch, so the user
                    // sees what the current mode does before saving.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        androidx.compose.material3.Text(
                            text = if (isAlarm) "🚨 AUDIBLE ALARM" else "⏰ STANDARD REMINDER",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = if (isAlarm) LyraPrimaryGold else LyraTextSecondary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        androidx.compose.material3.Text(
                            text = if (isAlarm) "Ringtone sound, vibration, & heads-up banner" else "Notification banner only",
                            color = LyraTextSecondary,
                            fontSize = 10.sp
                        )
                    }
                    // The switch only flips isAlarm; it has no effect on which other fields are
                    // shown.
                    Switch(
                        checked = isAlarm,
                        onCheckedChange = { isAlarm = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = LyraPrimaryGold,
                            checkedTrackColor = LyraPrimaryGold.copy(alpha = 0.5f)
                        )
                    )
                }

                // Recurrence & Notes
                OutlinedTextField(
                    value = recurrenceDaysStr,
                    onValueChange = { recurrenceDaysStr = it.filter { c -> c.isDigit() } },
                    label = { androidx.compose.material3.Text(text = "RECURRENCE INTERVAL (DAYS, 0 = NONE)", fontSize = 10.sp) },
                    placeholder = { androidx.compose.material3.Text(text = "0", fontSize = 10.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = LyraTextPrimary,
                        unfocusedTextColor = LyraTextPrimary,
                        focusedBorderColor = LyraPrimaryGold,
                        unfocusedBorderColor = LyraBorder
                    )
                )

                // The same trimmed notes are saved both as notes and as description.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { androidx.compose.material3.Text(text = "NOTES & DOSAGES / CONTEXT", fontSize = 10.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    maxLines = 4,
                    minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = LyraTextPrimary,
                        unfocusedTextColor = LyraTextPrimary,
                        focusedBorderColor = LyraPrimaryGold,
                        unfocusedBorderColor = LyraBorder
                    )
                )

                // Status Editor (if editing)
                if (isEdit) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "STATUS",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = LyraTextSecondary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // One chip per ReminderStatus value in enum declaration order, so a
                            // new enum constant shows up here without changes to this form.
                            ReminderStatus.values().forEach { st ->
                                val selected = status == st
                                FilterChip(
                                    selected = selected,
                                    onClick = { status = st },
                                    label = {
                                        androidx.compose.material3.Text(
                                            text = st.name,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    },
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = LyraSurface,
                                        labelColor = LyraTextPrimary,
                                        selectedContainerColor = LyraSecondaryCyan,
                                        selectedLabelColor = Color.Black
                                    ),
                                    border = BorderStroke(
                                        1.dp,
                                        if (selected) LyraSecondaryCyan else LyraBorder
                                    )
                                )
                            }
                        }
                    }
                }

                // Error Message display
                errorMessage?.let { msg ->
                    androidx.compose.material3.Text(
                        text = msg,
                        color = LyraAlertRed,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Actions Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left side: Delete button (if editing)
                    if (isEdit && onDelete != null && initialItem != null) {
                        // The extra initialItem null check lets initialItem.id compile, because
                        // Kotlin cannot smart-cast initialItem from the separate isEdit flag.
                        OutlinedButton(
                            onClick = { onDelete(initialItem.id) },
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, LyraAlertRed),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = LyraAlertRed
                            )
                        ) {
                            // The icon carries no content description because the DELETE text next
                            // to it already labels the button.
                            Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            androidx.compose.material3.Text("DELETE")
                        }
                    } else {
                        // With SpaceBetween a lone child would sit at the start, so this spacer
                        // keeps the Cancel and Save group pushed to the right edge when there is
                        // no delete button.
                        Spacer(modifier = Modifier.width(1.dp))
                    }

                    // Right side: Cancel and Save buttons
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cancel only calls onDismiss; the edited state is not passed back
                        // anywhere.
                        OutlinedButton(
                            onClick = onDismiss,
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = LyraTextSecondary
                            )
                        ) {
                            androidx.compose.material3.Text("CANCEL")
                        }
                        Button(
                            onClick = {
                                // Validate title and date
                                if (title.isBlank()) {
                                    // A title made only of spaces counts as empty here and is
                                    // rejected.
                                    errorMessage = "Title cannot be empty."
                                    return@Button
                                }
                                try {
                                    // The parsed date is thrown away; the parse only proves the
                                    // trimmed text is an ISO date, and that trimmed text is what
                                    // gets saved. A month without a leading zero fails here.
                                    LocalDate.parse(targetDateStr.trim())
                                } catch (e: Exception) {
                                    // Any parse failure is caught and reported as a format error,
                                    // and onSave is not called.
                                    errorMessage = "Invalid date format. Must be YYYY-MM-DD."
                                    return@Button
                                }

                                val daysVal = recurrenceDaysStr.trim().toIntOrNull()
                                
                                // Save ReminderItem
                                onSave(
                                    ReminderItem(
                                        id = initialItem?.id ?: 0,
                                        title = title.trim(),
                                        notes = notes.trim(),
                                        targetDate = targetDateStr.trim(),
                                        targetTime = targetTime.trim().ifEmpty { null },
                                        category = category.trim().uppercase(java.util.Locale.ROOT),
                                        recurrenceDays = daysVal,
                                        linkedTodoId = initialItem?.linkedTodoId,
                                        status = status,
                                        snoozedUntilDate = initialItem?.snoozedUntilDate,
                                        snoozedUntilTime = initialItem?.snoozedUntilTime,
                                        isMutedPermanently = initialItem?.isMutedPermanently ?: false,
                                        mutedUntilDate = initialItem?.mutedUntilDate,
                                        completedAt = initialItem?.completedAt,
                                        acknowledgedAt = initialItem?.acknowledgedAt,
                                        description = notes.trim(),
                                        targetTimestamp = targetTimestamp,
                                        triggerType = triggerType,
                                        locationName = locationName.trim().ifBlank { null },
                                        latitude = initialItem?.latitude,
                                        longitude = initialItem?.longitude,
                                        radiusMeters = initialItem?.radiusMeters ?: 150f,
                                        conditionDesc = conditionDesc.trim().ifBlank { null },
                                        isAlarm = isAlarm
                                    )
                                )
                            },
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = LyraPrimaryGold,
                                contentColor = Color.Black
                            )
                        ) {
                            // The save button's label follows edit mode, but pressing it runs the
                            // same checks and builds the item the same way in both modes.
                            androidx.compose.material3.Text(
                                text = if (isEdit) "SAVE" else "CREATE",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
