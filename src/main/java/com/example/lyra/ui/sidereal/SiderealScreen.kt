/*
 * Renders the Sidereal tab as one lazy list. The items in the list depend on the chosen submenu.
 * The data comes from a snapshot and wire list supplied by the caller, and every change goes back
 * through callbacks instead of being applied here. SiderealScreen holds only local UI state: which
 * of three dialogs is open, and the draft ticker fields. Each dialog's save calls the matching
 * callback and then closes the dialog. The header and submenu chips are always the first item, the
 * chosen view follows, and a bottom spacer ends the list. The private composables below are shared
 * building blocks: LyraCard frames every card, Body skips blank text, and each card function
 * formats one model.
 */
package com.example.lyra.ui.sidereal

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation
import com.example.lyra.data.models.UpmaAnalyticsSummary
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.sidereal.HistoricalPricePoint
import com.example.lyra.sidereal.LocationWeatherReport
import com.example.lyra.sidereal.MarketAsset
import com.example.lyra.sidereal.SiderealSentinelSettings
import com.example.lyra.sidereal.SiderealSnapshot
import com.example.lyra.sidereal.SiderealTriage
import com.example.lyra.sidereal.SiderealTriageItem
import com.example.lyra.sidereal.TriageTier
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraTertiaryGreen
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import com.example.lyra.ui.dialogs.AddEditSpecialAttentionDialog
import com.example.lyra.ui.dialogs.AddEditWeatherLocationDialog
import com.example.lyra.ui.dialogs.SiderealSentinelConfigDialog
import com.example.lyra.ui.sidereal.charts.SoundMoneyAnalyticsDashboard

