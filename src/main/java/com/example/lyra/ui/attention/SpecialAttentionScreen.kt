/*
 * Shows a watchlist of special-attention items as a scrolling list. The list has a count summary,
 * a free-text search, filter chips and expandable cards, and it can open an add/edit dialog. The
 * screen never changes the items itself. It reads the list it is given and reports each save,
 * delete and active toggle through callbacks, so a change appears only once the caller passes in a
 * new list. Local state holds the chosen filter tab, the search text and which item the dialog is
 * editing, and the visible list is rebuilt from these on each recomposition. The accent mapper and
 * badge helper at the end supply the card colours and small labels.
 */
package com.example.lyra.ui.attention

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.AttentionCategory
import com.example.lyra.data.models.AttentionScope
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraCyanSuccess
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraQuantumPurple
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraSurfaceVariant
import com.example.lyra.theme.LyraTertiaryGreen
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import com.example.lyra.ui.dialogs.AddEditSpecialAttentionDialog

/**
 * The items must have unique ids, because those ids key the lazy list rows. onDeleteItem and
 * onToggleActive receive only an item's id. onSaveItem receives the whole item the dialog returns,
 * whether new or edited, so the caller decides which case it is.
 */
@Composable
fun SpecialAttentionScreen(
    items: List<SpecialAttentionItem>,
    onSaveItem: (SpecialAttentionItem) -> Unit,
    onDeleteItem: (Long) -> Unit,
    onToggleActive: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts on ALL. Like the other three states, it is held with plain remember rather than a
    // saveable holder, so it returns to its start value whenever the screen is recreated.
    var filterTab by remember { mutableStateOf(AttentionFilterTab.ALL) }
    // Holds the raw text as typed. Trimming and lowercasing happen only inside the filter, so the
    // field keeps any spaces the user enters.
    var searchQuery by remember { mutableStateOf("") }
    // The dialog shows while either this flag is set or editingItem is non-null. Every dialog
    // callback clears both, so neither can keep it open alone.
    var showAddDialog by remember { mutableStateOf(false) }
    // Holds the item object that EDIT was tapped on. It is not looked up again by id in items
    // while the dialog stays open.
    var editingItem by remember { mutableStateOf<SpecialAttentionItem?>(null) }

    // Derived counts
    val activeCount = items.count { it.isActive }
    // Both counts come from the full list, not the filtered one, so the summary stays the same
    // whatever tab or search is chosen. For 5 items with 3 active, it reads "3 / 5".
    val totalCount = items.size

    // Filtered items
    val filteredItems = items
        .filter { item ->
            // Tab filter match
            val matchesTab = when (filterTab) {
                // ALL ignores active state, so resolved items show here as well.
                AttentionFilterTab.ALL -> true
                // ACTIVE applies no scope check, so items of every scope, BOTH included, pass
                // while they are active.
                AttentionFilterTab.ACTIVE -> item.isActive
                // An item scoped BOTH passes this tab and the SIDEREAL tab alike. Inactive items
                // never show here, whatever their scope.
                AttentionFilterTab.PERIGEE -> (item.scope == AttentionScope.PERIGEE || item.scope == AttentionScope.BOTH) && item.isActive
                // Follows the PERIGEE rule with the other scope: the scope must be SIDEREAL or
                // BOTH, and the item must be active.
                AttentionFilterTab.SIDEREAL -> (item.scope == AttentionScope.SIDEREAL || item.scope == AttentionScope.BOTH) && item.isActive
                // RESOLVED is the exact complement of active, with no scope check. ACTIVE and
                // RESOLVED together therefore cover every item exactly once.
                AttentionFilterTab.RESOLVED -> !item.isActive
            }
            // Search match
            val lowercaseQuery = searchQuery.lowercase().trim()
            // Each field is lowercased before a substring test, so matching ignores case. For the
            // query "  Tax ", the trimmed "tax" matches a name "Property TAX", and "legis" matches
            // the category name LEGISLATION. An empty or all-space query matches everything. A
            // null exit condition counts as no match instead of failing.
            val matchesSearch = lowercaseQuery.isEmpty() ||
                item.name.lowercase().contains(lowercaseQuery) ||
                item.notes.lowercase().contains(lowercaseQuery) ||
                item.category.name.lowercase().contains(lowercaseQuery) ||
                (item.exitCondition?.lowercase()?.contains(lowercaseQuery) ?: false)

            // An item is shown only if it passes both checks, so a search never brings back items
            // the chosen tab has excluded.
            matchesTab && matchesSearch
        }

    // Both entry paths open the same dialog. ADD sets the flag and leaves editingItem null; EDIT
    // sets editingItem. Whether initialItem is null is all that tells add mode from edit mode.
    if (showAddDialog || editingItem != null) {
        // On save, the returned item goes to onSaveItem before the local state is cleared. Nothing
        // here checks whether the item is new or edited.
        AddEditSpecialAttentionDialog(
            initialItem = editingItem,
            onDismiss = {
                showAddDialog = false
                editingItem = null
            },
            onSave = { saved ->
                onSaveItem(saved)
                showAddDialog = false
                editingItem = null
            },
            onDelete = if (editingItem != null) {
                { id: Long ->
                    onDeleteItem(id)
                    // Clearing both states closes the dialog. The deleted item leaves the list
                    // only when the caller supplies a list without it.
                    showAddDialog = false
                    editingItem = null
                }
            } else {
                // In add mode there is nothing to delete, so no delete handler is passed.
                null
            }
        )
    }

    // Every section is a lazy item, from the header to the bottom spacer. The header, summary,
    // search field and chips therefore scroll away with the cards instead of staying pinned.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Header Section
        item {
            Spacer(modifier = Modifier.height(8.dp))
            // SpaceBetween pushes the add button to the far end of the row. Both children are
            // centred vertically against each other.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the titles whatever space the add button leaves. A long
                // subtitle then wraps instead of pushing the button off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "SPECIAL ATTENTION & WATCHLIST",
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Black,
                            color = LyraPrimaryGold,
                            letterSpacing = 1.sp
                        )
                    )
                    // The font size of 11 sp overrides the theme's bodySmall size, and the colour
                    // comes from the app palette rather than the theme.
                    Text(
                        text = "Dynamic tracking of oddball one-offs, directives & policy matters",
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = LyraTextSecondary,
                            fontSize = 11.sp
                        )
                    )
                }

                // Sets add mode only. editingItem stays null, so the dialog receives initialItem = null.
                OutlinedButton(
                    onClick = { showAddDialog = true },
                    shape = RoundedCornerShape(6.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // The icon is tinted explicitly, so it stays gold whatever content colour
                    // OutlinedButton would give it.
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Add",
                        modifier = Modifier.size(14.dp),
                        tint = LyraPrimaryGold
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("ADD SUBJECT", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = LyraPrimaryGold)
                }
            }
        }

        // Count Summary
        item {
            // The border is drawn by a separate modifier at the same 8 dp corner radius as the
            // card's shape, so the two outlines line up.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, LyraPrimaryGold.copy(alpha = 0.3f), RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = LyraSurface)
            ) {
                // SpaceBetween keeps the text column on the left and the count badge on the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "ACTIVE HORIZON DIRECTIVES",
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                color = LyraSecondaryCyan,
                                letterSpacing = 0.5.sp
                            )
                        )
                        // Reads, for example, "3 active monitoring subjects out of 5 total
                        // tracked", using the full-list counts.
                        Text(
                            text = "$activeCount active monitoring subjects out of $totalCount total tracked",
                            style = MaterialTheme.typography.bodySmall.copy(color = LyraTextSecondary)
                        )
                    }

                    // Simple Badge
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(LyraSurfaceVariant)
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        // The badge turns gold only when at least one item is active. With no
                        // items it shows "0 / 0" in the secondary colour.
                        Text(
                            text = "$activeCount / $totalCount",
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace,
                                color = if (activeCount > 0) LyraPrimaryGold else LyraTextSecondary
                            )
                        )
                    }
                }
            }
        }

        // Search Field
        item {
            // Every keystroke updates searchQuery, and the filter reruns on the next
            // recomposition. There is no delay or batching of input.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search watchlist by subject, directives, conditions...", fontSize = 12.sp) },
                leadingIcon = {
                    Icon(imageVector = Icons.Default.Search, contentDescription = "Search", tint = LyraTextSecondary)
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = LyraTextPrimary,
                    unfocusedTextColor = LyraTextPrimary,
                    focusedBorderColor = LyraPrimaryGold,
                    unfocusedBorderColor = LyraBorder
                )
            )
        }

        // Tab Filtering
        item {
            // The chip row does not scroll, so all chips must fit the screen width side by side.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Adds one chip per tab value, in declaration order, labelled with the raw enum
                // name. Tapping a chip selects it. Exactly one chip is always selected, since
                // filterTab can never be null.
                AttentionFilterTab.values().forEach { tab ->
                    FilterChip(
                        selected = filterTab == tab,
                        onClick = { filterTab = tab },
                        label = {
                            Text(
                                text = tab.name,
                                fontSize = 11.sp
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = LyraPrimaryGold,
                            selectedLabelColor = Color.Black
                        )
                    )
                }
            }
        }

        // Items or Empty State
        if (filteredItems.isEmpty()) {
            // This card appears whenever the filter leaves nothing. That happens when the list
            // itself is empty or when the tab and search exclude every item.
            item {
                // The vertical padding sits outside the border, so it adds space around the card
                // rather than inside it.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp)
                        .border(1.dp, LyraBorder, RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = LyraSurface)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Reuses the visibility icon as a plain illustration. It has no click
                        // action here.
                        Icon(
                            imageVector = Icons.Default.Visibility,
                            contentDescription = "No items",
                            modifier = Modifier.size(36.dp),
                            tint = LyraTextSecondary.copy(alpha = 0.6f)
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = "NO SPECIAL ATTENTION SUBJECTS FOUND",
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontWeight = FontWeight.Bold,
                                color = LyraPrimaryGold,
                                letterSpacing = 1.sp
                            )
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        // Tests the raw text with isNotBlank, to match the filter's trim. A query
                        // of only spaces matches every item, so an empty result then shows the
                        // help text. A real query echoes the untrimmed text, for example No items
                        // matching "xyz ".
                        Text(
                            text = if (searchQuery.isNotBlank()) {
                                "No items matching \"$searchQuery\"."
                            } else {
                                "Track oddball one-offs, denomination changes, state legislation, or tactical assets. Items are dynamically cross-referenced in AI briefings and Copilot intel."
                            },
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = LyraTextSecondary,
                                lineHeight = 18.sp
                            )
                        )
                    }
                }
            }
        } else {
            // Keying by id keeps each card's remembered state with its item when rows are added,
            // removed or reordered. Ids must be unique, because the lazy list rejects a repeated
            // key.
            items(filteredItems, key = { it.id }) { item ->
                val categoryColor = CategoryAccentMapper.getColorForCategory(item.category)
                // This state belongs to each card and is not saveable. A card starts collapsed and
                // collapses again when it leaves composition, for example when a search hides it
                // and later shows it again.
                var isExpanded by remember { mutableStateOf(false) }

                // Uses the same 8 dp border-over-card pattern as the summary card, in the neutral
                // border colour.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            width = 1.dp,
                            color = LyraBorder,
                            shape = RoundedCornerShape(8.dp)
                        ),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = LyraSurface)
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp)
                    ) {
                        // Header row
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // weight(1f) lets this inner row take the full card width beside the
                            // outer row's empty remainder.
                            Row(
                                modifier = Modifier.weight(1f),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Active indicator Toggle
                                IconButton(
                                    onClick = { onToggleActive(item.id) },
                                    modifier = Modifier.size(32.dp).padding(top = 4.dp)
                                ) {
                                    // The icon and its description both follow isActive, so the
                                    // button always names the action a tap will take.
                                    Icon(
                                        imageVector = if (item.isActive) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                        contentDescription = if (item.isActive) "Deactivate" else "Activate",
                                        modifier = Modifier.size(16.dp),
                                        tint = if (item.isActive) LyraPrimaryGold else LyraTextSecondary
                                    )
                                }

                                Spacer(modifier = Modifier.width(8.dp))

                                // fillMaxWidth here fills only what is left after the 32 dp toggle
                                // and the 8 dp spacer.
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // An inactive item's name is struck through. weight(1f,
                                        // fill = false) lets a long name wrap within the row while
                                        // a short one takes only the width it needs.
                                        Text(
                                            text = item.name,
                                            style = MaterialTheme.typography.bodyMedium.copy(
                                                fontWeight = FontWeight.Bold,
                                                color = LyraTextPrimary,
                                                textDecoration = if (item.isActive) null else TextDecoration.LineThrough,
                                                lineHeight = 16.sp,
                                                fontSize = 14.sp
                                            ),
                                            modifier = Modifier.weight(1f, fill = false)
                                        )
                                    }

                                    // A fixed 4 dp gap separates the name from the badge row.
                                    Spacer(modifier = Modifier.height(4.dp))

                                    // Chips row: Category, Scope, Status
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(categoryColor.copy(alpha = 0.03f)),
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The category badge shows the raw enum name in that
                                        // category's accent colour.
                                        SuperscriptBadge(
                                            text = item.category.name,
                                            color = categoryColor
                                        )
                                        // PERIGEE gets purple and SIDEREAL gets gold. Any other
                                        // scope, BOTH included, falls through to cyan.
                                        SuperscriptBadge(
                                            text = item.scope.name,
                                            color = if (item.scope == AttentionScope.PERIGEE) LyraQuantumPurple else if (item.scope == AttentionScope.SIDEREAL) LyraPrimaryGold else LyraSecondaryCyan
                                        )
                                        // An inactive item gets a closed badge in place of its
                                        // start date, so the date shows only for active items.
                                        if (!item.isActive) {
                                            SuperscriptBadge(
                                                text = "DECLASSIFIED / CLOSED",
                                                color = LyraCyanSuccess
                                            )
                                        } else {
                                            // startDate is printed exactly as stored, with no
                                            // formatting.
                                            Text(
                                                text = "Tracked since ${item.startDate}",
                                                style = MaterialTheme.typography.labelSmall.copy(
                                                    color = LyraTextSecondary,
                                                    fontFamily = FontFamily.Monospace,
                                                    fontSize = 10.sp
                                                )
                                            )
                                        }
                                    }

                                    // This spacer separates the badge row from the notes text.
                                    Spacer(modifier = Modifier.height(6.dp))

                                    // A collapsed card caps the notes at two lines, and expanding
                                    // lifts the cap. animateContentSize animates the height change
                                    // between the two states.
                                    Text(
                                        text = item.notes,
                                        style = MaterialTheme.typography.bodySmall.copy(
                                            color = LyraTextSecondary,
                                            lineHeight = 14.sp,
                                            fontSize = 11.sp
                                        ),
                                        maxLines = if (isExpanded) Int.MAX_VALUE else 2,
                                        modifier = Modifier.animateContentSize()
                                    )

                                    // Expanded content section
                                    if (isExpanded) {
                                        // Everything inside this block is composed only while the
                                        // card is expanded. Collapsing drops it entirely instead
                                        // of hiding it.
                                        Spacer(modifier = Modifier.height(8.dp))
                                        // The thin divider separates the notes from the detail
                                        // rows and actions.
                                        HorizontalDivider(color = LyraBorder, thickness = 0.5.dp)
                                        Spacer(modifier = Modifier.height(8.dp))

                                        // Meta grids
                                        Column(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalArrangement = Arrangement.spacedBy(6.dp)
                                        ) {
                                            // Each detail row appears only when its value is
                                            // non-null. An empty but non-null string still
                                            // produces a row with a blank value.
                                            if (item.endDate != null) {
                                                Row {
                                                    // The fixed 120 dp label width lines up the values
                                                    // of all detail rows in one column.
                                                    Text(
                                                        text = "Rule Change Date: ",
                                                        style = MaterialTheme.typography.labelSmall.copy(
                                                            color = LyraTextSecondary,
                                                            fontWeight = FontWeight.Bold
                                                        ),
                                                        modifier = Modifier.width(120.dp)
                                                    )
                                                    // The null check above lets the value be passed here
                                                    // as non-null text.
                                                    Text(
                                                        text = item.endDate,
                                                        style = MaterialTheme.typography.labelSmall.copy(
                                                            color = LyraPrimaryGold,
                                                            fontFamily = FontFamily.Monospace
                                                        )
                                                    )
                                                }
                                            }

                                            // Follows the same rule as the date row: the row is
                                            // shown only when the value is non-null.
                                            if (item.exitCondition != null) {
                                                Row {
                                                    Text(
                                                        text = "Exit Condition: ",
                                                        style = MaterialTheme.typography.labelSmall.copy(
                                                            color = LyraTextSecondary,
                                                            fontWeight = FontWeight.Bold
                                                        ),
                                                        modifier = Modifier.width(120.dp)
                                                    )
                                                    // weight(1f) lets a long exit condition wrap within
                                                    // the remaining width instead of running past the
                                                    // card edge.
                                                    Text(
                                                        text = item.exitCondition,
                                                        style = MaterialTheme.typography.labelSmall.copy(
                                                            color = LyraPrimaryGold,
                                                            lineHeight = 14.sp
                                                        ),
                                                        modifier = Modifier.weight(1f)
                                                    )
                                                }
                                            }

                                            // This row follows the same non-null rule and shows
                                            // locationQuery under the label given.
                                            if (item.locationQuery != null) {
                                                Row {
                                                    Text(
                                                        text = "Raw Metadata Key/Val: ",
                                                        style = MaterialTheme.typography.labelSmall.copy(
                                                            color = LyraTextSecondary,
                                                            fontWeight = FontWeight.Bold
                                                        ),
                                                        modifier = Modifier.width(120.dp)
                                                    )
                                                    // Monospace text at 10 sp keeps this raw value
                                                    // visually apart from the prose rows above.
                                                    Text(
                                                        text = item.locationQuery,
                                                        style = MaterialTheme.typography.labelSmall.copy(
                                                            color = LyraSecondaryCyan,
                                                            fontFamily = FontFamily.Monospace,
                                                            fontSize = 10.sp
                                                        ),
                                                        modifier = Modifier.weight(1f)
                                                    )
                                                }
                                            }

                                            // This spacer separates the detail rows from the id
                                            // and action row.
                                            Spacer(modifier = Modifier.height(4.dp))

                                            // SpaceBetween puts the id on the left and the EDIT
                                            // and DELETE buttons on the right.
                                            Row(
                                                modifier = Modifier.fillMaxWidth(),
                                                horizontalArrangement = Arrangement.SpaceBetween,
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // Shows the item's id, the same value the callbacks
                                                // receive.
                                                Text(
                                                    text = "Db Pulse Write ID: ${item.id}",
                                                    style = MaterialTheme.typography.labelSmall.copy(
                                                        color = LyraTextSecondary.copy(alpha = 0.6f),
                                                        fontFamily = FontFamily.Monospace,
                                                        fontSize = 9.sp
                                                    )
                                                )

                                                // Action buttons
                                                Row(
                                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                                ) {
                                                    // Editing goes through the dialog by setting
                                                    // editingItem. The card's own expanded state is left
                                                    // unchanged.
                                                    OutlinedButton(
                                                        onClick = { editingItem = item },
                                                        shape = RoundedCornerShape(4.dp),
                                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                                        modifier = Modifier.height(24.dp),
                                                        colors = ButtonDefaults.outlinedButtonColors(
                                                            contentColor = LyraPrimaryGold
                                                        )
                                                    ) {
                                                        // The icon size of 10 dp matches the 8 sp label, so
                                                        // the button fits its fixed 24 dp height.
                                                        Icon(
                                                            imageVector = Icons.Default.Edit,
                                                            contentDescription = "Edit",
                                                            modifier = Modifier.size(10.dp)
                                                        )
                                                        Spacer(modifier = Modifier.width(2.dp))
                                                        Text("EDIT", fontSize = 8.sp, fontWeight = FontWeight.Bold)
                                                    }

                                                    // This delete calls onDeleteItem directly with the
                                                    // item's id. Unlike the dialog's delete, it has no
                                                    // dialog step and no local state to clear.
                                                    OutlinedButton(
                                                        onClick = { onDeleteItem(item.id) },
                                                        shape = RoundedCornerShape(4.dp),
                                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                                        modifier = Modifier.height(24.dp),
                                                        colors = ButtonDefaults.outlinedButtonColors(
                                                            contentColor = LyraQuantumPurple
                                                        )
                                                    ) {
                                                        // The icon takes the button's purple content colour
                                                        // because it sets no tint of its own.
                                                        Icon(
                                                            imageVector = Icons.Default.Delete,
                                                            contentDescription = "Delete",
                                                            modifier = Modifier.size(10.dp)
                                                        )
                                                        Spacer(modifier = Modifier.width(2.dp))
                                                        Text("DELETE", fontSize = 8.sp, fontWeight = FontWeight.Bold)
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Expansion toggle Label
                                    Text(
                                        text = if (isExpanded) "▲ COLLAPSE ATTRIBUTE FRAME" else "▼ DEFINE CLASSIFICATION & DETAILS",
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            color = LyraPrimaryGold,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 8.sp,
                                            letterSpacing = 0.5.sp
                                        ),
                                        modifier = Modifier
                                            .padding(top = 6.dp)
                                            .clickable { isExpanded = !isExpanded }
                                    )
                                }
                            }
                        }

                        // Summary preview row (Hidden on expanded)
                        if (!isExpanded) {
                            // The summary row shows only while the card is collapsed. The quick
                            // toggle button is therefore reachable only then, and an expanded card
                            // offers the toggle through the eye icon at the top.
                            Spacer(modifier = Modifier.height(6.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) gives the preview whatever width the toggle button
                                // leaves, so the button stays fully visible.
                                Row(modifier = Modifier.weight(1f)) {
                                    // With an exit condition, the row previews it. Without one, it
                                    // falls back to the item's id, so the row is never empty.
                                    if (item.exitCondition != null) {
                                        // Capping the preview at one line with an ellipsis keeps a
                                        // long exit condition from growing the collapsed card.
                                        Text(
                                            text = "Exit cond: ${item.exitCondition}",
                                            style = MaterialTheme.typography.labelSmall.copy(
                                                color = LyraPrimaryGold,
                                                fontSize = 9.sp,
                                                fontWeight = FontWeight.Medium
                                            ),
                                            maxLines = 1,
                                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                            modifier = Modifier
                                                .weight(1f)
                                                .padding(end = 8.dp)
                                        )
                                    } else {
                                        // The fallback text shows the same id as the expanded
                                        // view, in the same faded monospace style.
                                        Text(
                                            text = "Database Pulse Write ID: ${item.id}",
                                            style = MaterialTheme.typography.labelSmall.copy(
                                                color = LyraTextSecondary.copy(alpha = 0.6f),
                                                fontFamily = FontFamily.Monospace,
                                                fontSize = 9.sp
                                            ),
                                            modifier = Modifier.weight(1f)
                                        )
                                    }
                                }

                                // Condensed Actions ("Deactivate" button)
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .clickable { onToggleActive(item.id) }
                                        .background(LyraSurfaceVariant)
                                        .padding(horizontal = 8.dp, vertical = 2.dp)
                                ) {
                                    // The box's clickable comes before its background and padding
                                    // in the chain, so the whole padded box responds to taps. It
                                    // calls the same onToggleActive as the eye icon. The label and
                                    // colour follow isActive, giving DEACTIVATE in purple or
                                    // RE-ACTIVATE in cyan.
                                    Text(
                                        text = if (item.isActive) "DEACTIVATE" else "RE-ACTIVATE",
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            fontWeight = FontWeight.Bold,
                                            color = if (item.isActive) LyraQuantumPurple else LyraSecondaryCyan,
                                            fontSize = 8.sp
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Bottom spacer
        item {
            // Leaves 32 dp below the last card so it can scroll clear of the screen's bottom edge.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

// The accent colour of each watchlist category, used for its badge and the card's chip row.
object CategoryAccentMapper {
    /**
     * The when has no else branch, so every category must be listed for this to compile. A new
     * category causes a compile error here until it gets a colour. TOPIC reuses the secondary text
     * colour instead of an accent.
     */
    fun getColorForCategory(category: AttentionCategory): Color = when (category) {
        AttentionCategory.LOCATION -> LyraSecondaryCyan
        AttentionCategory.PERSON -> LyraQuantumPurple
        AttentionCategory.ASSET -> LyraPrimaryGold
        AttentionCategory.FINANCIAL -> LyraTertiaryGreen
        AttentionCategory.LEGISLATION -> LyraAlertRed
        AttentionCategory.TOPIC -> LyraTextSecondary
    }
}

// A small tinted label: the text in the colour, on a faint fill and border of the same colour.
@Composable
fun SuperscriptBadge(text: String, color: Color) {
    // The order of modifiers matters. clip then background fills only the rounded shape, and the
    // border is drawn at 50% alpha over the 15% fill. The padding comes last so it sits inside
    // both. With gold, this gives gold text on a faint gold fill inside a half-strength gold
    // outline.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(color.copy(alpha = 0.15f))
            .border(0.5.dp, color.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    ) {
        // The copy fixes the size at 8 sp and sets the colour, replacing the theme's labelSmall
        // values, so the badge looks the same whatever the theme's type scale is.
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall.copy(
                color = color,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
        )
    }
}
