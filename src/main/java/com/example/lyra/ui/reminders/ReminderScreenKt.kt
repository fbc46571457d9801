package com.example.lyra.ui.reminders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraErrorRed
import com.example.lyra.theme.lyraMutedLabel
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Builds the reminder list body: a header, the status counters, the filter chips, and the reminder rows.
private fun LazyListScope.reminderListContent(
    displayedReminders: List<ReminderItem>,
    isAddingNew: MutableState<Boolean>,
    activeCount: Int,
    snoozedCount: Int,
    handledCount: Int,
    selectedFilter: MutableState<ReminderFilter>,
    reminders: List<ReminderItem>,
    today: LocalDate,
    onSaveReminder: (ReminderItem) -> Unit,
    onMuteReminder: (ReminderItem, Boolean) -> Unit,
    onMarkHandled: (ReminderItem) -> Unit,
    onAcknowledgeReminder: (ReminderItem) -> Unit,
    editingItem: MutableState<ReminderItem?>,
    snoozingItem: MutableState<ReminderItem?>
) {
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "NOTIFICATIONS & REMINDERS",
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp
                    )
                )
                Text(
                    text = "OPERATIONAL NOTIFICATIONS, DIRECTIVES & ALERTS",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = lyraTextSecondary,
                        letterSpacing = 1.sp
                    )
                )
            }

            // This only sets the flag to true; nothing in this list sets it back.
            Button(
                onClick = { isAddingNew.value = true },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold, contentColor = Color.Black)
            ) {
                Icon(Icons.Default.Add, null)
                Spacer(modifier = Modifier.width(4.dp))
                Text("SCHEDULE", fontWeight = FontWeight.Black)
            }
        }
    }

    item {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(10.dp)),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A counter is highlighted only when it is above zero. An active count of 0
                    // uses the secondary colour like the others.
                    Text(
                        text = "$activeCount",
                        color = if (activeCount > 0) lyraPrimaryGold else lyraTextSecondary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text("ACTIVE", color = lyraTextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }

                // A 1dp-wide box serves as a vertical divider between counters; its 28dp height
                // roughly matches the number and label stacked above each other.
                Box(
                    modifier = Modifier
                        .height(28.dp)
                        .width(1.dp)
                        .background(lyraBorder)
                )

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "$snoozedCount",
                        color = if (snoozedCount > 0) lyraSecondaryCyan else lyraTextSecondary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text("SNOOZED", color = lyraTextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }

                Box(
                    modifier = Modifier
                        .height(28.dp)
                        .width(1.dp)
                        .background(lyraBorder)
                )

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The handled count is always in the secondary colour, whatever its value.
                    Text(
                        text = "$handledCount",
                        color = lyraTextSecondary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text("HANDLED", color = lyraTextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    item {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Chips appear in the enum's declaration order, and each label is the constant's name
            // followed by its count, e.g. "ACTIVE (3)".
            ReminderFilter.values().forEach { filter ->
                FilterChip(
                    selected = selectedFilter.value == filter,
                    onClick = { selectedFilter.value = filter },
                    label = {
                        val count = when (filter) {
                            // ALL counts the unfiltered list, while the other chips reuse the
                            // status counters. The else branch gives handledCount to every
                            // remaining filter, including any value added to ReminderFilter later.
                            ReminderFilter.ALL -> reminders.size
                            ReminderFilter.ACTIVE -> activeCount
                            ReminderFilter.SNOOZED -> snoozedCount
                            else -> handledCount
                        }
                        Text(
                            text = "${filter.name} ($count)",
                            fontWeight = FontWeight.Black,
                            fontSize = 10.sp,
                            letterSpacing = 0.5.sp
                        )
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = lyraSurface,
                        labelColor = lyraTextPrimary,
                        selectedContainerColor = lyraPrimaryGold,
                        selectedLabelColor = Color.Black
                    ),
                    border = BorderStroke(
                        1.dp,
                        if (selectedFilter.value == filter) lyraPrimaryGold else lyraBorder
                    )
                )
            }
        }
    }

    // This depends on the filtered list. A filter that matches nothing shows this card even when
    // other reminders exist.
    if (displayedReminders.isEmpty()) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, lyraBorder),
                colors = CardDefaults.cardColors(containerColor = lyraSurface)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Notifications,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = lyraTextSecondary
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "NO REMINDERS",
                        color = lyraTextSecondary,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                    Text(
                        text = "TAP 'SCHEDULE' TO SET A NEW REMINDER",
                        color = lyraTextSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                }
            }
        }
    } else {
        // Rows are keyed by id, so ids must be unique within displayedReminders, because a lazy
        // list rejects duplicate keys. The key also keeps each row's state with its reminder when
        // the filter or order changes.
        items(displayedReminders.size, key = { displayedReminders[it].id }) { index ->
            val item = displayedReminders[index]
            // Both checks use the passed-in date rather than reading the clock, so every row in
            // one pass is judged against the same day.
            val isFired = item.isFired(today)
            val isOverdue = item.isOverdue(today)

            // Order matters here. The explicit statuses ACKNOWLEDGED, READ, MUTED and SNOOZED are
            // checked before the date checks, so a snoozed item that is also overdue stays cyan,
            // not red. Overdue is checked before fired, so an item that is both shows red. Only
            // items with none of the listed statuses get their colour from the dates.
            val (accentColor, borderColor) = when {
                item.status == ReminderStatus.ACKNOWLEDGED -> lyraTextSecondary to lyraBorder
                item.status == ReminderStatus.READ -> lyraTextSecondary to lyraTextSecondary
                item.status == ReminderStatus.MUTED -> lyraMutedLabel to lyraBorder
                item.status == ReminderStatus.SNOOZED -> lyraSecondaryCyan to lyraSecondaryCyan
                isOverdue -> lyraErrorRed to lyraErrorRed
                isFired -> lyraPrimaryGold to lyraPrimaryGold
                else -> lyraSecondaryCyan to lyraSecondaryCyan
            }

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, borderColor, RoundedCornerShape(12.dp)),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = lyraSurface)
            ) {
                // Dimming applies to the row's contents only, so the card border keeps its full
                // colour. Only ACKNOWLEDGED items are dimmed; READ and MUTED stay fully opaque.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .alpha(if (item.status == ReminderStatus.ACKNOWLEDGED) 0.6f else 1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The weight lets the text column take whatever width the four action buttons
                    // leave. Long titles are then cut with an ellipsis instead of pushing the
                    // buttons off the card.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(4.dp, 14.dp)
                                    .background(accentColor, RoundedCornerShape(2.dp))
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Icon(
                                imageVector = item.status.statusIcon,
                                contentDescription = null,
                                tint = accentColor,
                                modifier = Modifier.size(13.dp)
                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            // uppercase() ignores the device locale, so titles are uppercased the
                            // same way on every device.
                            Text(
                                text = item.title.uppercase(),
                                color = lyraTextPrimary,
                                fontWeight = FontWeight.Black,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = item.status.statusIcon,
                                contentDescription = null,
                                tint = accentColor,
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // This follows the same order as the colour choice above, so the label
                            // and the accent colour agree. Being fired changes only the colour,
                            // never the text. A fired item that is not overdue falls through to
                            // the status name, with underscores shown as spaces.
                            val statusText = when {
                                item.status == ReminderStatus.SNOOZED -> {
                                    // The pattern "MMM dd, HH:mm" turns a snooze ending on 5 March
                                    // at 14:30 into "Mar 05, 14:30". The month name comes from the
                                    // default locale. When snoozeUntil is null, the label falls
                                    // back to the item's time instead.
                                    val snoozeTime = item.snoozeUntil?.let {
                                        DateTimeFormatter.ofPattern("MMM dd, HH:mm").format(it)
                                    } ?: "UNTIL ${item.time}"
                                    "SNOOZED UNTIL $snoozeTime"
                                }
                                item.status == ReminderStatus.READ -> "READ"
                                item.status == ReminderStatus.ACKNOWLEDGED -> "ACTIONED"
                                item.status == ReminderStatus.MUTED -> "MUTED"
                                isOverdue -> "OVERDUE"
                                else -> item.status.name.replace("_", " ")
                            }
                            Text(
                                text = statusText,
                                color = accentColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 0.5.sp
                            )

                            // The badge needs both conditions. A snoozeCount carried by an item
                            // that is no longer SNOOZED is not shown. With a count of 3 it reads
                            // "3x SNOOZED".
                            if (item.status == ReminderStatus.SNOOZED && item.snoozeCount > 0) {
                                Spacer(modifier = Modifier.width(6.dp))
                                Box(
                                    modifier = Modifier
                                        .background(
                                            lyraSecondaryCyan.copy(alpha = 0.2f),
                                            RoundedCornerShape(4.dp)
                                        )
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = "${item.snoozeCount}x SNOOZED",
                                        color = lyraSecondaryCyan,
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.Black,
                                        letterSpacing = 0.5.sp
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.width(6.dp))
                            // Frequency is shown for every status, including muted and
                            // acknowledged items.
                            Icon(
                                imageVector = item.frequency.frequencyIcon,
                                contentDescription = null,
                                tint = lyraTextSecondary,
                                modifier = Modifier.size(12.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = item.frequency.name,
                                color = lyraTextSecondary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black
                            )
                        }

                        // Notes that are empty or only whitespace are skipped along with their
                        // spacer, so the card does not gain a gap. Longer notes are cut at two
                        // lines.
                        if (item.notes.isNotBlank()) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = item.notes,
                                color = lyraTextSecondary,
                                fontSize = 11.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This only stores the item in editingItem; the reminder itself is not
                        // changed here.
                        IconButton(
                            onClick = { editingItem.value = item },
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Edit,
                                contentDescription = null,
                                tint = lyraPrimaryGold,
                                modifier = Modifier.size(15.dp)
                            )
                        }
                        // The acknowledge action goes straight to the callback, with no
                        // confirmation step in this list.
                        IconButton(
                            onClick = { onAcknowledgeReminder(item) },
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.DoneAll,
                                contentDescription = null,
                                tint = lyraPrimaryGold,
                                modifier = Modifier.size(15.dp)
                            )
                        }
                        // Like edit, this only stores the item in snoozingItem and changes nothing
                        // here.
                        IconButton(
                            onClick = { snoozingItem.value = item },
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Snooze,
                                contentDescription = null,
                                tint = lyraSecondaryCyan,
                                modifier = Modifier.size(15.dp)
                            )
                        }
                        // This passes the opposite of the current isMuted, so each tap toggles.
                        // The choice uses isMuted, not status == MUTED.
                        IconButton(
                            onClick = { onMuteReminder(item, !item.isMuted) },
                            modifier = Modifier.size(32.dp)
                        ) {
                            // The icon shows what a tap will do: an active bell to unmute, a
                            // crossed-out bell to mute.
                            Icon(
                                imageVector = if (item.isMuted) Icons.Default.NotificationsActive else Icons.Default.NotificationsOff,
                                contentDescription = null,
                                tint = if (item.isMuted) lyraSecondaryCyan else lyraMutedLabel,
                                modifier = Modifier.size(15.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