/**
 * The Sidereal tab: a submenu selector over SiderealSubmenu and, below it, the selected view. The
 * sentinel settings button stays above every view.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SiderealScreen(
    snapshot: SiderealSnapshot?,
    tacticalWire: List<OsintDispatch>,
    sentinelSettings: SiderealSentinelSettings,
    upmaHistory: List<UpmaRateRecord>,
    upmaAnalyticsSummary: UpmaAnalyticsSummary?,
    commodityHistoryMap: Map<String, List<HistoricalPricePoint>>,
    selectedSiderealSubmenu: SiderealSubmenu,
    onSelectSiderealSubmenu: (SiderealSubmenu) -> Unit,
    onUpdateSentinelSettings: (SiderealSentinelSettings) -> Unit,
    onAddWeatherLocation: (TrackedWeatherLocation) -> Unit,
    onDeleteWeatherLocation: (Long) -> Unit,
    onAddItem: (SpecialAttentionItem) -> Unit,
    onDeleteItem: (Long) -> Unit,
    onAddFinancialAsset: (TrackedFinancialAsset) -> Unit,
    onDeleteFinancialAsset: (Long) -> Unit,
    onRefreshMarketPrices: () -> Unit,
    isSyncingPrices: Boolean,
    onRefreshTacticalIntel: () -> Unit,
    isSyncingWire: Boolean,
    onToggleOsintRead: (Long, Boolean) -> Unit,
    onToggleOsintStarred: (Long) -> Unit,
    onReadAloud: (String, Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The dialog flags are remembered outside the LazyColumn, so an open dialog does not depend on
    // which list items are composed. Each flag is cleared on both dismiss and save.
    var showSentinelDialog by remember { mutableStateOf(false) }
    var showWeatherDialog by remember { mutableStateOf(false) }
    var showWatchlistDialog by remember { mutableStateOf(false) }
    // Draft ticker fields for the MARKETS view. They are remembered here, not inside a list item,
    // so half-typed text survives scrolling the form away or switching to another submenu and
    // back. They are cleared only after an add.
    var newSymbol by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }

    // Save passes the edited settings to onUpdateSentinelSettings and then closes the dialog.
    // Dismiss closes it without calling anything.
    if (showSentinelDialog) {
        SiderealSentinelConfigDialog(
            currentSettings = sentinelSettings,
            onDismiss = { showSentinelDialog = false },
            onSave = {
                onUpdateSentinelSettings(it)
                showSentinelDialog = false
            }
        )
    }
    if (showWeatherDialog) {
        AddEditWeatherLocationDialog(
            onDismiss = { showWeatherDialog = false },
            onSave = {
                onAddWeatherLocation(it)
                showWeatherDialog = false
            }
        )
    }
    // This dialog is opened only by the FULL view's ADD SUBJECT button, and its saved item goes to
    // onAddItem.
    if (showWatchlistDialog) {
        AddEditSpecialAttentionDialog(
            onDismiss = { showWatchlistDialog = false },
            onSave = {
                onAddItem(it)
                showWatchlistDialog = false
            }
        )
    }

    // This is an extension lambda on LazyListScope, so FULL and WIRE emit the same dispatch cards
    // without repeating the items call. It can only be invoked inside the LazyColumn builder,
    // where that receiver exists.
    val wire: LazyListScope.(List<OsintDispatch>) -> Unit = { dispatches ->
        items(dispatches) { WireCard(it, onToggleOsintRead, onToggleOsintStarred, onReadAloud) }
    }

    // The header and content share one LazyColumn, so the whole tab scrolls as one. The horizontal
    // padding is applied after the caller's modifier.
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header is an ordinary item, so it scrolls away with the content and is not pinned.
        item {
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "SIDEREAL HORIZON",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Black, color = LyraPrimaryGold, letterSpacing = 1.sp)
                )
                // The label shows both sentinel labels from the current settings, in the form
                // SENTINEL a / b. Tapping it opens the config dialog preloaded with those
                // settings.
                SmallButton("SENTINEL ${sentinelSettings.foregroundLabel} / ${sentinelSettings.backgroundLabel}") { showSentinelDialog = true }
            }
            // There is one chip per SiderealSubmenu entry, in declaration order. A chip only
            // reports the click; the highlight moves once the caller passes the new selection back
            // in.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SiderealSubmenu.entries.forEach { submenu ->
                    FilterChip(
                        selected = selectedSiderealSubmenu == submenu,
                        onClick = { onSelectSiderealSubmenu(submenu) },
                        label = { Text(submenu.title, fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = LyraPrimaryGold, selectedLabelColor = Color.Black)
                    )
                }
            }
        }

        // VEGA and WIRE read their own lists; every other view needs the snapshot.
        if (snapshot == null && selectedSiderealSubmenu != SiderealSubmenu.VEGA && selectedSiderealSubmenu != SiderealSubmenu.WIRE) {
            // In this case only the header and this placeholder appear, and the trailing spacer is
            // skipped as well.
            item { Label("AWAITING SIDEREAL SNAPSHOT…", LyraTextSecondary) }
            // Leaving the builder here is what makes snapshot!! below hold. Any view that reaches
            // the when with a null snapshot is VEGA or WIRE, and neither of them dereferences it.
            return@LazyColumn
        }

        when (selectedSiderealSubmenu) {
            // The triage order and tiers come entirely from SiderealTriage.buildTriageList, which
            // is called each time this list content is built, with no caching here. This view adds
            // no heading of its own.
            SiderealSubmenu.TRIAGE -> items(SiderealTriage.buildTriageList(snapshot!!, tacticalWire)) { TriageCard(it) }

            // FULL stacks every section in a fixed order. Each section label is its own item, so
            // it scrolls together with the cards beneath it.
            SiderealSubmenu.FULL -> {
                val s = snapshot!!
                item { Label("DOMESTIC INTEL", LyraSecondaryCyan) }
                items(s.homelandSnapshot.domesticMatters) { IntelCard(it.locationOrTopic, it.summary, it.analystComment) }
                item { Label("INTERNATIONAL INTEL", LyraSecondaryCyan) }
                items(s.homelandSnapshot.internationalMatters) { IntelCard(it.locationOrTopic, it.summary, it.analystComment) }
                item { Label("WEATHER", LyraSecondaryCyan) }
                items(s.weatherReports) { WeatherReportCard(it) }
                item { Label("MARKETS", LyraSecondaryCyan) }
                item { MarketSummaryCard(s) }
                items(s.marketSummary.assets) { MarketAssetCard(it) }
                item { Label("WIRE", LyraSecondaryCyan) }
                // This reads the wire list carried inside the snapshot, while the WIRE view reads
                // the tacticalWire parameter. The two views therefore show whichever list each one
                // is given.
                wire(s.tacticalWire)
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Label("WATCHLIST", LyraSecondaryCyan, Modifier.weight(1f))
                        SmallButton("ADD SUBJECT") { showWatchlistDialog = true }
                    }
                }
                // The title reads name · category · scope, with RESOLVED appended when isActive is
                // false. For example, an inactive item Ash with category A and scope B reads Ash ·
                // A · B · RESOLVED. Delete passes the item id to onDeleteItem.
                items(s.specialAttention) { item ->
                    DeletableRow("${item.name} · ${item.category.name} · ${item.scope.name}${if (item.isActive) "" else " · RESOLVED"}", item.notes, "Delete ${item.name}") { onDeleteItem(item.id) }
                }
            }

            // WIRE never touches the snapshot, so it renders even before the first snapshot
            // arrives.
            SiderealSubmenu.WIRE -> {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The unread count is recounted from tacticalWire whenever this item
                        // composes. For example, three dispatches with one already read show 2
                        // UNREAD.
                        Label("OSINT WIRE · ${tacticalWire.count { !it.isRead }} UNREAD", LyraSecondaryCyan, Modifier.weight(1f))
                        // While a sync runs, the button is disabled and relabelled, so this button
                        // cannot start another refresh until the caller clears isSyncingWire.
                        SmallButton(if (isSyncingWire) "SYNCING…" else "REFRESH WIRE", enabled = !isSyncingWire, onClick = onRefreshTacticalIntel)
                    }
                }
                wire(tacticalWire)
            }

            SiderealSubmenu.WEATHER -> {
                val s = snapshot!!
                item { Label("REPORTS", LyraSecondaryCyan) }
                items(s.weatherReports) { WeatherReportCard(it) }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Label("TRACKED PLACES", LyraSecondaryCyan, Modifier.weight(1f))
                        SmallButton("ADD PLACE") { showWeatherDialog = true }
                    }
                }
                // The detail line is latitude, longitude, with the notes appended only when they
                // are not blank, for example 40.0, -105.0 · ridge. INACTIVE marks locations whose
                // isActive is false.
                items(s.weatherLocations) { loc ->
                    DeletableRow(
                        "${loc.name} (${loc.identifier})${if (loc.isActive) "" else " · INACTIVE"}",
                        "${loc.latitude}, ${loc.longitude}" + if (loc.notes.isNotBlank()) " · ${loc.notes}" else "",
                        "Delete ${loc.name}"
                    ) { onDeleteWeatherLocation(loc.id) }
                }
            }

            SiderealSubmenu.MARKETS -> {
                val s = snapshot!!
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Label("MARKET SUMMARY", LyraSecondaryCyan, Modifier.weight(1f))
                        SmallButton(if (isSyncingPrices) "SYNCING…" else "REFRESH PRICES", enabled = !isSyncingPrices, onClick = onRefreshMarketPrices)
                    }
                }
                item { MarketSummaryCard(s) }
                items(s.marketSummary.assets) { MarketAssetCard(it) }
                item { Label("TRACKED TICKERS", LyraSecondaryCyan) }
                // The detail line joins price, signed change and notes with ' · ' and drops blank
                // parts. The change appears only when currentPrice is not blank, so an unpriced
                // ticker shows just its notes. For example, price 2345.10 with change 1.234 and
                // blank notes gives 2345.10 · +1.23%.
                items(s.trackedAssets) { asset ->
                    DeletableRow(
                        "${asset.symbol} · ${asset.name}${if (asset.isActive) "" else " · INACTIVE"}",
                        listOf(asset.currentPrice, if (asset.currentPrice.isNotBlank()) "%+.2f%%".format(asset.change24hPercent) else "", asset.notes)
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        "Delete ${asset.symbol}"
                    ) { onDeleteFinancialAsset(asset.id) }
                }
                // Inline add form. The button is enabled only while the ticker field holds
                // non-blank text.
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        InputField(newSymbol, { newSymbol = it }, "TICKER", Modifier.weight(1f))
                        InputField(newName, { newName = it }, "NAME", Modifier.weight(1.5f))
                        SmallButton("ADD TICKER", enabled = newSymbol.isNotBlank()) {
                            // The symbol is trimmed and uppercased, and a blank name falls back to
                            // the symbol. For example, ' gld ' with an empty name adds symbol GLD
                            // named GLD. The asset's other fields take their constructor defaults.
                            val symbol = newSymbol.trim().uppercase()
                            onAddFinancialAsset(TrackedFinancialAsset(symbol = symbol, name = newName.trim().ifBlank { symbol }))
                            // The fields are cleared right after the callback. This form makes no
                            // duplicate check, so submitting the same symbol twice calls
                            // onAddFinancialAsset twice.
                            newSymbol = ""
                            newName = ""
                        }
                    }
                }
            }

            // VEGA hands its three inputs to the analytics dashboard as one item, independent of
            // the snapshot.
            SiderealSubmenu.VEGA -> item {
                SoundMoneyAnalyticsDashboard(upmaHistory = upmaHistory, analyticsSummary = upmaAnalyticsSummary, commodityHistory = commodityHistoryMap)
            }
        }
        // Bottom spacer, reached by every view except the awaiting-snapshot placeholder.
        item { Spacer(modifier = Modifier.height(16.dp)) }
    }
}

/**
 * Small bold text used for section headings and card titles. The modifier lets it take row weight
 * beside a button.
 */
