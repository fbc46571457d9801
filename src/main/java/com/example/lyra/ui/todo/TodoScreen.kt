package com.example.lyra.ui.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraSurfaceVariant
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import com.example.lyra.ui.dialogs.AddEditChecklistDialog
import com.example.lyra.ui.dialogs.SnoozeTodoDialog
import com.example.lyra.ui.rememberEasternToday
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// The todos due on the selected day, by ChecklistItem's own due and completion rules.
// onDayChanged moves the day (LyraApp wires it to navigateTodoDate).
@Composable
fun TodoScreen(
    checklistItems: List<ChecklistItem>,
    selectedTodoDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    onDayChanged: (Long) -> Unit,
    onResetToToday: () -> Unit,
    onToggleChecklistDone: (ChecklistItem, LocalDate) -> Unit,
    onAddChecklistItem: (ChecklistItem) -> Unit,
    onDeleteChecklistItem: (Long) -> Unit,
    onSnoozeTodo: (Long, LocalDate, Boolean) -> Unit,
    onSilenceTodo: (Long, LocalDate) -> Unit,
    modifier: Modifier = Modifier
) {
    val today by rememberEasternToday()
    var isAdding by remember { mutableStateOf(false) }
    var editingItem by remember { mutableStateOf<ChecklistItem?>(null) }
    var snoozingItem by remember { mutableStateOf<ChecklistItem?>(null) }
    val dueItems = checklistItems.filter { it.isDueOn(selectedTodoDate, today) }

    // Delete is offered inside the dialog when it edits an item.
    if (isAdding || editingItem != null) {
        AddEditChecklistDialog(
            initialItem = editingItem,
            onDismiss = { isAdding = false; editingItem = null },
            onSave = onAddChecklistItem,
            onDelete = onDeleteChecklistItem
        )
    }
    snoozingItem?.let { item ->
        SnoozeTodoDialog(
            item = item,
            currentDate = selectedTodoDate,
            onDismiss = { snoozingItem = null },
            onSnooze = { date, shift -> onSnoozeTodo(item.id, date, shift) }
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(lyraBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onDayChanged(-1) }) { Text("<", color = lyraPrimaryGold, fontSize = 18.sp) }
            Text(
                text = selectedTodoDate.format(DateTimeFormatter.ofPattern("EEE, MMM d yyyy", Locale.US)).uppercase(Locale.US),
                style = MaterialTheme.typography.titleMedium.copy(color = lyraPrimaryGold, fontWeight = FontWeight.Black, letterSpacing = 1.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = { onDayChanged(1) }) { Text(">", color = lyraPrimaryGold, fontSize = 18.sp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onResetToToday) { Text("TODAY", color = lyraSecondaryCyan, fontSize = 11.sp) }
            OutlinedButton(onClick = { isAdding = true }) { Text("ADD TODO", color = lyraPrimaryGold, fontSize = 11.sp) }
        }
        // The selected day's week, Monday to Sunday; a tap picks the day.
        val monday = selectedTodoDate.with(DayOfWeek.MONDAY)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (0L until 7L).map { monday.plusDays(it) }.forEach { day ->
                Text(
                    text = "${day.dayOfWeek.name.take(2)}\n${day.dayOfMonth}",
                    color = if (day == selectedTodoDate) lyraPrimaryGold else lyraTextPrimary,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (day == selectedTodoDate) lyraSurfaceVariant else lyraSurface)
                        .clickable { onDateSelected(day) }
                        .padding(vertical = 6.dp)
                )
            }
        }

        Text("DUE (${dueItems.size})", color = lyraTextSecondary, fontWeight = FontWeight.Bold, fontSize = 10.sp, letterSpacing = 1.sp)
        if (dueItems.isEmpty()) Text("Nothing due on this day.", color = lyraTextSecondary, fontSize = 12.sp)
        dueItems.forEach { item ->
            val done = item.isCompletedOn(selectedTodoDate)
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = lyraSurface)
            ) {
                Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = done,
                            onCheckedChange = { onToggleChecklistDone(item, selectedTodoDate) },
                            colors = CheckboxDefaults.colors(checkedColor = lyraPrimaryGold)
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                item.title, color = lyraTextPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                                textDecoration = if (done) TextDecoration.LineThrough else null
                            )
                            Text("${item.category} · ${item.recurrenceSummary()}", color = lyraTextSecondary, fontSize = 11.sp)
                            if (item.isOverdueOn(selectedTodoDate, today)) {
                                Text("OVERDUE", color = lyraAlertRed, fontSize = 11.sp)
                            }
                            if (item.notes.isNotBlank()) Text(item.notes, color = lyraTextSecondary, fontSize = 11.sp)
                        }
                    }
                    Row {
                        TextButton(onClick = { editingItem = item }) { Text("EDIT", color = lyraPrimaryGold, fontSize = 11.sp) }
                        TextButton(onClick = { snoozingItem = item }) { Text("SNOOZE", color = lyraSecondaryCyan, fontSize = 11.sp) }
                        TextButton(onClick = { onSilenceTodo(item.id, selectedTodoDate) }) { Text("SILENCE", color = lyraTextSecondary, fontSize = 11.sp) }
                    }
                }
            }
        }
    }
}
