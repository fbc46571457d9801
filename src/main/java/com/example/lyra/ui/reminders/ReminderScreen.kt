/*
 * Renders the reminders screen in Jetpack Compose. ReminderScreen keeps the local UI state: the
 * selected filter, the item being edited, the item being snoozed and an add flag. From the
 * reminders and today's date it derives a filtered, sorted list and three counts, and lays them
 * out in a LazyColumn of ReminderItemCard rows. Each user action leaves through the callback
 * parameters; the screen only changes its local state, and it composes the add, edit or snooze
 * dialog after the list while the matching state is set. reminderListContent builds a second list
 * body with a stats card and filter chips, driven by MutableState objects passed in, and uses
 * FilterLabel, selectFilter and the statusIcon extension as helpers.
 */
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Repeat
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.theme.lyraAccent
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraErrorRed
import com.example.lyra.theme.lyraMutedLabel
import com.example.lyra.theme.lyraOutline
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import com.example.lyra.ui.dialogs.AddEditReminderDialog
import com.example.lyra.ui.dialogs.SnoozeReminderDialog
import com.example.lyra.ui.rememberEasternToday
import java.time.LocalDate
import java.time.format.DateTimeFormatter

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
    val today by rememberEasternToday()

    // Starts on ALL. The three tabs below can switch to DUE_ACTIVE, SNOOZED or HANDLED. Because
    // the value is held by remember, it survives recomposition but not removal of the screen from
    // composition.
    var selectedFilter by remember { mutableStateOf(ReminderFilter.ALL) }
    // Non-null while the edit dialog is open. Setting it to a reminder opens AddEditReminderDialog
    // for that item, and setting it back to null closes the dialog.
    var editingItem by remember { mutableStateOf<ReminderItem?>(null) }
    // The MutableState object is kept as well as the delegate on the next line, so that
    // confirmSnooze can read and clear the same state from outside this composable.
    val snoozingItemState = remember { mutableStateOf<ReminderItem?>(null) }
    // Reads and writes snoozingItemState; a write here and a write to snoozingItemState.value
    // change the same value.
    var snoozingItem by snoozingItemState
    // True while the dialog for a new reminder is shown. The Add button sets it, and both save and
    // dismiss clear it.
    var isAddingNew by remember { mutableStateOf(false) }

    // Recomputed only when reminders, selectedFilter or today differs from the previous
    // composition. Otherwise the list filtered and sorted earlier is reused.
    val displayedReminders = remember(reminders, selectedFilter, today) {
        val filtered = when (selectedFilter) {
            ReminderFilter.ALL -> reminders
            // The filters overlap. An item whose status is SNOOZED but which isDueOn(today)
            // reports as due appears both here and under SNOOZED.
            ReminderFilter.DUE_ACTIVE -> reminders.filter { it.isDueOn(today) || it.status == ReminderStatus.ACTIVE }
            // Uses the same test as snoozedCount below, so the snoozed tab's number matches the
            // rows this filter shows.
            ReminderFilter.SNOOZED -> reminders.filter { it.status == ReminderStatus.SNOOZED || it.isSnoozedOn(today) }
            // An item counts as muted either by its status or by isMutedOn(today). MUTED has no
            // counter of its own on the tabs or in FilterLabel.
            ReminderFilter.MUTED -> reminders.filter { it.status == ReminderStatus.MUTED || it.isMutedOn(today) }
            // Unlike handledCount, this also lets ACKNOWLEDGED items through. For example, two
            // HANDLED items and one ACKNOWLEDGED item give the tab label "handled: 2" but three
            // rows.
            ReminderFilter.HANDLED -> reminders.filter { it.status == ReminderStatus.HANDLED || it.status == ReminderStatus.ACKNOWLEDGED }
        }
        // Sort HANDLED last, everything else by date then time
        filtered.sortedWith(
            compareBy<ReminderItem> { it.status == ReminderStatus.HANDLED } // HANDLED = true, others = false → false sorts first
                .thenBy { it.targetDate }
                .thenBy { it.targetTime ?: "99:99" }
        )
    }

    // Applies the same condition as the DUE_ACTIVE filter, so this count equals the number of rows
    // that filter displays.
    val activeCount = reminders.count { it.status == ReminderStatus.ACTIVE || it.isDueOn(today) }
    val snoozedCount = reminders.count { it.status == ReminderStatus.SNOOZED || it.isSnoozedOn(today) }
    // Counts only the HANDLED status, while the HANDLED filter also shows ACKNOWLEDGED items.
    val handledCount = reminders.count { it.status == ReminderStatus.HANDLED }

    // The modifier passed in by the caller comes first in the chain, so the caller's modifiers
    // apply before the fill, background and 16dp padding added here.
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
                // The title takes 75% of the row's width, and the fixed 120dp Add button sits in
                // the space left by SpaceBetween.
                Text(
                    text = "Responsibilities",
                    color = lyraTextPrimary,
                    fontSize = 31.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth(0.75f)
                )
                // clip comes before background, so the surface colour is drawn inside the rounded
                // shape; the border is then drawn with the same 14dp corners.
                TextButton(
                    onClick = { isAddingNew = true },
                    modifier = Modifier
                        .height(40.dp)
                        .width(120.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(lyraSurface)
                        .border(1.dp, lyraOutline, RoundedCornerShape(14.dp))
                ) {
                    // contentDescription "Add" is read by accessibility services. It is also the
                    // visible label, so the button is announced with that word.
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
                // Each tab only sets selectedFilter. The list then updates because
                // displayedReminders is keyed on that state.
                ReminderTab(label = "active: $activeCount", onClick = { selectedFilter = ReminderFilter.DUE_ACTIVE })
                ReminderTab(label = "snoozed: $snoozedCount", onClick = { selectedFilter = ReminderFilter.SNOOZED })
                ReminderTab(label = "handled: $handledCount", onClick = { selectedFilter = ReminderFilter.HANDLED })
            }
        }

        item {
            // Static explanatory text shown under the tabs, whatever filter is selected.
            Text(
                text = "Responsibilities provide time-based nudges and can be muted independently.\nBest-effort delivery via Expo Push.",
                color = lyraTextSecondary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        // The empty message appears both when there are no reminders at all and when the selected
        // filter removes every item.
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
            // Each row's key is its id, which lets the LazyColumn keep row state with the right
            // item when the order changes. The ids in displayedReminders must be unique, because
            // Compose throws on a repeated key in one list.
            items(displayedReminders, key = { it.id }) { item ->
                ReminderItemCard(
                    item = item,
                    currentDate = today,
                    onMarkHandled = { onMarkHandled(item.id) },
                    onAcknowledge = { onAcknowledgeReminder(item.id) },
                    onToggleMute = {
                        if (item.status == ReminderStatus.MUTED || item.isMutedOn(today)) {
                            // Unmuting is done as a save of a copy with status ACTIVE and both
                            // mute fields cleared. Muting goes through onMuteReminder with today's
                            // date instead. This test does not read isPermanentlyMuted, which the
                            // card's MUTE/UNMUTE label does read.
                            onSaveReminder(item.copy(status = ReminderStatus.ACTIVE, isMutedPermanently = false, mutedUntilDate = null))
                        } else onMuteReminder(item.id, today)
                    },
                    onSnooze = { snoozingItem = item },
                    onEdit = { editingItem = item }
                )
            }
        }

        // Adds 120dp of scrollable space after the last item in the list.
        item { Spacer(Modifier.height(120.dp)) }
    }

    // The dialogs are composed after the LazyColumn, outside its items, so they do not scroll with
    // the list. Each one stays up as long as its state stays set.
    if (isAddingNew) {
        // Passing initialItem = null makes this the add form. onSave forwards the new item before
        // closing.
        AddEditReminderDialog(
            initialItem = null,
            onDismiss = { isAddingNew = false },
            onSave = { onSaveReminder(it); isAddingNew = false }
        )
    }

    // Captures the current item in a local name, so the dialog keeps using the same reminder even
    // if editingItem is reassigned during this composition.
    editingItem?.let { item ->
        AddEditReminderDialog(
            initialItem = item,
            onDismiss = { editingItem = null },
            onSave = { onSaveReminder(it); editingItem = null },
            onDelete = { id -> onDeleteReminder(id); editingItem = null }
        )
    }

    // Today's date is passed so the dialog can work with the same date the list uses for its
    // filters.
    snoozingItem?.let { item ->
        SnoozeReminderDialog(
            item = item,
            currentDate = today,
            onDismiss = { snoozingItem = null },
            onSnooze = { date, alsoSnoozeLinkedTodo -> confirmSnooze(onSnoozeReminder, snoozingItemState, date, alsoSnoozeLinkedTodo) }
        )
    }
}