@Composable
private fun Label(text: String, color: Color, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, color = color, letterSpacing = 0.5.sp)
    )
}

/**
 * Compact outlined button. Disabled text switches to the secondary colour, which is how the
 * syncing state shows. onClick comes last so callers can pass it as a trailing lambda.
 */
@Composable
private fun SmallButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled, shape = RoundedCornerShape(6.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
        Text(text, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = if (enabled) LyraPrimaryGold else LyraTextSecondary)
    }
}

/**
 * Single-line field with hoisted state: the caller owns the text, and typing only shows once
 * onValueChange writes it back.
 */
@Composable
private fun InputField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        label = { Text(label, fontSize = 10.sp) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = LyraTextPrimary,
            unfocusedTextColor = LyraTextPrimary,
            focusedBorderColor = LyraPrimaryGold,
            unfocusedBorderColor = LyraBorder
        )
    )
}

/**
 * Full-width card with an 8 dp border. The accent colours that border, and the other cards use it
 * to flag alerts, unread dispatches and triage tiers. The content runs in a padded Column, so
 * callers emit their children in ColumnScope.
 */
@Composable
private fun LyraCard(accent: Color = LyraBorder, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, accent, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = LyraSurface)
    ) {
        Column(modifier = Modifier.padding(12.dp), content = content)
    }
}

