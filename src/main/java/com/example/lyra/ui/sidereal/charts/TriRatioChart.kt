package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.BuildConfig
import com.example.lyra.R
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraOnSurfaceVariant
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraSurfaceVariant
import com.example.lyra.theme.LyraTertiaryGreen
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraTertiaryGreen
import java.util.Locale
import kotlin.math.min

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
    val scrubIndexState = remember { mutableStateOf<Int?>(null) }
    val scrubIndex by scrubIndexState

    // Zoom & Pan parameters, reset when timeframe changes
    val zoomScale = remember(selectedTimeframe.value) { mutableStateOf(1f) }
    // Keyed on the timeframe so a new window always starts unzoomed and unpanned; scrubIndex is
    // not keyed this way and survives the switch.
    val panOffsetFraction = remember(selectedTimeframe.value) { mutableStateOf(0f) }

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
                    text = stringResource(R.string.tri_ratio_threshold_legend, "0.3"),
                    style = MaterialTheme.typography.labelSmall,
                    color = LyraOnSurfaceVariant
                )
            }
            Spacer(Modifier.height(10.dp))
            // State lives here and is passed down as state holders, so the chart's gestures write
            // them and it never owns zoom, pan or scrub values.
            TriRatioChartBody(
                activeRecord = activeRecord,
                filteredRecords = filteredRecords,
                selectedTimeframe = selectedTimeframe,
                zoomScale = zoomScale,
                panOffsetFraction = panOffsetFraction,
                scrubIndex = scrubIndexState
            )
            Spacer(Modifier.height(8.dp))
            TimeframeChips(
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

/**
 * The chart body under the title row: readout of the active record, the ratio canvas with its
 * tap and pan/zoom handlers and zoom buttons, and the legend.
 */
@Composable
private fun TriRatioChartBody(
    activeRecord: UpmaRateRecord?,
    filteredRecords: List<UpmaRateRecord>,
    selectedTimeframe: MutableState<ChartTimeframe>,
    zoomScale: MutableState<Float>,
    panOffsetFraction: MutableState<Float>,
    scrubIndex: MutableState<Int?>
) {
    // POSITION FRAME: Live rate indicator summary
    if (activeRecord != null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(LyraSurfaceVariant.copy(alpha = 0.7f))
                .border(1.dp, LyraBorder, RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    activeRecord.rateDate,
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = LyraTextPrimary,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                )
                Text(
                    "Au $${String.format(Locale.US, "%.1f", activeRecord.goldSpot)} | Ag $${String.format(Locale.US, "%.2f", activeRecord.silverSpot)}",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = LyraTextSecondary,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace
                    )
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Column(horizontalAlignment = Alignment.End) {
                    Text("COMEX GSR", style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, fontSize = 8.sp))
                    Text(
                        String.format(Locale.US, "%.2f", activeRecord.wmGsr),
                        style = MaterialTheme.typography.bodyMedium.copy(color = LyraPrimaryGold, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("UPMA GeSeR", style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, fontSize = 8.sp))
                    Text(
                        String.format(Locale.US, "%.2f", activeRecord.upmaGeser),
                        style = MaterialTheme.typography.bodyMedium.copy(color = LyraSecondaryCyan, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    )
                }
                val s = activeRecord.spread
                // A spread of exactly zero counts as non-negative and is shown in cyan,
                // not red.
                val sColor = if (s >= 0.0) LyraSecondaryCyan else LyraAlertRed
                Column(horizontalAlignment = Alignment.End) {
                    Text("SPREAD (Δ)", style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, fontSize = 8.sp))
                    Text(
                        String.format(Locale.US, "%+.2f", s),
                        style = MaterialTheme.typography.bodyMedium.copy(color = sColor, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                    )
                }
            }
        }
    }

    Spacer(modifier = Modifier.height(10.dp))

    // At least two points are needed. With fewer, the window math below cannot give
    // endIndex > startIndex, and the x mapping would divide by zero.
    if (filteredRecords.size < 2) {
        // INSUFFICIENT HISTORY
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(LyraSurfaceVariant)
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Awaiting historical data synchronization...",
                style = MaterialTheme.typography.bodySmall.copy(color = LyraTextSecondary)
            )
        }
    } else {
        // CALCULATE RANGES
        val maxPoints = filteredRecords.size
        // Zoom 1.0 shows the whole series, and zoom 8.0 shows an eighth of it.
        val windowFraction = 1.0f / zoomScale.value
        val panFraction = panOffsetFraction.value
        // Capped at 1.0 so float error in pan + window cannot reach past the last record.
        val windowEndFraction = (panFraction + windowFraction).coerceAtMost(1.0f)

        // Worked example: 101 points, zoom 2 and pan 0.25 give a window fraction of 0.5
        // and an end fraction of 0.75. Then startIndex = (100 * 0.25) = 25 and endIndex =
        // (100 * 0.75) = 75.
        val startIndex = ((maxPoints - 1) * panFraction).toInt().coerceIn(0, maxPoints - 1)
        // The lower bound of startIndex + 1 keeps at least two points visible. Because
        // maxPoints >= 2, this range is never empty.
        val endIndex = ((maxPoints - 1) * windowEndFraction).toInt().coerceIn(startIndex + 1, maxPoints - 1)
        // subList takes an exclusive end, so + 1 includes endIndex. In the example above
        // this gives records 25..75, which is 51 items.
        val windowedItems = filteredRecords.subList(startIndex, min(endIndex + 1, maxPoints))

        // THE CANVAS PLOTTING COMPONENT
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0D1117))
                .border(1.dp, LyraBorder, RoundedCornerShape(6.dp))
                // Keyed on the records and timeframe: a new timeframe brings new zoom and pan
                // holders, so the handlers restart on them. Both read the holders at gesture time.
                .pointerInput(filteredRecords, selectedTimeframe.value, TriRatioChartTapHandler(maxPoints, zoomScale, panOffsetFraction, scrubIndex))
                .pointerInput(filteredRecords, selectedTimeframe.value, TriRatioChartPanZoomHandler(maxPoints, zoomScale, panOffsetFraction, scrubIndex))
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawRatioCanvas(
                    visibleRecords = windowedItems,
                    startIdx = startIndex,
                    totalCount = maxPoints,
                    endIdx = endIndex,
                    filteredRecords = filteredRecords,
                    selectedRecord = activeRecord,
                    visibleStart = panFraction,
                    visibleSpan = windowFraction,
                    scrubIndex = scrubIndex
                )
            }

            // PREMIUM ZOOM CONTROL OVERLAY
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Zoom Out / Decrement
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(LyraSurface.copy(alpha = 0.85f))
                        .border(1.dp, LyraBorder, RoundedCornerShape(4.dp))
                        .clickable {
                            // Zoom out divides by 1.5, clamped to 1x. Pan is then clamped
                            // to the new, smaller max, so the wider window still ends at
                            // or before 1.0.
                            val newZ = (zoomScale.value / 1.5f).coerceIn(1.0f, 8.0f)
                            val newWinFract = 1.0f / newZ
                            val newMaxPan = (1.0f - newWinFract).coerceAtLeast(0.0f)

                            zoomScale.value = newZ
                            // The left edge is kept where possible, so zoom buttons anchor
                            // on the left of the view, unlike the pinch, which anchors on
                            // the fingers.
                            panOffsetFraction.value = panOffsetFraction.value.coerceIn(0.0f, newMaxPan)
                        }
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        "−",
                        color = LyraTextPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Reset / Center
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (zoomScale.value > 1.05f) LyraPrimaryGold.copy(alpha = 0.2f) else LyraSurface.copy(alpha = 0.85f))
                        .border(1.dp, if (zoomScale.value > 1.05f) LyraPrimaryGold else LyraBorder, RoundedCornerShape(4.dp))
                        .clickable {
                            // Clears zoom and pan but keeps the scrub index. The cursor
                            // reappears if its record is in the full view.
                            zoomScale.value = 1.0f
                            panOffsetFraction.value = 0.0f
                        }
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        if (zoomScale.value > 1.05f) String.format(Locale.US, "%.1fx RESET", zoomScale.value) else "1.0x",
                        color = if (zoomScale.value > 1.05f) LyraPrimaryGold else LyraTextSecondary,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // Zoom In / Increment
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(LyraSurface.copy(alpha = 0.85f))
                        .border(1.dp, LyraBorder, RoundedCornerShape(4.dp))
                        .clickable {
                            // Zoom in multiplies by 1.5, capped at 8x. Three taps from 1x
                            // give 3.375x.
                            val newZ = (zoomScale.value * 1.5f).coerceIn(1.0f, 8.0f)
                            val newWinFract = 1.0f / newZ
                            val newMaxPan = (1.0f - newWinFract).coerceAtLeast(0.0f)

                            zoomScale.value = newZ
                            // Zooming in only shrinks the window, so the existing pan
                            // usually stays valid. The clamp is kept so both buttons share
                            // the same rule.
                            panOffsetFraction.value = panOffsetFraction.value.coerceIn(0.0f, newMaxPan)
                        }
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        "+",
                        color = LyraTextPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }

    Spacer(modifier = Modifier.height(10.dp))

    // CHART LEGEND STRONG LABELS
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(LyraPrimaryGold))
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    "COMEX GSR",
                    style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(LyraSecondaryCyan))
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    "UPMA GeSeR",
                    style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(LyraTertiaryGreen))
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    "SPREAD (Δ)",
                    style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                )
            }
        }
        // Counts the whole filtered timeframe, not only the zoomed window.
        Text(
            text = "${filteredRecords.size} PTS",
            style = MaterialTheme.typography.labelSmall.copy(color = LyraPrimaryGold, fontWeight = FontWeight.Bold, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        )
    }
}