// One of the count tabs above the list; a tap selects that tab's filter.
@Composable
private fun ReminderTab(label: String, onClick: () -> Unit) {
    // Draws a small rounded pill with the same clip, background and border order as the Add
    // button, at 32dp high.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(lyraSurface)
            .border(1.dp, lyraOutline, RoundedCornerShape(14.dp))
    ) {
        Text(label, color = lyraTextPrimary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
    }
}

// Click handler of a filter chip: makes the chip's filter the selected one.
private fun selectFilter(selectedFilter: MutableState<ReminderFilter>, filter: ReminderFilter) {
    // Writing the state makes every reader of selectedFilter recompose, including each chip's
    // selected flag and border colour.
    selectedFilter.value = filter
}

/**
 * Builds a chip's text from counts computed by the caller. ALL shows the size of the whole list,
 * e.g. seven reminders give "ALL (7)". MUTED is shown without a number because no muted count is
 * passed in.
 */
@Composable
private fun FilterLabel(
    filter: ReminderFilter,
    reminders: List<ReminderItem>,
    dueActive: Int,
    snoozed: Int,
    handled: Int
) {
    val text = when (filter) {
        ReminderFilter.ALL -> "ALL (${reminders.size})"
        ReminderFilter.DUE_ACTIVE -> "ACTIVE ($dueActive)"
        ReminderFilter.SNOOZED -> "SNOOZED ($snoozed)"
        ReminderFilter.MUTED -> "MUTED"
        ReminderFilter.HANDLED -> "HANDLED ($handled)"
    }
    Text(text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

// Confirms the snooze dialog: snoozes the item being edited and closes the dialog.
private fun confirmSnooze(
    onSnoozeReminder: (Long, LocalDate, Boolean) -> Unit,
    snoozingItem: MutableState<ReminderItem?>,
    targetDate: LocalDate,
    alsoSnoozeLinkedTodo: Boolean
) {
    // Requires snoozingItem.value to be non-null; the !! throws otherwise. The id is read before
    // the state is cleared on the next line. With the two lines swapped, the read would see null
    // and throw.
    onSnoozeReminder(snoozingItem.value!!.id, targetDate, alsoSnoozeLinkedTodo)
    snoozingItem.value = null
}

/**
 * Works out three flags that can be true at the same time. Where more than one holds, the border
 * uses the order handled, then snoozed, then muted, then the default gold.
 */
@Composable
fun ReminderItemCard(
    item: ReminderItem,
    currentDate: LocalDate,
    onEdit: () -> Unit,
    onSnooze: () -> Unit,
    onToggleMute: () -> Unit,
    onMarkHandled: () -> Unit,
    onAcknowledge: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isHandled = item.status == ReminderStatus.HANDLED
    // Unlike the mute test in ReminderScreen's onToggleMute, this also counts isPermanentlyMuted.
    // An item flagged that way shows the UNMUTE label.
    val isMuted = item.status == ReminderStatus.MUTED || item.isPermanentlyMuted || item.isMutedOn(currentDate)
    val isSnoozed = item.status == ReminderStatus.SNOOZED || item.isSnoozedOn(currentDate)
    
    // alpha comes before border in the chain, so a handled card's border is dimmed to 60% along
    // with its contents.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (isHandled) 0.6f else 1f)
            .border(
                1.dp,
                when {
                    isHandled -> lyraBorder
                    // For an item that is both snoozed and muted, the snoozed cyan border wins,
                    // because isSnoozed is checked first.
                    isSnoozed -> lyraSecondaryCyan.copy(alpha = 0.6f)
                    isMuted -> lyraTextSecondary.copy(alpha = 0.4f)
                    else -> lyraPrimaryGold.copy(alpha = 0.5f)
                },
                RoundedCornerShape(10.dp)
            ),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = lyraSurface)
    ) {
        // The flags are passed down instead of being worked out again, so the badges and buttons
        // agree with the border colour chosen here.
        ReminderItemCardContent(
            item = item,
            isHandled = isHandled,
            isSnoozed = isSnoozed,
            isMuted = isMuted,
            currentDate = currentDate,
            onEdit = onEdit,
            onAcknowledge = onAcknowledge,
            onMarkHandled = onMarkHandled,
            onSnooze = onSnooze,
            onToggleMute = onToggleMute,
            cardScope = this
        )
    }
}