/**
 * Emits nothing for blank text, so optional fields such as notes or comments leave no empty line.
 * Callers pass such fields without checking them first.
 */
@Composable
private fun Body(text: String, color: Color = LyraTextPrimary) {
    if (text.isNotBlank()) Text(text, style = MaterialTheme.typography.bodySmall.copy(color = color))
}

/**
 * A bold title over a secondary detail line, with a red delete icon at the end. deleteDescription
 * is the icon's content description. A tap calls onDelete directly, with no confirmation step.
 */
@Composable
private fun DeletableRow(title: String, detail: String, deleteDescription: String, onDelete: () -> Unit) {
    LyraCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, color = LyraTextPrimary))
                Body(detail, LyraTextSecondary)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = deleteDescription, modifier = Modifier.size(16.dp), tint = LyraAlertRed)
            }
        }
    }
}

/**
 * The topic is uppercased as the heading, followed by the summary and comment, each dropped if
 * blank.
 */
@Composable
private fun IntelCard(topic: String, summary: String, comment: String) {
    LyraCard {
        Label(topic.uppercase(), LyraPrimaryGold)
        Body(summary)
        Body(comment, LyraTextSecondary)
    }
}

/**
 * The border turns red when the report carries any alerts, and each alert gets its own red line
 * prefixed with ⚠.
 */
