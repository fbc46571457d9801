/*
 * Shows UPMA rate records as a compact, scrollable table inside a bordered card, with a text
 * filter and a sort toggle above it. The query and sort direction are local state, and together
 * with the records they key one remembered computation that yields the visible list. The header
 * count and the table rows both read that one result. LedgerRow lays out the column header and
 * every data row with the same weights, so the columns line up.
 */
package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import java.util.Locale

/**
 * Searchable log of the UPMA rate records: one row per day (date, COMEX GSR, UPMA GeSeR, spread),
 * filtered by a text query on the date or weekday and sorted newest or oldest first.
 */
@Composable
fun HistoricalLogLedger(
    records: List<UpmaRateRecord>,
    modifier: Modifier = Modifier
) {
    // Both are plain remember state, so they reset whenever this ledger leaves the composition.
    var query by remember { mutableStateOf("") }
    var newestFirst by remember { mutableStateOf(true) }

    // Records arrive oldest-first, as the charts read them.
    val shown = remember(records, query, newestFirst) {
        // A blank query keeps every record. Otherwise the trimmed query is matched
        // case-insensitively as a substring of rateDate or dayOfRate, so 'mon' matches a dayOfRate
        // of Monday.
        val matching = records.filter {
            query.isBlank() || it.rateDate.contains(query.trim(), ignoreCase = true) ||
                it.dayOfRate.contains(query.trim(), ignoreCase = true)
        }
        // The filter keeps the incoming order, so newest-first is just the filtered list reversed.
        if (newestFirst) matching.reversed() else matching
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, LyraBorder, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = LyraSurface)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count is of the filtered list, so it drops as the query narrows.
                Text(
                    text = "HISTORICAL LOG LEDGER // ${shown.size} RECORDS",
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = LyraPrimaryGold,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                )
                // Tapping flips the order, and the remembered list recomputes because newestFirst
                // is one of its keys.
                Text(
                    text = if (newestFirst) "NEWEST ▼" else "OLDEST ▲",
                    modifier = Modifier.clickable { newestFirst = !newestFirst }.padding(4.dp),
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = LyraSecondaryCyan,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                )
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Filter by date or day") },
                textStyle = TextStyle(color = LyraTextPrimary, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The header goes through LedgerRow too, so it shares the data columns' weights. Its Δ
            // column is grey.
            LedgerRow("DATE", "GSR", "GeSeR", "Δ", LyraTextSecondary)
            // Bounded height, so the ledger scrolls on its own inside a scrolling screen.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                // Locale.US keeps the decimal separator a dot whatever the device locale. A spread
                // of 0.0 prints +0.00 in cyan, and negative spreads print in red.
                items(shown) { r ->
                    LedgerRow(
                        r.rateDate,
                        String.format(Locale.US, "%.2f", r.wmGsr),
                        String.format(Locale.US, "%.2f", r.upmaGeser),
                        String.format(Locale.US, "%+.2f", r.spread),
                        if (r.spread >= 0.0) LyraSecondaryCyan else LyraAlertRed
                    )
                }
            }
        }
    }
}

/**
 * Four weighted columns in the ratio 1.4 : 1 : 1 : 0.8, so the date gets the widest share of the
 * row.
 */
@Composable
private fun LedgerRow(date: String, gsr: String, geser: String, spread: String, spreadColor: Color) {
    val style = MaterialTheme.typography.labelSmall.copy(color = LyraTextPrimary, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(date, modifier = Modifier.weight(1.4f), style = style)
        Text(gsr, modifier = Modifier.weight(1f), style = style.copy(color = LyraPrimaryGold))
        Text(geser, modifier = Modifier.weight(1f), style = style.copy(color = LyraSecondaryCyan))
        Text(spread, modifier = Modifier.weight(0.8f), style = style.copy(color = spreadColor))
    }
}