// Body of a reminder card: status badges, title, schedule details and the action buttons.
@Composable
private fun ReminderItemCardContent(
    item: com.example.lyra.data.models.ReminderItem,
    isHandled: Boolean,
    isSnoozed: Boolean,
    isMuted: Boolean,
    currentDate: java.time.LocalDate,
    onEdit: () -> Unit,
    onAcknowledge: () -> Unit,
    onMarkHandled: () -> Unit,
    onSnooze: () -> Unit,
    onToggleMute: () -> Unit,
    cardScope: androidx.compose.foundation.layout.ColumnScope
) {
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
                // Category badge. It shows item.category as given, in gold.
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

                // Status badge. Its colours come from the derived flags, but its text is the raw
                // status name. An ACTIVE item that isSnoozedOn reports as snoozed therefore shows
                // a cyan badge that reads "ACTIVE".
                Box(
                    modifier = Modifier
                        .background(
                            when {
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
                            if (item.isAlarm) lyraAlertRed.copy(alpha = 0.2f) else lyraSecondaryCyan.copy(alpha = 0.15f),
                            RoundedCornerShape(4.dp)
                        )
                        .border(1.dp, if (item.isAlarm) lyraAlertRed else lyraSecondaryCyan, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    // The isAlarm flag alone picks both the colours and the label.
                    Text(
                        text = if (item.isAlarm) "🚨 ALARM" else "⏰ REMINDER",
                        color = if (item.isAlarm) lyraAlertRed else lyraSecondaryCyan,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                // Advanced Trigger Pill
                if (item.triggerType != ReminderTriggerType.EXACT_TIME) {
                    // Location triggers fall back to "Location" when locationName is null.
                    // Composite triggers fall back to their own name when conditionDesc is null.
                    // Any type without a branch here gets the else label.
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
                    // The pill is skipped when formattedCountdown returns null or a blank string,
                    // and for handled items.
                    val countdown = item.formattedCountdown()
                    if (!countdown.isNullOrBlank()) {
                        // isDueNow is checked separately for the background, the border and the
                        // text colour. Together they turn the whole pill red while the item is
                        // due.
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

            Row {
                // The two 28dp icon buttons sit at the right of the badge row because the outer
                // row uses SpaceBetween.
                IconButton(onClick = onAcknowledge, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.DoneAll, contentDescription = "Acknowledge", tint = lyraPrimaryGold, modifier = Modifier.size(14.dp))
                }
                IconButton(onClick = onEdit, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.Edit, contentDescription = "Edit", tint = lyraSecondaryCyan, modifier = Modifier.size(14.dp))
                }
            }
        }

        // Handled items get muted text with a strike-through; all other items use the primary text
        // colour.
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
            // Appends " @ " and the time only when targetTime is set, e.g. a time of "08:15" adds
            // " @ 08:15" after the date.
            val dateDisplay = "TARGET: ${item.targetDate}" + (if (item.targetTime != null) " @ ${item.targetTime}" else "")
            // The date turns gold when isDueOn(currentDate) reports the item as due.
            Text(
                text = dateDisplay,
                color = if (item.isDueOn(currentDate)) lyraPrimaryGold else lyraTextSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )

            if (item.recurrenceDays != null) {
                // For example, recurrenceDays = 7 is shown as "• RECURS EVERY 7d".
                Text(
                    text = "• RECURS EVERY ${item.recurrenceDays}d",
                    color = lyraTextSecondary,
                    fontSize = 11.sp
                )
            }
        }

        // Needs both the snoozed flag and a snoozeUntil value, so an item counted as snoozed only
        // through isSnoozedOn gets no line here when snoozeUntil is null.
        if (isSnoozed && item.snoozeUntil != null) {
            Text(
                text = "SNOOZED UNTIL: ${item.snoozeUntil}",
                color = lyraSecondaryCyan,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Notes made only of whitespace are treated the same as empty notes and are not shown.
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
            // Unfinished items get three actions. Handled items get only the edit button, which
            // calls the same onEdit as the pencil icon.
            if (!isHandled) {
                // The weights 1, 1 and 0.9 share the row's width after spacing. MARK DONE and
                // SNOOZE each take 1/2.9 of it, about 34%, and the mute button about 31%.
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

                OutlinedButton(
                    onClick = onToggleMute,
                    modifier = Modifier.weight(0.9f).height(32.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraTextSecondary),
                    border = androidx.compose.foundation.BorderStroke(1.dp, lyraBorder)
                ) {
                    // The icon shows the state the tap leads to: muted items get
                    // NotificationsActive, others NotificationsOff.
                    Icon(
                        imageVector = if (isMuted) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsOff,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(if (isMuted) "UNMUTE" else "MUTE", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            } else {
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
    // Header item for this builder. The SCHEDULE button writes isAddingNew.value, so the add
    // dialog opens through whoever owns that state.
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

            // The onClick lambda captures the MutableState object itself, so the write reaches the
            // caller's state even though this function is not composable.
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
                // The ACTIVE number turns gold only when it is above zero; a count of 0 stays in
                // the secondary colour.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "$activeCount",
                        color = if (activeCount > 0) lyraPrimaryGold else lyraTextSecondary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text("ACTIVE", color = lyraTextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }

                // A 1dp by 28dp box drawn in the border colour serves as a vertical divider
                // between the counters.
                Box(
                    modifier = Modifier
                        .height(28.dp)
                        .width(1.dp)
                        .background(lyraBorder)
                )

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // SNOOZED works the same way as ACTIVE but turns cyan when the count is above
                    // zero. HANDLED below always stays secondary.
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
        // FlowRow moves chips to a new line when they do not fit the width, with 6dp between
        // lines.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Chips appear in the enum's declaration order, each labelled by FilterLabel, e.g.
            // "ACTIVE (3)".
            ReminderFilter.values().forEach { filter ->
                FilterChip(
                    selected = selectedFilter.value == filter,
                    onClick = { selectFilter(selectedFilter, filter) },
                    label = { FilterLabel(filter, reminders, activeCount, snoozedCount, handledCount) },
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

    // Empty state shown when the displayed list has no items. It points to the SCHEDULE button
    // above.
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
        // Rows are looked up by index in displayedReminders, and the key uses the same index. Both
        // rely on the list being the same one for the whole of this builder call.
        items(displayedReminders.size, key = { displayedReminders[it].id }) { index ->
            val item = displayedReminders[index]
            // isFired is whatever isDueOn(today) reports, with no time-of-day check here.
            val isFired = item.isDueOn(today)
            // targetDate is compared as a string against today's ISO date. yyyy-MM-dd strings sort
            // in calendar order, so an earlier day is smaller. The item counts as overdue only
            // when it is also fired.
            val isOverdue = isFired && item.targetDate < today.toString()

            // Order matters here. The explicit statuses ACKNOWLEDGED, MUTED and SNOOZED are
            // checked before the date checks, so a snoozed item that is also overdue stays cyan,
            // not red. Overdue is checked before fired, so an item that is both shows red. Only
            // items with none of the listed statuses get their colour from the dates.
            val (accentColor, borderColor) = when {
                item.status == ReminderStatus.ACKNOWLEDGED -> lyraTextSecondary to lyraBorder
                item.status == ReminderStatus.MUTED -> lyraMutedLabel to lyraBorder
                item.status == ReminderStatus.SNOOZED -> lyraSecondaryCyan to lyraSecondaryCyan
                isOverdue -> lyraErrorRed to lyraErrorRed
                isFired -> lyraPrimaryGold to lyraPrimaryGold
                else -> lyraSecondaryCyan to lyraSecondaryCyan
            }

            // The border sits on the Card, outside the dimmed Row, so it keeps its full colour.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, borderColor, RoundedCornerShape(12.dp)),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = lyraSurface)
            ) {
                // Dimming applies to the row's contents only, so the card border keeps its full
                // colour. Only ACKNOWLEDGED items are dimmed; MUTED ones stay fully opaque.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .alpha(if (item.status == ReminderStatus.ACKNOWLEDGED) 0.6f else 1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A 4dp by 14dp accent bar whose colour marks the row's state, using
                            // the same accentColor as the icons and status text.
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
                            // The title is upper-cased and cut to one line with an ellipsis, so
                            // long titles do not push the action buttons off the row.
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
                            // A fired item that is not overdue has no branch of its own. It falls
                            // to the else and shows its status name with underscores replaced by
                            // spaces, e.g. ACTIVE.
                            val statusText = when {
                                item.status == ReminderStatus.SNOOZED -> {
                                    // The pattern "MMM dd" turns a snooze ending on 5 March into
                                    // "Mar 05", followed by its time when one is set. The month name
                                    // comes from the default locale. When snoozeUntil is null, the
                                    // label falls back to the item's time instead.
                                    val snoozeTime = item.snoozeUntil?.let {
                                        // LocalDate.parse accepts only ISO yyyy-MM-dd text and
                                        // throws DateTimeParseException for anything else in
                                        // snoozeUntil.
                                        DateTimeFormatter.ofPattern("MMM dd").format(LocalDate.parse(it)) +
                                            (item.snoozedUntilTime?.let { time -> ", $time" } ?: "")
                                    } ?: "UNTIL ${item.targetTime}"
                                    "SNOOZED UNTIL $snoozeTime"
                                }
                                // ACKNOWLEDGED is shown as "ACTIONED", not as its enum name.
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

                            Spacer(modifier = Modifier.width(6.dp))
                            // The recurrence is shown for every status, including muted and
                            // acknowledged items.
                            Icon(
                                imageVector = Icons.Default.Repeat,
                                contentDescription = null,
                                tint = lyraTextSecondary,
                                modifier = Modifier.size(12.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // For example, recurrenceDays = 3 reads "EVERY 3D", and null reads
                            // "ONCE".
                            Text(
                                text = item.recurrenceDays?.let { "EVERY ${it}D" } ?: "ONCE",
                                color = lyraTextSecondary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black
                            )
                        }

                        // Notes are cut to two lines here, unlike ReminderItemCardContent, which
                        // shows them in full.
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
                        // Sets the shared editingItem state. The edit dialog is opened by the
                        // owner of that state, not by this row.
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
                        // Passes the whole item, not just its id, unlike the card callbacks in
                        // ReminderScreen.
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
                        // Setting snoozingItem is all this button does; the snooze dialog is
                        // opened by the owner of that state.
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
                        // This passes the opposite of the current isMutedOn(today), so each tap
                        // toggles. The choice uses isMutedOn, not status == MUTED.
                        IconButton(
                            onClick = { onMuteReminder(item, !item.isMutedOn(today)) },
                            modifier = Modifier.size(32.dp)
                        ) {
                            // When isMutedOn(today) is true, the icon shows the unmute action in
                            // cyan. Otherwise it shows NotificationsOff in the muted-label colour.
                            Icon(
                                imageVector = if (item.isMutedOn(today)) Icons.Default.NotificationsActive else Icons.Default.NotificationsOff,
                                contentDescription = null,
                                tint = if (item.isMutedOn(today)) lyraSecondaryCyan else lyraMutedLabel,
                                modifier = Modifier.size(15.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

// The icon drawn beside a reminder's status in the list rows.
private val ReminderStatus.statusIcon: ImageVector
    get() = when (this) {
        // The when has no else, so it must name every ReminderStatus constant. A new status will
        // not compile until it gets an icon here.
        ReminderStatus.ACTIVE -> Icons.Default.Notifications
        ReminderStatus.SNOOZED -> Icons.Default.Snooze
        ReminderStatus.MUTED -> Icons.Default.NotificationsOff
        ReminderStatus.ACKNOWLEDGED -> Icons.Default.DoneAll
        ReminderStatus.HANDLED -> Icons.Default.CheckCircle
    }
