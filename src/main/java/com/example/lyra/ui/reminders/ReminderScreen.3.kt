package com.example.lyra.ui.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

// Body of a reminder card: status badges, title, schedule details and the action buttons.
@Composable
private fun ReminderItemCardContent(
    item: com.example.lyra.data.models.ReminderItem,
    isHandled: Boolean,
    isSnoozed: Boolean,
    isMuted: Boolean,
    currentDate: java.time.LocalDate,
    onEdit: () -> Unit,
    onMarkHandled: () -> Unit,
    onSnooze: () -> Unit,
    onToggleMute: () -> Unit,
    cardScope: androidx.compose.foundation.layout.ColumnScope
) {
    // The 8dp spacing is applied between every visible child. Sections hidden by their conditions
    // leave no extra gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .background(lyraBackground, RoundedCornerShape(4.dp))
                        .border(1.dp, lyraBorder, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = item.category,
                        color = lyraPrimaryGold,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Box(
                    modifier = Modifier
                        .background(
                            when {
                                // The order of these branches sets precedence: handled wins over
                                // snoozed, and snoozed wins over muted. An item that is both
                                // handled and snoozed is drawn as handled. The border and text
                                // colours below use the same order, so all three must change
                                // together.
                                isHandled -> Color.DarkGray
                                isSnoozed -> lyraSecondaryCyan.copy(alpha = 0.2f)
                                isMuted -> lyraTextSecondary.copy(alpha = 0.2f)
                                else -> lyraPrimaryGold.copy(alpha = 0.2f)
                            },
                            RoundedCornerShape(4.dp)
                        )
                        .border(
                            1.dp,
                            when {
                                isHandled -> Color.Gray
                                isSnoozed -> lyraSecondaryCyan
                                isMuted -> lyraTextSecondary
                                else -> lyraPrimaryGold
                            },
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    // The enum constant name is shown as is, for example in upper case with
                    // underscores, with no further formatting.
                    Text(
                        text = item.status.name,
                        color = when {
                            isHandled -> lyraTextSecondary
                            isSnoozed -> lyraSecondaryCyan
                            isMuted -> lyraTextSecondary
                            else -> lyraPrimaryGold
                        },
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                // Linked To ToDo Badge
                if (item.linkedTodoId != null) {
                    Box(
                        modifier = Modifier
                            .background(lyraSecondaryCyan.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                            .border(1.dp, lyraSecondaryCyan.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // This badge appears only when linkedTodoId is non-null, and the raw id is
                        // printed after the "#".
                        Text(
                            text = "LINKED TODO #${item.linkedTodoId}",
                            color = lyraSecondaryCyan,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Type Alarm vs Reminder Badge
                Box(
                    modifier = Modifier
                        .background(
                            if (item.isAlarm()) lyraAlertRed.copy(alpha = 0.2f) else lyraSecondaryCyan.copy(alpha = 0.15f),
                            RoundedCornerShape(4.dp)
                        )
                        .border(1.dp, if (item.isAlarm()) lyraAlertRed else lyraSecondaryCyan, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    // The isAlarm() result decides the red or cyan styling for this badge's
                    // background, border and text alike.
                    Text(
                        text = if (item.isAlarm()) "🚨 ALARM" else "⏰ REMINDER",
                        color = if (item.isAlarm()) lyraAlertRed else lyraSecondaryCyan,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                // Advanced Trigger Pill
                if (item.triggerType != ReminderTriggerType.EXACT_TIME) {
                    // The enclosing check already excludes EXACT_TIME. The else branch is still
                    // required because the when subject is not narrowed, and it covers any trigger
                    // type not listed here.
                    val labelText = when (item.triggerType) {
                        ReminderTriggerType.LOCATION_ENTER -> "📍 ARRIVE: ${item.locationName ?: "Location"}"
                        ReminderTriggerType.LOCATION_LEAVE -> "🧭 DEPART: ${item.locationName ?: "Location"}"
                        ReminderTriggerType.COMPOSITE_OR -> "⚡ TRIGGER: ${item.conditionDesc ?: "Composite OR"}"
                        ReminderTriggerType.COMPOSITE_AND -> "🔒 TRIGGER: ${item.conditionDesc ?: "Composite AND"}"
                        else -> "⏱️ EXACT TIME"
                    }
                    Box(
                        modifier = Modifier
                            .background(lyraPrimaryGold.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                            .border(1.dp, lyraPrimaryGold.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = labelText,
                            color = lyraPrimaryGold,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Countdown Pill
                if (!isHandled) {
                    // The countdown is computed only for items that are not handled. A null or
                    // blank result hides the pill entirely instead of showing an empty box.
                    val countdown = item.formattedCountdown()
                    if (!countdown.isNullOrBlank()) {
                        // When isDueNow() is true, the background, border and text of this pill
                        // all switch to alert red.
                        Box(
                            modifier = Modifier
                                .background(if (item.isDueNow()) lyraAlertRed.copy(alpha = 0.25f) else lyraBackground, RoundedCornerShape(4.dp))
                                .border(1.dp, if (item.isDueNow()) lyraAlertRed else lyraBorder, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = "⏱️ ${countdown}",
                                color = if (item.isDueNow()) lyraAlertRed else lyraPrimaryGold,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // The touch target is 28dp and the icon inside it is 14dp. This keeps the header row
            // height close to the 9sp badges.
            IconButton(onClick = onEdit, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Filled.Edit, contentDescription = "Edit", tint = lyraSecondaryCyan, modifier = Modifier.size(14.dp))
            }
        }

        // Handled items get a dimmed, struck-through title to match the grey status badge.
        Text(
            text = item.title,
            style = MaterialTheme.typography.bodyLarge.copy(
                color = if (isHandled) lyraTextSecondary else lyraTextPrimary,
                fontWeight = FontWeight.Bold,
                textDecoration = if (isHandled) TextDecoration.LineThrough else TextDecoration.None
            )
        )

        Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The time suffix is added only when targetTime is non-null; otherwise the line shows
            // just the date.
            val dateDisplay = "TARGET: ${item.targetDate}" + (if (item.targetTime != null) " @ ${item.targetTime}" else "")
            // The line is highlighted in gold when the item is due on the currentDate passed in by
            // the caller, not on the system clock.
            Text(
                text = dateDisplay,
                color = if (item.isDueOn(currentDate)) lyraPrimaryGold else lyraTextSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )

            // A null recurrenceDays means the item does not repeat. A value of 7 renders as "•
            // RECURS EVERY 7d".
            if (item.recurrenceDays != null) {
                Text(
                    text = "• RECURS EVERY ${item.recurrenceDays}d",
                    color = lyraTextSecondary,
                    fontSize = 11.sp
                )
            }
        }

        // This line needs both the flag and a timestamp. If isSnoozed is true but snoozeUntil is
        // null, the badge still says snoozed, yet no time line appears.
        if (isSnoozed && item.snoozeUntil != null) {
            Text(
                text = "SNOOZED UNTIL: ${item.snoozeUntil}",
                color = lyraSecondaryCyan,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Notes that are empty or only whitespace are hidden, so no blank gap is left in the
        // spaced column.
        if (item.notes.isNotBlank()) {
            Text(
                text = item.notes,
                color = lyraTextSecondary,
                fontSize = 11.5.sp
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Once handled, the three actions are replaced by a single edit button. From this
            // card, a handled item cannot be marked done again, snoozed or muted.
            if (!isHandled) {
                Button(
                    onClick = onMarkHandled,
                    modifier = Modifier.weight(1f).height(32.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = lyraPrimaryGold,
                        contentColor = Color.Black
                    )
                ) {
                    Text("MARK DONE", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }

                OutlinedButton(
                    onClick = onSnooze,
                    modifier = Modifier.weight(1f).height(32.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraSecondaryCyan),
                    border = androidx.compose.foundation.BorderStroke(1.dp, lyraSecondaryCyan)
                ) {
                    Text("SNOOZE", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }

                // The weights here are 1, 1 and 0.9, so this button gets 0.9/2.9 of the row, about
                // 31%. The other two get about 34.5% each.
                OutlinedButton(
                    onClick = onToggleMute,
                    modifier = Modifier.weight(0.9f).height(32.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraTextSecondary),
                    border = androidx.compose.foundation.BorderStroke(1.dp, lyraBorder)
                ) {
                    // The icon shows the action the button will perform, not the current state.
                    // When the item is muted, it shows the active-notifications icon next to
                    // "UNMUTE". The description is null because the label beside it already names
                    // the action.
                    Icon(
                        imageVector = if (isMuted) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsOff,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(if (isMuted) "UNMUTE" else "MUTE", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                // This uses the same onEdit callback as the pencil icon in the header, so both
                // open the same edit flow.
                OutlinedButton(
                    onClick = onEdit,
                    modifier = Modifier.height(32.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraTextSecondary),
                    border = androidx.compose.foundation.BorderStroke(1.dp, lyraBorder)
                ) {
                    Text("EDIT DETAILS", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