@Composable
private fun TimeframeChips(selected: ChartTimeframe, onSelect: (ChartTimeframe) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        ChartTimeframe.values().forEach { timeframe ->
            val isSelected = (timeframe == selected)
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (isSelected) LyraPrimaryGold else LyraSurfaceVariant)
                    .border(1.dp, if (isSelected) LyraPrimaryGold else LyraBorder, RoundedCornerShape(4.dp))
                    .clickable { onSelect(timeframe) }
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text(
                    timeframe.label,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = if (isSelected) Color.Black else LyraTextPrimary,
                        fontSize = 10.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = FontFamily.Monospace
                    )
                )
            }
        }
    }
}

// Draws the two ratio lines in the upper subplot and the spread bars in the lower subplot.
private fun DrawScope.drawRatioCanvas(
    visibleRecords: List<UpmaRateRecord>,
    startIdx: Int,
    totalCount: Int,
    endIdx: Int,
    filteredRecords: List<UpmaRateRecord>,
    selectedRecord: UpmaRateRecord?,
    visibleStart: Float,
    visibleSpan: Float,
    scrubIndex: MutableState<Int?>
) {
    val w = size.width
    val h = size.height
    val ratioHeight = h * 0.68f
    val spreadHeight = h * 0.28f
    val betweenPadding = h * 0.04f

    val gsrSet = visibleRecords.map { it.wmGsr }.filter { it > 0.0 }
    val geserSet = visibleRecords.map { it.upmaGeser }.filter { it > 0.0 }
    // Only positive ratios set the scale, so zero or negative values never stretch the axis. An
    // empty set falls back to 50..100, and the 4% padding keeps the extremes off the top and
    // bottom edges.
    val minRatio = (minOf(gsrSet.minOrNull() ?: 50.0, geserSet.minOrNull() ?: 50.0) * 0.96).toFloat()
    val maxRatio = (maxOf(gsrSet.maxOrNull() ?: 100.0, geserSet.maxOrNull() ?: 100.0) * 1.04).toFloat()
    // Guards the division in the y mapping when all ratios are equal.
    val range = if (maxRatio > minRatio) (maxRatio - minRatio) else 1f

    // Five evenly spaced gridlines from the bottom to the top of the ratio area; they do not
    // follow the data values.
    for (i in 0..4) {
        val y = ratioHeight * (1f - (i.toFloat() / 4f))
        drawLine(
            color = lyraBorder.copy(alpha = 0.35f),
            start = Offset(0f, y),
            end = Offset(w, y),
            strokeWidth = 1f
        )
    }

    // One extra point on each side so the lines run off the edges of the visible window.
    val visibleStartIdx = maxOf(0, startIdx - 1)
    val visibleEndIdx = minOf(totalCount - 1, endIdx + 1)

    val gsrPath = Path()
    val geserPath = Path()
    val gsrFillPath = Path()
    val geserFillPath = Path()

    for (i in visibleStartIdx..visibleEndIdx) {
        val r = filteredRecords[i]
        // Index-to-x mapping: i/(totalCount-1) is the record's fraction of the full series,
        // shifted by visibleStart and stretched by visibleSpan. With totalCount 101, visibleStart
        // 0.5 and visibleSpan 0.25, i = 75 lands at w. totalCount of 1 divides by zero.
        val x = ((i.toFloat() / (totalCount - 1)) - visibleStart) / visibleSpan * w
        
        // Values outside the padded min/max are clamped to the plot edge rather than drawn beyond
        // it; the y axis grows downward, hence 1 - fraction.
        val yG = (((r.wmGsr.toFloat() - minRatio) / range).coerceIn(0f, 1f)).let { (1f - it) * ratioHeight }
        val yU = (((r.upmaGeser.toFloat() - minRatio) / range).coerceIn(0f, 1f)).let { (1f - it) * ratioHeight }

        if (i == visibleStartIdx) {
            gsrPath.moveTo(x, yG)
            geserPath.moveTo(x, yU)
            // Each fill path starts on the baseline at the first x and rises to the first point,
            // so closing it encloses the area under the line.
            gsrFillPath.moveTo(x, ratioHeight)
            gsrFillPath.lineTo(x, yG)
            geserFillPath.moveTo(x, ratioHeight)
            geserFillPath.lineTo(x, yU)
        } else {
            gsrPath.lineTo(x, yG)
            geserPath.lineTo(x, yU)
            gsrFillPath.lineTo(x, yG)
            geserFillPath.lineTo(x, yU)
        }
    }

    // Drops back to the baseline at the last x so that close() seals the fill along the bottom of
    // the upper subplot.
    gsrFillPath.lineTo(((visibleEndIdx.toFloat() / (totalCount - 1)) - visibleStart) / visibleSpan * w, ratioHeight)
    gsrFillPath.close()
    geserFillPath.lineTo(((visibleEndIdx.toFloat() / (totalCount - 1)) - visibleStart) / visibleSpan * w, ratioHeight)
    geserFillPath.close()

    // The cyan fill is drawn before the gold one and the lines after both fills, so gold sits on
    // top and neither fill covers a line.
    drawPath(
        path = geserFillPath,
        brush = Brush.verticalGradient(
            colors = listOf(lyraSecondaryCyan.copy(alpha = 0.12f), Color.Transparent),
            startY = 0f,
            endY = ratioHeight
        )
    )
    drawPath(
        path = gsrFillPath,
        brush = Brush.verticalGradient(
            colors = listOf(lyraPrimaryGold.copy(alpha = 0.10f), Color.Transparent),
            startY = 0f,
            endY = ratioHeight
        )
    )

    drawPath(
        path = geserPath,
        color = lyraSecondaryCyan,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    )
    drawPath(
        path = gsrPath,
        color = lyraPrimaryGold,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    )

    val spreadTop = ratioHeight + betweenPadding
    val spreadsInRange = visibleRecords.map { it.spread.toFloat() }
    // Symmetric scale: the larger of |max| and |min| spreads, at least 2, so the positive and
    // negative bars share one scale. With spreads -3..1.5 it is 3, and a spread of -3 fills the
    // whole lower half.
    val spreadMax = maxOf(
        spreadsInRange.maxOrNull()?.let { Math.abs(it) } ?: 5f,
        spreadsInRange.minOrNull()?.let { Math.abs(it) } ?: 5f
    ).coerceAtLeast(2f)

    val centerY = spreadTop + spreadHeight / 2f
    drawLine(
        color = lyraBorder.copy(alpha = 0.6f),
        start = Offset(0f, centerY),
        end = Offset(w, centerY),
        strokeWidth = 1f
    )

    for (i in visibleStartIdx..visibleEndIdx) {
        val r = filteredRecords[i]
        val x = ((i.toFloat() / (totalCount - 1)) - visibleStart) / visibleSpan * w
        val spread = r.spread.toFloat()
        val barHeight = (Math.abs(spread) / spreadMax) * (spreadHeight / 2f)
        val barColor = if (spread >= 0f) lyraTertiaryGreen.copy(alpha = 0.75f) else lyraAlertRed.copy(alpha = 0.75f)
        val top = if (spread >= 0f) centerY - barHeight else centerY
        // Each bar takes 70% of the slot per drawn point, never narrower than 1.5 px.
        val barWidth = maxOf(1.5f, (w / (visibleEndIdx - visibleStartIdx + 1)) * 0.7f)

        drawRect(
            color = barColor,
            topLeft = Offset(x - (barWidth / 2f), top),
            size = Size(barWidth, barHeight)
        )
    }

    // Scrub marker: falls back to the latest record when nothing is scrubbed.
    selectedRecord?.let { r ->
        val scIdx = scrubIndex.value ?: (filteredRecords.size - 1)
        val scrubX = ((scIdx.toFloat() / (totalCount - 1)) - visibleStart) / visibleSpan * w
        
        // The marker is skipped when its x falls outside the canvas, such as when it is panned out
        // of view.
        if (scrubX in 0f..w) {
            drawLine(
                color = Color.White.copy(alpha = 0.75f),
                start = Offset(scrubX, 0f),
                end = Offset(scrubX, h),
                strokeWidth = 1.dp.toPx()
            )

            val rVal = (((r.wmGsr.toFloat() - minRatio) / range).coerceIn(0f, 1f))
            val ryG = (1f - rVal) * ratioHeight
            val ryU = (((r.upmaGeser.toFloat() - minRatio) / range).coerceIn(0f, 1f)).let { (1f - it) * ratioHeight }

            drawCircle(color = Color.Black, radius = 5.dp.toPx(), center = Offset(scrubX, ryG))
            drawCircle(color = lyraPrimaryGold, radius = 4.dp.toPx(), center = Offset(scrubX, ryG))

            drawCircle(color = Color.Black, radius = 5.dp.toPx(), center = Offset(scrubX, ryU))
            drawCircle(color = lyraSecondaryCyan, radius = 4.dp.toPx(), center = Offset(scrubX, ryU))
        }
    }
}
