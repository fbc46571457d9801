package com.example.lyra.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.perigee.PerigeeSnapshot
import com.example.lyra.sidereal.SiderealSnapshot
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import com.example.lyra.ui.AppTab
import com.example.lyra.ui.dialogs.SnoozeTodoDialog
import com.example.lyra.ui.rememberEasternToday
import java.time.LocalDate

// The home tab: briefing headline, perigee and sidereal highlights, active reminders, pinned notes,
// the refresh / sync / update buttons and a shortcut to every other tab.
@Composable
fun DashboardScreen(
    currentBriefing: CompiledBriefing?,
    perigeeSnapshot: PerigeeSnapshot?,
    siderealSnapshot: SiderealSnapshot?,
    reminders: List<ReminderItem>,
    fieldNotes: List<FieldNote>,
    onTabSelected: (AppTab) -> Unit,
    onAddSoundMoneyClick: () -> Unit,
    onToggleChecklistDone: (ChecklistItem) -> Unit,
    onSnoozeTodo: (Long, LocalDate, Boolean) -> Unit,
    onRefresh: () -> Unit,
    onSyncWithSbx: () -> Unit,
    syncStatusText: String,
    onCheckUpdates: () -> Unit,
    isCheckingUpdates: Boolean,
    modifier: Modifier = Modifier
) {
    // LyraApp ticks dashboard todos for today in America/New_York, so "due today" uses that day too.
    val today by rememberEasternToday()
    var snoozingItem by remember { mutableStateOf<ChecklistItem?>(null) }

    snoozingItem?.let { item ->
        SnoozeTodoDialog(
            item = item,
            currentDate = today,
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
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "LYRA DASHBOARD",
            style = MaterialTheme.typography.titleLarge.copy(color = lyraPrimaryGold, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onRefresh) { Text("REFRESH", color = lyraPrimaryGold, fontSize = 11.sp) }
            OutlinedButton(onClick = onSyncWithSbx) { Text("SYNC", color = lyraSecondaryCyan, fontSize = 11.sp) }
            OutlinedButton(onClick = onCheckUpdates, enabled = !isCheckingUpdates) {
                Text(if (isCheckingUpdates) "CHECKING..." else "CHECK UPDATES", color = lyraTextPrimary, fontSize = 11.sp)
            }
        }
        Text(syncStatusText, color = lyraTextSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)

        DashboardCard("BRIEFING") {
            if (currentBriefing == null) {
                Line("No briefing compiled yet.")
            } else {
                Text(currentBriefing.precedence, color = lyraAlertRed, fontWeight = FontWeight.Black, fontSize = 12.sp)
                Text(currentBriefing.bluf, color = lyraTextPrimary, fontSize = 13.sp)
                Line(currentBriefing.timestampFormatted)
            }
        }

        DashboardCard("PERIGEE") {
            if (perigeeSnapshot == null) {
                Line("Loading...")
            } else {
                Label("RENT")
                Line(perigeeSnapshot.rentState.summaryDisplay)
                Label("NEXT BIRTHDAYS")
                val birthdays = perigeeSnapshot.birthdayHorizons.getUpcomingChronological().take(3)
                if (birthdays.isEmpty()) Line("None on record.")
                birthdays.forEach { Line(it.formatWithAge()) }
                Label("TODOS DUE TODAY")
                val dueToday = perigeeSnapshot.checklistItems.filter { it.isDueOn(today, today) }
                if (dueToday.isEmpty()) Line("Nothing due today.")
                dueToday.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = item.isCompletedOn(today),
                            onCheckedChange = { onToggleChecklistDone(item) },
                            colors = CheckboxDefaults.colors(checkedColor = lyraPrimaryGold)
                        )
                        Text(item.title, color = lyraTextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = { snoozingItem = item }) { Text("SNOOZE", color = lyraSecondaryCyan, fontSize = 11.sp) }
                    }
                }
            }
        }

        DashboardCard("SIDEREAL") {
            if (siderealSnapshot == null) {
                Line("Loading...")
            } else {
                siderealSnapshot.weatherReports.forEach { report ->
                    Line("${report.locationName}: ${report.currentTemp}, ${report.forecastSummary}")
                    report.alerts.forEach { Text(it, color = lyraAlertRed, fontSize = 11.sp) }
                }
                val market = siderealSnapshot.marketSummary
                market.assets.forEach { Line("${it.symbol} ${it.currentPrice} (${"%+.2f".format(it.change24hPercent)}%)") }
                Line("GOLD/SILVER RATIO ${"%.1f".format(market.goldSilverRatio)}")
                market.flashCrashAlerts.forEach { Text(it, color = lyraAlertRed, fontSize = 11.sp) }
                siderealSnapshot.homelandSnapshot.domesticMatters.take(1).forEach { Line("DOMESTIC: ${it.summary}") }
                siderealSnapshot.homelandSnapshot.internationalMatters.take(1).forEach { Line("INTERNATIONAL: ${it.summary}") }
            }
            OutlinedButton(onClick = onAddSoundMoneyClick) { Text("ADD SOUND MONEY", color = lyraPrimaryGold, fontSize = 11.sp) }
        }

        DashboardCard("ACTIVE REMINDERS") {
            val active = reminders.filter { it.status == ReminderStatus.ACTIVE }
            if (active.isEmpty()) Line("No active reminders.")
            active.forEach { Line("${it.targetDate} ${it.targetTime ?: ""}  ${it.title}") }
        }

        DashboardCard("PINNED NOTES") {
            val pinned = fieldNotes.filter { it.isPinned }
            if (pinned.isEmpty()) Line("No pinned notes.")
            pinned.forEach {
                Text(it.title, color = lyraTextPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Line(it.content)
            }
        }

        Label("SHORTCUTS")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AppTab.entries.filter { it != AppTab.DASHBOARD }.forEach { tab ->
                TextButton(onClick = { onTabSelected(tab) }) { Text(tab.name, color = lyraSecondaryCyan, fontSize = 11.sp) }
            }
        }
    }
}

// A surface card under an uppercase title.
@Composable
private fun DashboardCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = lyraSurface)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = lyraPrimaryGold, fontWeight = FontWeight.Black, fontSize = 12.sp, letterSpacing = 1.sp)
            content()
        }
    }
}

@Composable
private fun Label(text: String) =
    Text(text, color = lyraTextSecondary, fontWeight = FontWeight.Bold, fontSize = 10.sp, letterSpacing = 1.sp)

@Composable
private fun Line(text: String) = Text(text, color = lyraTextPrimary, fontSize = 12.sp)
