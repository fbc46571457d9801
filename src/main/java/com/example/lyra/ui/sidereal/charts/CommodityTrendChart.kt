/*
 * Draws a card comparing how each tracked metal's closing price has moved, in percent, from the
 * first point of its own history, as coloured lines on a shared index axis. Four pieces of state
 * drive everything: the set of visible symbols, a nullable scrub index, a zoom factor and a pan
 * start fraction. Chips change the symbol set, which also resets zoom and pan. Drags and taps set
 * the scrub index, while pinches and the overlay buttons set zoom and pan. The readout row, the
 * canvas and the gesture handlers all read these same values, so they stay in step. On each draw
 * the canvas rebuilds the percent lists and the y-range from the current window, then paints the
 * baseline, the grid, the lines and the scrub markers in that order.
 */
package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.sidereal.HistoricalPricePoint
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraSurfaceVariant
import com.example.lyra.theme.LyraTertiaryGreen
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The order of this list sets the order of the chips, the readout values, the legend and the drawn
 * lines, with later entries painted over earlier ones. Each symbol is the key looked up in
 * commodityData and in visibleSymbols. The first word of each name, split at a space, becomes the
 * chip and legend label, so "GOLD (Au)" shows as "GOLD".
 */
val TRACKED_METALS_CONFIG = listOf(
    MetalSeriesConfig("XAU", "GOLD (Au)", LyraPrimaryGold),
    MetalSeriesConfig("XAG", "SILVER (Ag)", LyraSecondaryCyan),
    MetalSeriesConfig("XPT", "PLATINUM (Pt)", Color(0xFFE0E6ED)),
    MetalSeriesConfig("HG", "COPPER (Cu)", Color(0xFFE28743)),
    MetalSeriesConfig("JJN", "NICKEL (Ni)", LyraTertiaryGreen)
)

/**
 * Interactive chart of normalized percentage returns for the tracked metals,
 * with scrubbing, pinch zoom and pan.
 */