@Composable
private fun WeatherReportCard(report: LocationWeatherReport) {
    LyraCard(if (report.alerts.isNotEmpty()) LyraAlertRed else LyraBorder) {
        Label("${report.locationName} (${report.identifier}) · ${report.currentTemp}".uppercase(), LyraPrimaryGold)
        Body(report.forecastSummary)
        Body(report.outlookSummary, LyraTextSecondary)
        report.alerts.forEach { Body("⚠ $it", LyraAlertRed) }
        Body(report.analystComment, LyraTextSecondary)
    }
}

/**
 * The ratio is always shown with two decimals, and the UPMA line appears only when upmaRate is
 * non-null. In that line, $ before a template prints a literal dollar sign, so a gold rate of 12.5
 * shows $12.50.
 */
@Composable
private fun MarketSummaryCard(snapshot: SiderealSnapshot) {
    val summary = snapshot.marketSummary
    LyraCard {
        Label("GOLD/SILVER RATIO ${"%.2f".format(summary.goldSilverRatio)}", LyraPrimaryGold)
        summary.flashCrashAlerts.forEach { Body("⚠ $it", LyraAlertRed) }
        Body(summary.soundMoneyNotes, LyraTextSecondary)
        summary.upmaRate?.let { rate ->
            Body("UPMA ${rate.rateDate}: gold $${"%.2f".format(rate.goldDollarRate)} · silver $${"%.2f".format(rate.silverDollarRate)} · goldback $${"%.2f".format(rate.goldbackRate)} · spread ${rate.spread}")
        }
    }
}

@Composable
private fun MarketAssetCard(asset: MarketAsset) {
    // A flash move turns the border red. The change is green for zero or above and red below zero;
    // for example, -0.5 prints -0.50% in red.
    LyraCard(if (asset.isFlashMove) LyraAlertRed else LyraBorder) {
        Row {
            Text(
                "${asset.symbol} · ${asset.name}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, color = LyraTextPrimary)
            )
            Text(
                "${asset.currentPrice} ${"%+.2f".format(asset.change24hPercent)}%",
                style = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace,
                    color = if (asset.change24hPercent >= 0) LyraTertiaryGreen else LyraAlertRed
                )
            )
        }
        Body(asset.notes, LyraTextSecondary)
    }
}

/**
 * Unread dispatches get a cyan border and an UNREAD tag, and starred ones get a ★ and a gold
 * label. The buttons only report intent: MARK READ passes the negated current flag, while STAR
 * passes just the id, leaving the toggle to the caller.
 */
