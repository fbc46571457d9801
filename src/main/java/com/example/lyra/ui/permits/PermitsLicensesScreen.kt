/*
 * A status chip row picks which permit cards show. A local matches function decides both the
 * visible cards and the count on every chip, and the visible list is sorted by expiration date.
 * Each card opens the shared add/edit dialog, renews or deletes through callbacks, and lists its
 * own attachments. Add and edit both save through onAddPermit.
 */
package com.example.lyra.ui.permits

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.PermitStatus
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraTertiaryGreen
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import com.example.lyra.ui.components.DocumentAttachmentsView
import com.example.lyra.ui.dialogs.AddEditPermitDialog
import com.example.lyra.ui.rememberEasternToday
import java.time.LocalDate

/**
 * Permits and licenses, filtered by each item's own status on today's date (US Eastern). The
 * attachments map is keyed by entity id only and shared with subscriptions, so each card keeps
 * just the "PERMIT" ones.
 */
@Composable
fun PermitsLicensesScreen(
    permits: List<PermitLicenseItem>,
    attachmentsMap: Map<Long, List<DocumentAttachment>>,
    onAddPermit: (PermitLicenseItem) -> Unit,
    onDeletePermit: (Long) -> Unit,
    onMarkPermitRenewed: (PermitLicenseItem, LocalDate) -> Unit,
    onAddAttachment: (String, Long, Uri, String?) -> Unit,
    onDeleteAttachment: (Long) -> Unit,
    onSyncWithSbx: () -> Unit,
    modifier: Modifier = Modifier
) {
    // today is read once per composition through the delegate, so every status, day count and
    // RENEW date in one pass uses the same day.
    val today by rememberEasternToday()
    var filter by remember { mutableStateOf(PermitFilter.ALL) }
    var showAddDialog by remember { mutableStateOf(false) }
    var editingItem by remember { mutableStateOf<PermitLicenseItem?>(null) }

    // Inactive permits report RENEWED, so they show under ALL only.
    fun matches(item: PermitLicenseItem, f: PermitFilter) = when (f) {
        PermitFilter.ALL -> true
        PermitFilter.EXPIRING_SOON -> item.status(today) == PermitStatus.EXPIRING_SOON
        PermitFilter.ACTIVE -> item.status(today) == PermitStatus.ACTIVE
        PermitFilter.EXPIRED -> item.status(today) == PermitStatus.EXPIRED
    }
    // Sorting is ascending by expirationDate, so the soonest expiry is at the top.
    val shown = permits.filter { matches(it, filter) }.sortedBy { it.expirationDate }

    // A null editingItem means a new permit with no delete callback; close clears both flags after
    // a save or a delete.
    if (showAddDialog || editingItem != null) {
        val close = { showAddDialog = false; editingItem = null }
        AddEditPermitDialog(
            initialPermit = editingItem,
            onDismiss = close,
            onSave = { onAddPermit(it); close() },
            onDelete = if (editingItem != null) { { id: Long -> onDeletePermit(id); close() } } else null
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
                        text = "PERMITS & LICENSES",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Black, color = LyraPrimaryGold, letterSpacing = 1.sp)
                    )
                    // The count covers every tracked permit, not the filtered subset.
                    Text(
                        text = "${permits.size} tracked • renewal windows as of $today",
                        style = MaterialTheme.typography.bodySmall.copy(color = LyraTextSecondary, fontSize = 11.sp)
                    )
                }
                // SYNC only calls onSyncWithSbx; this screen changes only when permits comes back
                // changed.
                TextButton(onClick = onSyncWithSbx) { Text("SYNC", color = LyraSecondaryCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                OutlinedButton(onClick = { showAddDialog = true }, shape = RoundedCornerShape(6.dp)) {
                    Text("NEW PERMIT", color = LyraPrimaryGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip's count reruns matches over all permits, so ALL equals permits.size
                // while the other three can sum to less. For example, five permits with one
                // RENEWED, two ACTIVE, one EXPIRING_SOON and one EXPIRED read ALL (5), EXPIRING
                // SOON (1), ACTIVE (2) and EXPIRED (1).
                items(PermitFilter.values().toList()) { f ->
                    FilterChip(
                        selected = filter == f,
                        onClick = { filter = f },
                        label = { Text("${f.name.replace('_', ' ')} (${permits.count { matches(it, f) }})", fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = LyraPrimaryGold, selectedLabelColor = Color.Black)
                    )
                }
            }
        }

        // The empty message is an extra list item, so the header and chips stay in place above it.
        if (shown.isEmpty()) {
            item {
                Text(
                    text = "NO PERMITS IN THIS VIEW",
                    modifier = Modifier.padding(vertical = 24.dp),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, color = LyraTextSecondary, letterSpacing = 1.sp)
                )
            }
        }

        // Keys are permit ids, so they must be unique within shown; a lazy list throws when one
        // key appears twice.
        items(shown, key = { it.id }) { item ->
            val status = item.status(today)
            // The when covers every PermitStatus, so a new status needs a colour here. RENEWED,
            // shown grey, is only reached under ALL.
            val statusColor = when (status) {
                PermitStatus.EXPIRED -> LyraAlertRed
                PermitStatus.EXPIRING_SOON -> LyraPrimaryGold
                PermitStatus.ACTIVE -> LyraTertiaryGreen
                PermitStatus.RENEWED -> LyraTextSecondary
            }
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, statusColor.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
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
                    PermitLine("CATEGORY", item.category.displayName())
                    // With 12 days left and a 30-day window, this prints "(12d, window 30d)" after
                    // the expiration date; the day count uses the same today.
                    PermitLine("EXPIRES", "${item.expirationDate} (${item.daysUntilExpiration(today)}d, window ${item.renewalWindowDays}d)")
                    // Each optional field adds a row only when non-null. Notes use isNotBlank
                    // instead, so empty notes add no row.
                    item.identifyingNumber?.let { PermitLine("NUMBER", it) }
                    item.issuingAuthority?.let { PermitLine("AUTHORITY", it) }
                    item.issueDate?.let { PermitLine("ISSUED", it) }
                    item.cost?.let { PermitLine("COST", it) }
                    item.requirements?.let { PermitLine("REQUIREMENTS", it) }
                    item.snoozedUntilDate?.let { PermitLine("SNOOZED UNTIL", it) }
                    if (item.notes.isNotBlank()) PermitLine("NOTES", item.notes)

                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = { editingItem = item }) { Text("EDIT", color = LyraSecondaryCyan, fontSize = 11.sp) }
                        // RENEW passes a date one year after today, not after the old expiry;
                        // plusYears moves a February 29th to February 28th.
                        TextButton(onClick = { onMarkPermitRenewed(item, today.plusYears(1)) }) { Text("RENEW", color = LyraTertiaryGreen, fontSize = 11.sp) }
                        // DELETE removes the permit by id at once, without going through the
                        // dialog.
                        TextButton(onClick = { onDeletePermit(item.id) }) { Text("DELETE", color = LyraAlertRed, fontSize = 11.sp) }
                    }
                    // New attachments are sent with type "PERMIT" and this item's id, the same
                    // pair the filter keeps, so they show on this card once the map is refreshed.
                    // A missing map entry becomes an empty list.
                    DocumentAttachmentsView(
                        attachments = attachmentsMap[item.id].orEmpty().filter { it.entityType == "PERMIT" },
                        onAddAttachmentUri = { uri, label -> onAddAttachment("PERMIT", item.id, uri, label) },
                        onDeleteAttachment = onDeleteAttachment
                    )
                }
            }
        }
        item { Spacer(modifier = Modifier.height(16.dp)) }
    }
}

/**
 * Label and value sit side by side, separated by two trailing spaces on the label.
 */
@Composable
private fun PermitLine(label: String, value: String) {
    Row {
        Text("$label  ", color = LyraTextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        Text(value, color = LyraTextPrimary, fontSize = 12.sp)
    }
}