@Composable
fun CommodityTrendChart(
    commodityData: Map<String, List<HistoricalPricePoint>>,
    modifier: Modifier = Modifier
) {
    // All tracked metals are shown by default; chips below toggle them off and on.
    var visibleSymbols by remember { mutableStateOf(setOf("XAU", "XAG", "XPT", "HG", "JJN")) }
    // The index is kept as a state holder so the same object can be handed to the tap modifier,
    // which can then share the index the drag handler and canvas use. Null means nothing has been
    // scrubbed: the readout then shows the last point and no tracer is drawn. It has no remember
    // key, so it keeps its value when chips change the selection.
    val scrubIndexState = remember { mutableStateOf<Int?>(null) }
    // Assigning through this delegate updates the holder, which recomposes the readout and redraws
    // the canvas.
    var scrubIndex by scrubIndexState

    // Zoom/pan state. zoomScale = 1x means the full series fits in view; higher = deeper zoom.
    // panOffsetFraction is the start of the visible window along the 0..1 axis; only meaningful
    // (and only non-zero) when zoomScale > 1x. Both reset whenever the visible series selection changes.
    val zoomScaleState = remember(visibleSymbols) { mutableStateOf(1f) }
    // This holder is recreated whenever visibleSymbols changes, so any gesture lambda that
    // captured the old holder has to be restarted. The drag detector's visibleSymbols key and the
    // transform detector's holder keys cover that restart.
    var zoomScale by zoomScaleState
    val panOffsetFractionState = remember(visibleSymbols) { mutableStateOf(0f) }
    var panOffsetFraction by panOffsetFractionState

    // The longest visible series drives the index range of the chart
    val masterSeries = remember(commodityData, visibleSymbols) {
        // Visible symbols with no entry in commodityData are dropped by mapNotNull, so the result
        // is empty when no visible metal has data. On a tie for length, maxByOrNull keeps the
        // first series in TRACKED_METALS_CONFIG order. Its size is the index count used by every
        // x-coordinate, gesture and window calculation below. Shorter series therefore share its
        // spacing and end before the right edge.
        val activeSeries = TRACKED_METALS_CONFIG
            .filter { it.symbol in visibleSymbols }
            .mapNotNull { commodityData[it.symbol] }

        // Find maximum data length series
        activeSeries.maxByOrNull { it.size } ?: emptyList()
    }

    // The caller's modifier is extended rather than replaced, so outer sizing combines with the
    // full width and cyan border set here.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, LyraSecondaryCyan.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = LyraSurface)
    ) {
        // Sections stack in a fixed order: header, chips, scrub readout, chart or placeholder, and
        // legend.
        Column(
            modifier = Modifier.padding(14.dp)
        ) {
            // Header Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = "METALS & COMMODITIES // RELATIVE PERFORMANCE",
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = LyraSecondaryCyan,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                    // The element list in this subtitle is fixed text and does not follow which
                    // chips are switched on.
                    Text(
                        text = "NORMALIZED % RETURN BENCHMARK (Au · Ag · Pt · Cu · Ni)",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = LyraTextSecondary,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Metal-Symbol Selection Switches Toggle List
            // We render interactive chips that drop symbols from the chart if disabled.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One chip is drawn per configured metal, whether or not commodityData has a
                // series for it. A metal without data can still be toggled on; it then simply adds
                // nothing to the chart.
                TRACKED_METALS_CONFIG.forEach { metal ->
                    val isEnabled = metal.symbol in visibleSymbols
                    // Enabled chips get a tinted fill and use the metal's colour for border and
                    // text. Disabled chips fall back to the surface and border colours.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (isEnabled) metal.color.copy(alpha = 0.2f) else LyraSurfaceVariant)
                            .border(
                                width = 1.dp,
                                color = if (isEnabled) metal.color else LyraBorder,
                                shape = RoundedCornerShape(4.dp)
                            )
                            .clickable {
                                // Each click stores a new set, which changes the remember keys
                                // above: zoom returns to 1x, pan to 0, and masterSeries is
                                // recomputed. Removal is refused when only one symbol remains, so
                                // this row can never empty the selection.
                                visibleSymbols = if (isEnabled) {
                                    // Never disable the last visible metal
                                    if (visibleSymbols.size > 1) visibleSymbols - metal.symbol else visibleSymbols
                                } else {
                                    visibleSymbols + metal.symbol
                                }
                            }
                            .padding(horizontal = 6.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = metal.name.split(" ")[0], // e.g. "GOLD", "SILVER"
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (isEnabled) metal.color else LyraTextSecondary,
                                fontSize = 9.sp,
                                fontWeight = if (isEnabled) FontWeight.Bold else FontWeight.Normal,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // ─── Scrubbing Header Display Box (Drag-to-View) ────
            val activeScrubPoint = remember(scrubIndex, masterSeries) {
                // The readout's date comes from masterSeries, not from each metal's own series. A
                // null index falls back to the last point, and so does an index past the end. The
                // second case occurs when toggling chips shortens masterSeries while scrubIndex
                // keeps its old value; for example, index 40 on a 31-point master shows the date
                // at index 30.
                if (masterSeries.isEmpty()) null else {
                    val idx = scrubIndex
                    if (idx != null) masterSeries.getOrNull(idx) ?: masterSeries.lastOrNull() else masterSeries.lastOrNull()
                }
            }
            
            // The row is hidden only when masterSeries is empty.
            if (activeScrubPoint != null) {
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
                    Text(
                        text = activeScrubPoint.dateIso,
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = LyraTextPrimary,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    )

                    // Returns of each visible metal at the scrubbed index
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each visible metal's return is measured against its own first close, not
                        // against a shared start date.
                        TRACKED_METALS_CONFIG.filter { it.symbol in visibleSymbols }.forEach { metal ->
                            val series = commodityData[metal.symbol] ?: emptyList()
                            // Find reference first pt
                            val refPt = series.firstOrNull()
                            // The 1.0 fallback applies only to an empty series. For that series
                            // currentPt below is also null, so nothing is shown for it.
                            val refPrice = refPt?.closePrice ?: 1.0

                            // Find the data point matching scrub index if available, else last item
                            val activeIdx = scrubIndex
                            // A series shorter than the scrub index shows its last value here,
                            // while the canvas draws no marker for it at that index.
                            val currentPt = if (activeIdx != null && activeIdx < series.size) {
                                series[activeIdx]
                            } else {
                                series.lastOrNull()
                            }

                            // A metal whose first close is zero or negative is left out, which
                            // avoids dividing by zero; the canvas applies the same rule.
                            if (currentPt != null && refPrice > 0.0) {
                                // For example, a first close of 2000.0 and a current close of
                                // 2070.0 give (70 / 2000) × 100 = 3.5, shown as "+3.5%" in green.
                                // A current close of 1950.0 would give "-2.5%" in red.
                                val pct = ((currentPt.closePrice - refPrice) / refPrice) * 100.0
                                Column(horizontalAlignment = Alignment.End) {
                                    Text(
                                        text = metal.symbol,
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            color = metal.color,
                                            fontSize = 8.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    )
                                    // Locale.US keeps a dot as the decimal separator on any device
                                    // locale. The + flag prints a sign on positive values, and a
                                    // zero return takes the gain colour.
                                    Text(
                                        text = String.format(Locale.US, "%+.1f%%", pct),
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            color = if (pct >= 0.0) LyraTertiaryGreen else LyraAlertRed,
                                            fontSize = 9.sp,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Render CANVAS GRAPH
            if (masterSeries.size < 2) {
                // With fewer than two points in the longest visible series there is nothing to
                // join with a line, so a placeholder takes the chart's place.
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
                        text = "Synchronizing live multi-commodity quote history...",
                        style = MaterialTheme.typography.bodySmall.copy(color = LyraTextSecondary)
                    )
                }
            } else {
                // Apply scrubbing & pan/zoom reading gestures on canvas
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF0D1117))
                        .border(1.dp, LyraBorder, RoundedCornerShape(6.dp))
                        // A tap scrubs to the point under it within the zoomed window
                        .commodityTrendTapGesture(masterSeries.size, zoomScaleState, panOffsetFractionState, scrubIndexState)
                        .pointerInput(masterSeries, visibleSymbols) {
                            // Both handlers map touch x to an index with the same formula: the
                            // fraction of the width, scaled by the window 1/zoomScale, plus the
                            // pan start, times the last index. For example, with 31 points at 2x
                            // zoom and pan 0.25, a touch at half width gives (0.5 × 0.5 + 0.25) ×
                            // 30 = 15. The keys restart the detector when masterSeries or
                            // visibleSymbols change. A visibleSymbols change also recreates the
                            // zoom and pan holders, so without the restart these lambdas would
                            // keep reading the discarded holders.
                            detectDragGestures(
                                onDragStart = { offset ->
                                    val totalSeriesCount = masterSeries.size
                                    val chartWidth = size.width.toFloat()
                                    val windowFraction = 1f / zoomScale
                                    val visibleStart = panOffsetFraction
                                    val idx = (offset.x / chartWidth * windowFraction + visibleStart) * (totalSeriesCount - 1)
                                    scrubIndex = idx.roundToInt().coerceIn(0, totalSeriesCount - 1)
                                },
                                onDrag = { change, _ ->
                                    val totalSeriesCount = masterSeries.size
                                    val chartWidth = size.width.toFloat()
                                    val windowFraction = 1f / zoomScale
                                    val visibleStart = panOffsetFraction
                                    val offsetX = change.position.x
                                    val idx = (offsetX / chartWidth * windowFraction + visibleStart) * (totalSeriesCount - 1)
                                    // Snap to the nearest data point
                                    scrubIndex = idx.roundToInt().coerceIn(0, totalSeriesCount - 1)
                                },
                                onDragEnd = {
                                    // Keep the index visible until scrubbed again
                                }
                            )
                        }
                        // Pinch to zoom and two-finger pan
                        .pointerInput(masterSeries, zoomScaleState, panOffsetFractionState) {
                            // The keys restart the transform detector whenever the data or the
                            // zoom/pan state holders change.
                            detectTransformGestures { _, pan, zoom, _ ->
                                val chartHeight = size.height.toFloat()

                                // Update zoom (clamped 1x-8x). Track the focal offset so the window
                                // stays anchored under the pinch center when zoom changes.
                                val newScale = (zoomScale * zoom).coerceIn(1f, 8f)
                                // The window width, as a fraction of the whole series, is the
                                // reciprocal of the zoom; at 2x half the data is visible.
                                val oldWindow = 1f / zoomScale
                                val newWindow = 1f / newScale
                                val centerInWindow = 0.5f
                                // The fixed point of the zoom is the middle of the current window,
                                // not the touch position. The new window is placed so the same
                                // fraction stays at its centre. For example, going from 1x to 2x
                                // gives focal = 0 + 1 × 0.5 = 0.5 and newOffset = 0.5 − 0.5 × 0.5
                                // = 0.25, so the view shows 0.25..0.75.
                                val focalFraction = panOffsetFraction + oldWindow * centerInWindow
                                // Panning then adds pan.y in old-window units. Only vertical
                                // finger movement is used: a move of the full chart height at 2x
                                // shifts the start by 0.5, and horizontal movement has no effect.
                                var newOffset = focalFraction - newWindow * centerInWindow

                                // Update pan (vertical drag with two fingers shifts the visible slice)
                                newOffset += pan.y / chartHeight * oldWindow

                                // Clamp pan so we never scroll past either edge of the data
                                val maxOffset = (1f - newWindow).coerceAtLeast(0f)
                                // At 2x, maxOffset is 0.5, so a start of 0.6 is pulled back to 0.5
                                // and the window ends exactly at 1.0. At 1x maxOffset is 0, which
                                // forces the pan to 0.
                                newOffset = newOffset.coerceIn(0f, maxOffset)

                                // Both states are written only after the offset has been computed,
                                // so the maths above uses the zoom from before this event.
                                zoomScale = newScale
                                panOffsetFraction = newOffset
                            }
                        }
                ) {
                    // Everything below is recomputed on each draw from the current state. Changes
                    // to zoom, pan, scrub or selection therefore show on the next frame without
                    // separate caching.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val logicWidth = size.width
                        val logicHeight = size.height

                        // Percentage returns per symbol
                        val pctMap = mutableMapOf<String, List<Float>>()
                        // Starting the bounds at ±2 keeps the vertical scale from ever showing
                        // less than -2..+2 percent, so small moves do not fill the whole height.
                        // Data beyond that range widens it.
                        var minPct = -2f
                        var maxPct = 2f

                        // Series with fewer than two points, or with a non-positive first close,
                        // are skipped here. They never enter pctMap, so they are neither drawn nor
                        // marked.
                        TRACKED_METALS_CONFIG.filter { it.symbol in visibleSymbols }.forEach { metal ->
                            val series = commodityData[metal.symbol] ?: emptyList()
                            if (series.size >= 2) {
                                val basePrice = series.first().closePrice
                                if (basePrice > 0.0) {
                                    // Each value is the point's return against the series' first
                                    // close, converted to Float for drawing; for example, base
                                    // 25.0 and close 24.5 give -2.0.
                                    val renderPcts = series.map { pt ->
                                        ((pt.closePrice - basePrice) / basePrice * 100.0).toFloat()
                                    }
                                    // pctMap holds full-length lists, and the window is applied
                                    // separately for the bounds and for drawing.
                                    pctMap[metal.symbol] = renderPcts
                                    
                                    // Y bounds only take the visible index range into account
                                    val totalCount = masterSeries.size.coerceAtLeast(2)
                                    
                                    // Visible window
                                    val windowSize = 1f / zoomScale
                                    val visibleStart = panOffsetFraction
                                    val visibleEnd = (visibleStart + windowSize).coerceAtMost(1f)
                                    // Indexes are truncated toward zero. With 31 points, 2x zoom
                                    // and pan 0.25: visibleEnd is 0.75, startIdx is 30 × 0.25 =
                                    // 7.5 → 7, and endIdx is 30 × 0.75 = 22.5 → 22. endIdx is held
                                    // at least one past startIdx so the window always spans two
                                    // indexes.
                                    val startIdx = ((totalCount - 1) * visibleStart).toInt().coerceIn(0, totalCount - 1)
                                    val endIdx = ((totalCount - 1) * visibleEnd).toInt().coerceIn(startIdx + 1, totalCount - 1)

                                    // The subList bounds are clamped to this series' own length,
                                    // so a series shorter than the master still contributes at
                                    // least its last point. Only values inside the window shape
                                    // the y-range, which means zooming into a quiet stretch
                                    // enlarges it vertically.
                                    val visibleRender = renderPcts.subList(
                                        startIdx.coerceAtMost(renderPcts.size - 1),
                                        (endIdx + 1).coerceAtMost(renderPcts.size)
                                    )
                                    for (pct in visibleRender) {
                                        if (pct < minPct) minPct = pct
                                        if (pct > maxPct) maxPct = pct
                                    }
                                }
                            }
                        }

                        // Render bounds with padding margin
                        val rangeDelta = if (maxPct > minPct) (maxPct - minPct) * 1.15f else 1f
                        // For example, minPct -2 and maxPct 5 give rangeDelta 8.05, meanPct 1.5
                        // and graphBottomBound -2.525. That leaves 7.5% of the range as headroom
                        // above and below the data.
                        val meanPct = (maxPct + minPct) / 2f
                        val graphBottomBound = meanPct - rangeDelta / 2f

                        // Utility for coordinate translation
                        fun xCoord(i: Int, listSize: Int): Float {
                            // The position is measured along the given length, so index 0
                            // maps to fraction 0 and the last index maps to 1. The pan start is
                            // then subtracted and the result is divided by the window. This gives
                            // values below 0 or above the width for points outside the view.
                            val frac = i.toFloat() / (listSize - 1)
                            // Every caller passes totalCount, the master length, so all series
                            // share one spacing. With 31 points, 2x zoom and pan 0.25, index 15
                            // gives frac 0.5 and (0.5 − 0.25) / 0.5 = 0.5 of the width. Index 0
                            // gives −0.5 of the width, which lies off the left edge.
                            val windowSize = 1f / zoomScale
                            val visibleStart = panOffsetFraction
                            return ((frac - visibleStart) / windowSize) * logicWidth
                        }
                        // The percent is mapped to 0..1 of the padded range and then flipped,
                        // because canvas y grows downward. Values outside the range are pinned to
                        // the top or bottom edge. With the bounds in the example above, 0% maps to
                        // (0 + 2.525) / 8.05 ≈ 0.314, so y ≈ 0.686 of the height.
                        fun yCoord(pct: Float) = logicHeight - (((pct - graphBottomBound) / rangeDelta).coerceIn(0f, 1f) * logicHeight)

                        // 1. Draw horizontal 0% baseline axis
                        val zeroY = yCoord(0f)
                        // The baseline sits at 0%, the common starting value of every series, and
                        // it moves whenever the y-range changes with zoom or pan.
                        drawLine(
                            color = LyraBorder,
                            start = Offset(0f, zeroY),
                            end = Offset(logicWidth, zeroY),
                            strokeWidth = 1.5f
                        )

                        // Grid lines
                        for (i in 1..3) {
                            // Grid spacing is fixed in canvas fractions, not in percent values. i
                            // = 1, 2 and 3 place lines at 0.35, 0.2 and 0.05 and at 0.65, 0.8 and
                            // 0.95 of the height, independent of the baseline.
                            val spacingY = logicHeight * (0.5f - (i * 0.15f))
                            val spacingYBottom = logicHeight * (0.5f + (i * 0.15f))
                            drawLine(
                                color = LyraBorder.copy(alpha = 0.3f),
                                start = Offset(0f, spacingY),
                                end = Offset(logicWidth, spacingY),
                                strokeWidth = 1.0f
                            )
                            drawLine(
                                color = LyraBorder.copy(alpha = 0.3f),
                                start = Offset(0f, spacingYBottom),
                                end = Offset(logicWidth, spacingYBottom),
                                strokeWidth = 1.0f
                            )
                        }

                        // 3. Indices to render: expand 1 step on each side so lines reach the edges.
                        val totalCount = masterSeries.size.coerceAtLeast(2)
                        val windowSize = 1f / zoomScale
                        val visibleStart = panOffsetFraction
                        val visibleEnd = (visibleStart + windowSize).coerceAtMost(1f)
                        // These are the same window indexes as in the bounds pass above, so the
                        // drawn lines and the y-range cover the same slice.
                        val startIdx = ((totalCount - 1) * visibleStart).toInt().coerceIn(0, totalCount - 1)
                        val endIdx = ((totalCount - 1) * visibleEnd).toInt().coerceIn(startIdx + 1, totalCount - 1)
                        // Widening by one index lets each path run from an off-screen point into
                        // the first visible one, so lines touch both edges. The parts beyond the
                        // canvas are cut off by the clip on the enclosing Box. For example, the
                        // window 7..22 is drawn as 6..23.
                        val renderStart = (startIdx - 1).coerceAtLeast(0)
                        val renderEnd = (endIdx + 1).coerceAtMost(totalCount - 1)

                        TRACKED_METALS_CONFIG.filter { it.symbol in visibleSymbols }.forEach { config ->
                            val metalPcts = pctMap[config.symbol] ?: emptyList()
                            if (metalPcts.size >= 2) {
                                val path = Path()
                                // For a series shorter than the master, both ends are clamped to
                                // its last index. If that index lies before renderStart,
                                // startIndex and endIndex are equal and the path holds a single
                                // point.
                                val startIndex = renderStart.coerceAtMost(metalPcts.size - 1)
                                val endIndex = renderEnd.coerceAtMost(metalPcts.size - 1)
                                
                                for (i in startIndex..endIndex) {
                                    val x = xCoord(i, totalCount)
                                    val y = yCoord(metalPcts[i])
                                    if (i == startIndex) {
                                        // The first index starts the subpath, and each later index
                                        // is joined to the previous one with a straight segment.
                                        path.moveTo(x, y)
                                    } else {
                                        path.lineTo(x, y)
                                    }
                                }
                                
                                // Draw line strokes
                                drawPath(
                                    path = path,
                                    color = config.color,
                                    style = Stroke(
                                        width = 2.dp.toPx(),
                                        cap = StrokeCap.Round
                                    )
                                )
                            }
                        }

                        // 4. Scrubber index highlighting (tracer line and markers).
                        // The scrubber line and markers are hidden when scrubIndex is
                        // outside the zoomed window bounds but still within the full series.
                        val activeScrub = scrubIndex
                        if (activeScrub != null) {
                            // The tracer uses the same x mapping as the lines, so it lands on each
                            // line's point for this index. An index outside the zoomed window maps
                            // outside 0..width, and the check below skips it.
                            val scrubX = xCoord(activeScrub, totalCount)
                            if (scrubX in 0f..logicWidth) {
                                // Vertical index line
                                drawLine(
                                    color = LyraTextSecondary.copy(alpha = 0.7f),
                                    start = Offset(scrubX, 0f),
                                    end = Offset(scrubX, logicHeight),
                                    strokeWidth = 1.dp.toPx()
                                )

                                // Marker at each series' value
                                TRACKED_METALS_CONFIG.filter { it.symbol in visibleSymbols }.forEach { config ->
                                    val pcts = pctMap[config.symbol]
                                    // A series missing from pctMap, or with fewer points than the
                                    // index, gets no marker.
                                    if (pcts != null && activeScrub < pcts.size) {
                                        val scrubY = yCoord(pcts[activeScrub])
                                        // The black circle is 1dp wider than the coloured one
                                        // drawn over it. This leaves a dark ring that separates
                                        // the marker from the line beneath.
                                        drawCircle(
                                            color = Color.Black,
                                            radius = 4.dp.toPx(),
                                            center = Offset(scrubX, scrubY)
                                        )
                                        drawCircle(
                                            color = config.color,
                                            radius = 3.dp.toPx(),
                                            center = Offset(scrubX, scrubY)
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // On-chart zoom controls overlay (top-right corner): zoom out, reset, zoom in
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Zoom out (−)
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(LyraSurface.copy(alpha = 0.85f))
                                .border(1.dp, LyraBorder, RoundedCornerShape(4.dp))
                                .clickable {
                                    // The buttons step the zoom by a factor of 1.5 and use the
                                    // same 1x..8x clamp as the pinch. Unlike the pinch, they keep
                                    // the window's start rather than its centre, only pulling it
                                    // back so the window ends at or before 1.0. For example, at
                                    // 1.5x with pan 0.3, zooming out gives 1x, maxOffset 0 and pan
                                    // 0.
                                    val newScale = (zoomScale / 1.5f).coerceIn(1f, 8f)
                                    val newWindow = 1f / newScale
                                    val maxOffset = (1f - newWindow).coerceAtLeast(0f)
                                    zoomScale = newScale
                                    panOffsetFraction = panOffsetFraction.coerceIn(0f, maxOffset)
                                }
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = "−",
                                color = LyraTextPrimary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Reset / current zoom indicator
                        val isZoomed = zoomScale > 1.05f
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (isZoomed) LyraSecondaryCyan.copy(alpha = 0.2f) else LyraSurface.copy(alpha = 0.85f))
                                .border(1.dp, if (isZoomed) LyraSecondaryCyan else LyraBorder, RoundedCornerShape(4.dp))
                                .clickable {
                                    // Reset restores the full view but leaves the scrub index
                                    // unchanged.
                                    zoomScale = 1f
                                    panOffsetFraction = 0f
                                }
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            // Above 1.05x the button is tinted and shows the zoom to one decimal,
                            // such as "1.5x RESET". A pinch that ends between 1x and 1.05x still
                            // shows the plain "1.0x" label.
                            Text(
                                text = if (isZoomed) String.format(Locale.US, "%.1fx RESET", zoomScale) else "1.0x",
                                color = if (isZoomed) LyraSecondaryCyan else LyraTextSecondary,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }

                        // Zoom in (+)
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(LyraSurface.copy(alpha = 0.85f))
                                .border(1.dp, LyraBorder, RoundedCornerShape(4.dp))
                                .clickable {
                                    // Repeated presses from 1x give 1.5, 2.25, 3.375, about 5.06,
                                    // about 7.59 and then 8 at the clamp. maxOffset only grows
                                    // when zooming in, so a pan that was already within bounds is
                                    // left unchanged.
                                    val newScale = (zoomScale * 1.5f).coerceIn(1f, 8f)
                                    val newWindow = 1f / newScale
                                    val maxOffset = (1f - newWindow).coerceAtLeast(0f)
                                    zoomScale = newScale
                                    panOffsetFraction = panOffsetFraction.coerceIn(0f, maxOffset)
                                }
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = "+",
                                color = LyraTextPrimary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Legend Footer Info Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The legend follows visibleSymbols in config order and lists a metal even
                    // when it has no series to draw.
                    TRACKED_METALS_CONFIG.filter { it.symbol in visibleSymbols }.forEach { metal ->
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(metal.color)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = metal.name.split(" ")[0], // e.g. GOLD, SILVER
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = LyraTextSecondary,
                                    fontSize = 9.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                        }
                    }
                }

                // This label is fixed text; it is not derived from the length of the series shown.
                Text(
                    text = "30-DAY RELATIVE",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = LyraSecondaryCyan,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                )
            }
        }
    }
}