@Composable
private fun WireCard(
    dispatch: OsintDispatch,
    onToggleRead: (Long, Boolean) -> Unit,
    onToggleStarred: (Long) -> Unit,
    onReadAloud: (String, Boolean) -> Unit
) {
    LyraCard(if (dispatch.isRead) LyraBorder else LyraSecondaryCyan) {
        Label(
            "${dispatch.precedence.name} · ${dispatch.source.name} · ${dispatch.publishedAt}${if (dispatch.isStarred) " · ★" else ""}${if (dispatch.isRead) "" else " · UNREAD"}",
            if (dispatch.isStarred) LyraPrimaryGold else LyraSecondaryCyan
        )
        Text(dispatch.title, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, color = LyraTextPrimary))
        Body(dispatch.bluf)
        Body(dispatch.fullText, LyraTextSecondary)
        // The tags (left out when blank) and the source URL are joined by ' · '. With both missing
        // the text is empty and nothing is drawn.
        Body(listOfNotNull(dispatch.tags.ifBlank { null }, dispatch.sourceUrl).joinToString(" · "), LyraTextSecondary)
        Row {
            TextButton(onClick = { onToggleRead(dispatch.id, !dispatch.isRead) }) {
                Text(if (dispatch.isRead) "MARK UNREAD" else "MARK READ", fontSize = 11.sp, color = LyraPrimaryGold)
            }
            TextButton(onClick = { onToggleStarred(dispatch.id) }) {
                Text(if (dispatch.isStarred) "UNSTAR" else "STAR", fontSize = 11.sp, color = LyraPrimaryGold)
            }
            // Speaks the title and bluf joined by '. ', skipping blank parts, so a title Storm
            // with a blank bluf speaks just Storm. The second argument is always false here.
            TextButton(onClick = { onReadAloud(listOf(dispatch.title, dispatch.bluf).filter { it.isNotBlank() }.joinToString(". "), false) }) {
                Text("READ ALOUD", fontSize = 11.sp, color = LyraPrimaryGold)
            }
        }
    }
}

@Composable
private fun TriageCard(item: SiderealTriageItem) {
    // This when is an expression without else, so it must cover every TriageTier. A new tier needs
    // a colour here before the code compiles.
    val tierColor = when (item.tier) {
        TriageTier.FLASH -> LyraAlertRed
        TriageTier.PRIORITY -> LyraPrimaryGold
        TriageTier.ROUTINE -> LyraSecondaryCyan
    }
    // The border uses the tier colour at half alpha, and the heading uses it at full strength.
    LyraCard(tierColor.copy(alpha = 0.5f)) {
        Label("${item.tier.label} · ${item.priorityScore}", tierColor)
        when (item) {
            is SiderealTriageItem.MarketAlert -> Body(item.alertText)
            is SiderealTriageItem.WeatherAlert -> {
                Body("${item.report.locationName}: ${item.alertText}")
                // matchedLocation may be null; orEmpty turns that into blank text, which Body
                // skips.
                Body(item.matchedLocation?.notes.orEmpty(), LyraTextSecondary)
            }
            is SiderealTriageItem.OsintAlert -> {
                Body(item.dispatch.title)
                Body(item.dispatch.bluf, LyraTextSecondary)
            }
            is SiderealTriageItem.VolatileAsset -> Body(
                "${item.asset.symbol} · ${item.asset.name} · ${item.asset.currentPrice} ${"%+.2f".format(item.asset.change24hPercent)}%" +
                    if (item.matchedAsset != null) " · TRACKED" else ""
            )
            is SiderealTriageItem.WeatherReportCard -> {
                Body("${item.report.locationName} · ${item.report.currentTemp} · ${item.report.forecastSummary}")
                Body(item.report.outlookSummary, LyraTextSecondary)
            }
            is SiderealTriageItem.SoundMoneyTicker -> {
                // The UPMA spread is appended only when upmaRate is non-null, for example
                // GOLD/SILVER RATIO 80.00 · UPMA SPREAD x.
                Body("GOLD/SILVER RATIO ${"%.2f".format(item.goldSilverRatio)}" + (item.upmaRate?.let { " · UPMA SPREAD ${it.spread}" } ?: ""))
                Body(item.notes, LyraTextSecondary)
            }
        }
    }
}
