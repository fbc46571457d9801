package com.example.lyra.ui.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.theme.lyraAccent
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraOutline
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import com.example.lyra.ui.dialogs.AddEditReminderDialog
import com.example.lyra.ui.dialogs.SnoozeReminderDialog
import java.time.LocalDate
import java.time.ZoneId

// The reminder screen composable, which filters and sorts the reminders
// and shows the add, edit and snooze dialogs.
@Composable
fun ReminderScreen(
    reminders: List<ReminderItem>,
    onSaveReminder: (ReminderItem) -> Unit,
    onDeleteReminder: (Long) -> Unit,
    onSnoozeReminder: (Long, LocalDate, Boolean) -> Unit,
    onMuteReminder: (Long, LocalDate) -> Unit,
    onAcknowledgeReminder: (Long) -> Unit,
    onMarkHandled: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Get today's date in Lyra's timezone (US Eastern)
    val today = remember { LocalDate.now(ZoneId.of("America/New_York")) }

    // Starts as ALL. The tabs below only switch to DUE_ACTIVE, SNOOZED or HANDLED.
    var selectedFilter by remember { mutableStateOf(ReminderFilter.ALL) }
    // A non-null value opens the edit dialog for that item, and saving, deleting or dismissing
    // sets it back to null.
    var editingItem by remember { mutableStateOf<ReminderItem?>(null) }
    var snoozingItem by remember { mutableStateOf<ReminderItem?>(null) }
    var isAddingNew by remember { mutableStateOf(false) }

    // Recomputed only when the list, the filter or today changes. Untimed reminders use "99:99",
    // which compares after any two-digit "HH:mm" string, so on the same date they sort after timed
    // ones. Only HANDLED goes last; ACKNOWLEDGED items sort by date like the rest.
    val displayedReminders = remember(reminders, selectedFilter, today) {
        val filtered = when (selectedFilter) {
            ReminderFilter.ALL -> reminders
            // Due-today items match regardless of status, so one reminder can show under several
            // filters at once.
            ReminderFilter.DUE_ACTIVE -> reminders.filter { it.isDueOn(today) || it.status == ReminderStatus.ACTIVE }
            ReminderFilter.SNOOZED -> reminders.filter { it.status == ReminderStatus.SNOOZED || it.isSnoozedOn(today) }
            ReminderFilter.MUTED -> reminders.filter { it.status == ReminderStatus.MUTED || it.isMutedOn(today) }
            // This filter also takes ACKNOWLEDGED items, while the handled tab count only counts
            // HANDLED, so the list can hold more entries than its label shows.
            ReminderFilter.HANDLED -> reminders.filter { it.status == ReminderStatus.HANDLED || it.status == ReminderStatus.ACKNOWLEDGED }
        }
        // Sort HANDLED last, everything else by date then time
        filtered.sortedWith(
            compareBy<ReminderItem> { it.status == ReminderStatus.HANDLED } // HANDLED = true, others = false → false sorts first
                .thenBy { it.targetDate }
                .thenBy { it.targetTime ?: "99:99" }
        )
    }

    // These conditions repeat the DUE_ACTIVE and SNOOZED filters so those tab labels match the
    // list lengths. They are not remembered and are recounted on every recomposition.
    val activeCount = reminders.count { it.status == ReminderStatus.ACTIVE || it.isDueOn(today) }
    val snoozedCount = reminders.count { it.status == ReminderStatus.SNOOZED || it.isSnoozedOn(today) }
    val handledCount = reminders.count { it.status == ReminderStatus.HANDLED }

    // The background is applied before the padding, so it fills the whole screen and only the
    // content is inset.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(lyraBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Header: "Responsibilities" + Add button
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "Responsibilities",
                    color = lyraTextPrimary,
                    fontSize = 31.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth(0.75f)
                )
                // Clipping comes before the background so the surface colour follows the 14dp
                // corners, and the border uses the same shape.
                TextButton(
                    onClick = { isAddingNew = true },
                    modifier = Modifier
                        .height(40.dp)
                        .width(120.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(lyraSurface)
                        .border(1.dp, lyraOutline, RoundedCornerShape(14.dp))
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Add",
                        tint = lyraAccent,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Add", color = lyraTextPrimary, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Tabs: active / snoozed / handled counts
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                ReminderTab(label = "active: $activeCount", onClick = { selectedFilter = ReminderFilter.DUE_ACTIVE })
                ReminderTab(label = "snoozed: $snoozedCount", onClick = { selectedFilter = ReminderFilter.SNOOZED })
                ReminderTab(label = "handled: $handledCount", onClick = { selectedFilter = ReminderFilter.HANDLED })
            }
        }

        item {
            Text(
                text = "Responsibilities provide time-based nudges and can be muted independently.\nBest-effort delivery via Expo Push.",
                color = lyraTextSecondary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        if (displayedReminders.isEmpty()) {
            item {
                Text(
                    "No reminders in this filter.",
                    color = lyraTextSecondary,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
        } else {
            // Keys must be unique within the list. Compose rejects duplicate keys, so two
            // reminders with the same id would fail here.
            items(displayedReminders, key = { it.id }) { item ->
                ReminderCard(
                    item = item,
                    today = today,
                    onMarkHandled = { onMarkHandled(item.id) },
                    onAcknowledge = { onAcknowledgeReminder(item.id) },
                    onMuteToday = { onMuteReminder(item.id, today) },
                    onSnooze = { snoozingItem = item },
                    onEdit = { editingItem = item }
                )
            }
        }

        // Leaves extra scroll room below the last card.
        item { Spacer(Modifier.height(120.dp)) }
    }

    if (isAddingNew) {
        AddEditReminderDialog(
            item = null,
            onDismiss = { isAddingNew = false },
            onSave = { onSaveReminder(it); isAddingNew = false }
        )
    }

    // Only the edit dialog gets onDelete. The add dialog is opened with a null item.
    editingItem?.let { item ->
        AddEditReminderDialog(
            item = item,
            onDismiss = { editingItem = null },
            onSave = { onSaveReminder(it); editingItem = null },
            onDelete = { id -> onDeleteReminder(id); editingItem = null }
        )
    }

    snoozingItem?.let { item ->
        SnoozeReminderDialog(
            item = item,
            today = today,
            onDismiss = { snoozingItem = null },
            onSnooze = { date, osc ->
                snoozingItem?.let { onSnoozeReminder(it.id, date, osc) }
                snoozingItem = null
            }
        )
    }
}
