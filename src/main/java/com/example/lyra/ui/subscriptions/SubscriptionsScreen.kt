package com.example.lyra.ui.subscriptions

import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.SubscriptionStatus
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraTertiaryGreen
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import com.example.lyra.ui.components.DocumentAttachmentsView
import com.example.lyra.ui.dialogs.AddEditSubscriptionDialog
import com.example.lyra.ui.rememberEasternToday
import java.time.LocalDate
import java.util.Locale

/**
 * Subscriptions by next billing date, with their cost and cycle. The attachments map is shared
 * with permits and keyed by entity id only, so each card keeps just the "SUBSCRIPTION" ones.
 */
@Composable
fun SubscriptionsScreen(
    subscriptions: List<SubscriptionItem>,
    attachmentsMap: Map<Long, List<DocumentAttachment>>,
    onAddSubscription: (SubscriptionItem) -> Unit,
    onDeleteSubscription: (Long) -> Unit,
    onAdvanceBillingCycle: (SubscriptionItem) -> Unit,
    onAddAttachment: (String, Long, Uri, String?) -> Unit,
    onDeleteAttachment: (Long) -> Unit,
    onSyncWithSbx: () -> Unit,
    modifier: Modifier = Modifier
) {
    val today by rememberEasternToday()
    var showAddDialog by remember { mutableStateOf(false) }
    var editingItem by remember { mutableStateOf<SubscriptionItem?>(null) }
    val monthly = subscriptions.filter { it.isActive }.sumOf { it.equivalentMonthlyCost() }

    if (showAddDialog || editingItem != null) {
        val close = { showAddDialog = false; editingItem = null }
        AddEditSubscriptionDialog(
            initialSubscription = editingItem,
            onDismiss = close,
            onSave = { onAddSubscription(it); close() },
            onDelete = if (editingItem != null) { { id: Long -> onDeleteSubscription(id); close() } } else null
        )
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "SUBSCRIPTIONS",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Black, color = LyraPrimaryGold, letterSpacing = 1.sp)
                    )
                    Text(
                        text = "${subscriptions.count { it.isActive }} active • " +
                            String.format(Locale.US, "%.2f/mo • %.2f/yr", monthly, monthly * 12.0),
                        style = MaterialTheme.typography.bodySmall.copy(color = LyraTextSecondary, fontSize = 11.sp)
                    )
                }
                TextButton(onClick = onSyncWithSbx) { Text("SYNC", color = LyraSecondaryCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                OutlinedButton(onClick = { showAddDialog = true }, shape = RoundedCornerShape(6.dp)) {
                    Text("NEW SUBSCRIPTION", color = LyraPrimaryGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        if (subscriptions.isEmpty()) {
            item {
                Text(
                    text = "NO SUBSCRIPTIONS TRACKED",
                    modifier = Modifier.padding(vertical = 24.dp),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, color = LyraTextSecondary, letterSpacing = 1.sp)
                )
            }
        }

        items(subscriptions.sortedBy { it.nextBillingDate }, key = { it.id }) { item ->
            val status = item.status(today)
            val statusColor = when (status) {
                SubscriptionStatus.PAST_DUE -> LyraAlertRed
                SubscriptionStatus.DUE_TODAY, SubscriptionStatus.RENEWING_SOON -> LyraPrimaryGold
                SubscriptionStatus.ACTIVE -> LyraTertiaryGreen
                SubscriptionStatus.PAUSED -> LyraTextSecondary
            }
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, LyraBorder, RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = LyraSurface)
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = item.title,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, color = LyraTextPrimary)
                        )
                        Text(status.name, color = statusColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                    SubscriptionLine("COST", String.format(Locale.US, "%s %.2f%s", item.currency, item.cost, item.billingCycle.shortName()))
                    SubscriptionLine("CYCLE", item.billingCycle.displayName())
                    SubscriptionLine("NEXT BILLING", "${item.nextBillingDate} (${item.daysUntilBilling(today)}d)")
                    SubscriptionLine("CATEGORY", item.category.displayName())
                    SubscriptionLine("RENEWAL", "${if (item.autoRenew) "auto" else "manual"}, remind ${item.reminderDaysBefore}d before")
                    item.vendor?.let { SubscriptionLine("VENDOR", it) }
                    item.paymentMethod?.let { SubscriptionLine("PAYMENT", it) }
                    item.firstBillingDate?.let { SubscriptionLine("SINCE", it) }
                    item.cancellationUrlOrInfo?.let { SubscriptionLine("CANCEL", it) }
                    item.snoozedUntilDate?.let { SubscriptionLine("SNOOZED UNTIL", it) }
                    if (item.notes.isNotBlank()) SubscriptionLine("NOTES", item.notes)

                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = { editingItem = item }) { Text("EDIT", color = LyraSecondaryCyan, fontSize = 11.sp) }
                        TextButton(onClick = { onAdvanceBillingCycle(item) }) { Text("ADVANCE CYCLE", color = LyraTertiaryGreen, fontSize = 11.sp) }
                        TextButton(onClick = { onDeleteSubscription(item.id) }) { Text("DELETE", color = LyraAlertRed, fontSize = 11.sp) }
                    }
                    DocumentAttachmentsView(
                        attachments = attachmentsMap[item.id].orEmpty().filter { it.entityType == "SUBSCRIPTION" },
                        onAddAttachmentUri = { uri, label -> onAddAttachment("SUBSCRIPTION", item.id, uri, label) },
                        onDeleteAttachment = onDeleteAttachment
                    )
                }
            }
        }
        item { Spacer(modifier = Modifier.height(16.dp)) }
    }
}

@Composable
private fun SubscriptionLine(label: String, value: String) {
    Row {
        Text("$label  ", color = LyraTextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        Text(value, color = LyraTextPrimary, fontSize = 12.sp)
    }
}
