package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.lyra.BuildConfig
import com.example.lyra.R
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.theme.LyraOnSurfaceVariant
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSurface

/**
 * Alias for [TriRatioChart].
 */
@Composable
fun SpecieRatioChart(
    records: List<UpmaRateRecord>,
    modifier: Modifier = Modifier,
    initialTimeframe: ChartTimeframe = ChartTimeframe.THREE_MONTHS
) {
    // Forwards every argument unchanged, so both names render the same chart.
    TriRatioChart(
        records = records,
        modifier = modifier,
        initialTimeframe = initialTimeframe
    )
}

@Composable
fun TriRatioChart(
    records: List<UpmaRateRecord>,
    modifier: Modifier = Modifier,
    initialTimeframe: ChartTimeframe = ChartTimeframe.THREE_MONTHS
) {
    // Held as a State object rather than delegated so the chart and chips can read and write the
    // same selection directly.
    val selectedTimeframe = remember { mutableStateOf(initialTimeframe) }

    // Index of the scrubbed record, or null when nothing is scrubbed
    var scrubIndex by remember { mutableStateOf<Int?>(null) }

    // Zoom & Pan parameters, reset when timeframe changes
    var zoomScale by remember(selectedTimeframe.value) { mutableStateOf(1f) }
    // Keyed on the timeframe so a new window always starts unzoomed and unpanned; scrubIndex is
    // not keyed this way and survives the switch.
    var panOffsetFraction by remember(selectedTimeframe.value) { mutableStateOf(0f) }

    // Records are assumed oldest-first, so takeLast keeps the newest recordCount entries; ALL
    // bypasses the cut. If fewer records exist than recordCount, takeLast returns them all.
    val filteredRecords = remember(records, selectedTimeframe.value) {
        if (records.isEmpty()) emptyList()
        else if (selectedTimeframe.value == ChartTimeframe.ALL) records
        else records.takeLast(selectedTimeframe.value.recordCount)
    }

    // Record shown in the readout
    val activeRecord: UpmaRateRecord? = remember(scrubIndex, filteredRecords) {
        // An empty list yields no active record, so the readout must handle null.
        if (filteredRecords.isEmpty()) null
        else {
            // Default to the latest record if no index is selected, or if index is out of bounds
            if (scrubIndex != null) {
                // scrubIndex is not reset when the timeframe changes, so an index from a longer
                // window can exceed the new list; getOrNull turns that into a fallback to the
                // latest record instead of a crash.
                filteredRecords.getOrNull(scrubIndex!!) ?: filteredRecords.lastOrNull()
            } else {
                filteredRecords.lastOrNull()
            }
        }
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = LyraPrimaryGold.copy(alpha = 0.5f),
                shape = RoundedCornerShape(8.dp)
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = LyraSurface)
    ) {
        Column(modifier = Modifier.padding(12.dp).fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "${stringResource(R.string.specie_day_ratio_title)} \u00b7 ${stringResource(R.string.tri_ratio_jati_legend)}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = LyraPrimaryGold
                )
                // The threshold shown in the legend is the literal text "0.3", not a value read
                // from the data.
                Text(
                    text = "${stringResource(R.string.tri_ratio_threshold_legend, "0.3")}",
                    style = MaterialTheme.typography.labelSmall,
                    color = LyraOnSurfaceVariant
                )
            }
            Spacer(Modifier.height(10.dp))
            // State lives here and is passed down with setters, so the chart only reports gestures
            // and never owns zoom, pan or scrub values.
            TriRatioChartLambda(
                activeRecord = activeRecord,
                filteredRecords = filteredRecords,
                selectedTimeframe = selectedTimeframe,
                zoomScale = zoomScale,
                onZoomScaleChange = { zoomScale = it },
                panOffsetFraction = panOffsetFraction,
                onPanOffsetFractionChange = { panOffsetFraction = it },
                scrubIndex = scrubIndex,
                onScrubIndexChange = { scrubIndex = it }
            )
            Spacer(Modifier.height(8.dp))
            TimeframeChipsLambda(
                selected = selectedTimeframe.value,
                onSelect = { timeframe ->
                    selectedTimeframe.value = timeframe
                }
            )

            // The footer appears only in debug builds.
            if (BuildConfig.DEBUG) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.specie_ratio_footer),
                    style = MaterialTheme.typography.bodySmall,
                    color = LyraOnSurfaceVariant
                )
            }
        }
    }
}
