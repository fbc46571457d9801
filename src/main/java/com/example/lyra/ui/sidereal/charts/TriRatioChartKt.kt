@file:JvmName("TriRatioChartKt")

package com.example.lyra.ui.sidereal.charts

import android.graphics.Paint as AndroidPaint
import android.graphics.Typeface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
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
import com.example.lyra.theme.LyraSurfaceVariant
import com.example.lyra.theme.LyraTertiaryGreen
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun TriRatioChart(
    records: List<UpmaRateRecord>,
    activeRecord: UpmaRateRecord?,
    modifier: Modifier = Modifier
) {
    // Timeframe, scrub position, zoom and pan live in this composable, so the parent only supplies
    // data and they are not kept outside it.
    var selectedTimeframe by remember { mutableStateOf(ChartTimeframe.ALL) }
    // Index into filteredRecords, not into the windowed sublist, or null when no cursor is shown.
    val scrubIndexState = remember { mutableStateOf<Int?>(null) }
    
    // Zoom and Pan state
    val zoomScale = remember { mutableStateOf(1.0f) } // 1.0 = 100% viewport, >1.0 = zoomed in
    // Left edge of the visible window as a fraction of the whole series. The handlers that change
    // it keep it within 0..(1 - 1/zoom), so the window never runs past the last record.
    val panOffsetFraction = remember { mutableStateOf(0.0f) } // 0.0 to 1.0 offset percentage

    // Recomputed only when the source list or the timeframe changes. takeLast returns the whole
    // list when it holds fewer records than asked for, so short histories show every record under
    // any timeframe.
    val filteredRecords = remember(records, selectedTimeframe) {
        when (selectedTimeframe) {
            ChartTimeframe.D1 -> records.takeLast(2)
            ChartTimeframe.D7 -> records.takeLast(7)
            ChartTimeframe.M1 -> records.takeLast(31)
            ChartTimeframe.Y1 -> records.takeLast(365)
            ChartTimeframe.ALL -> records
        }
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = LyraSurface),
        border = BorderStroke(1.dp, LyraBorder),
        shape = RoundedCornerShape(8.dp)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header with Premium Timeframe Selector
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        "SPECIE RATIO RADAR // COMEX GSR vs UPMA GeSeR",
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = LyraPrimaryGold,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                    Text(
                        "DUAL TIME SERIES + ARBITRAGE SPREAD (Δ = SPOT - EAGLE)",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = LyraTextSecondary,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    ChartTimeframe.values().forEach { timeframe ->
                        val isSelected = (timeframe == selectedTimeframe)
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (isSelected) LyraPrimaryGold else LyraSurfaceVariant)
                                .border(1.dp, if (isSelected) LyraPrimaryGold else LyraBorder, RoundedCornerShape(4.dp))
                                .clickable { 
                                    // Scrub index, zoom and pan all describe positions in the old
                                    // filtered list, so they are cleared together when the
                                    // timeframe changes. Otherwise the cursor would point at a
                                    // different record in the new list.
                                    selectedTimeframe = timeframe
                                    scrubIndexState.value = null 
                                    zoomScale.value = 1.0f
                                    panOffsetFraction.value = 0.0f
                                }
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

            Spacer(modifier = Modifier.height(10.dp))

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
                // The lower bound of startIndex + 1 keeps at least two points visible and makes
                // endIndex - startIndex at least 1. localIndexToPx divides by that difference.
                // Because maxPoints >= 2, this range is never empty.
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
                        .pointerInput(filteredRecords, selectedTimeframe) {
                            // Keyed on filteredRecords and timeframe only. Zoom and pan are read
                            // from the state objects at tap time, not captured, so the tap uses
                            // the current window.
                            detectTapGestures { tap ->
                                // Tap places the scrub cursor on the nearest visible record
                                val firstIndex = ((maxPoints - 1) * panOffsetFraction.value).toInt().coerceIn(0, maxPoints - 1)
                                // Same window math as startIndex/endIndex above. It is repeated
                                // here because the values captured at composition could be out of
                                // date when the tap arrives.
                                val lastIndex = ((maxPoints - 1) * (panOffsetFraction.value + 1.0f / zoomScale.value).coerceAtMost(1.0f))
                                    .toInt().coerceIn(firstIndex + 1, maxPoints - 1)
                                val leftPaddingPx = 70.dp.toPx()
                                // Plot area runs from the 70dp left margin (the Y labels) to 20dp
                                // before the right edge. The same constants are used in the
                                // Canvas, so taps line up with drawn points.
                                val chartWidthPx = size.width - leftPaddingPx - 20.dp.toPx()
                                // Taps in the label margin clamp to the first visible record, and
                                // taps past the right edge clamp to the last.
                                val fraction = ((tap.x - leftPaddingPx) / chartWidthPx).coerceIn(0.0f, 1.0f)
                                // Worked example: firstIndex 25, lastIndex 75, fraction 0.4 gives
                                // 25 + round(50 * 0.4) = 45.
                                scrubIndexState.value = firstIndex + ((lastIndex - firstIndex) * fraction).roundToInt()
                            }
                        }
                        .pointerInput(filteredRecords, zoomScale.value, panOffsetFraction.value) {
                            // One loop pass per pointer event, from first touch until every finger
                            // is lifted. awaitEachGesture then starts again with
                            // previousPointerCount back at 0.
                            awaitEachGesture {
                                var previousPointerCount = 0
                                while (true) {
                                    // The Main pass lets this handler consume changes before
                                    // parents see them in the Final pass.
                                    val event = awaitPointerEvent(PointerEventPass.Main)
                                    val pressedPointers = event.changes.filter { it.pressed }
                                    val currentPointerCount = pressedPointers.size
                                    
                                    if (currentPointerCount == 0) {
                                        // All fingers are up, so this gesture ends.
                                        break
                                    }

                                    val leftPaddingPx = 70.dp.toPx()
                                    val chartWidthPx = size.width - leftPaddingPx - 20.dp.toPx()

                                    // Any event with two or more pressed pointers is treated as a
                                    // pinch. It does not move the scrub cursor.
                                    if (currentPointerCount >= 2) {
                                        // TWO OR MORE FINGERS (Zoom)
                                        val zoomChange = event.calculateZoom()
                                        
                                        val oldWindowFraction = 1.0f / zoomScale.value
                                        
                                        // Zoom is clamped to 1x..8x. Below 1x the window would be
                                        // wider than the data.
                                        val newZoom = (zoomScale.value * zoomChange).coerceIn(1.0f, 8.0f)
                                        val newWindowFraction = 1.0f / newZoom
                                        // Largest pan that still ends the window at 1.0. For
                                        // example, zoom 2 gives a window of 0.5 and a max pan of
                                        // 0.5.
                                        val newMaxPan = (1.0f - newWindowFraction).coerceAtLeast(0.0f)
                                        
                                        // --- ANCHOR ZOOM LOGIC ---
                                        val focalX = event.calculateCentroid(useCurrent = false).x
                                        // Centroid of the previous positions, as a fraction across
                                        // the plot area, so the pinch keeps the data under the
                                        // fingers fixed.
                                        val focalFraction = ((focalX - leftPaddingPx) / chartWidthPx).coerceIn(0.0f, 1.0f)
                                        // Data position under the pinch centre before the zoom.
                                        // Example: pan 0, window 1.0, focal fraction 0.5 gives
                                        // 0.5.
                                        val focalDataFraction = panOffsetFraction.value + focalFraction * oldWindowFraction
                                        // Pan that puts the same data position back under the same
                                        // screen fraction. Continuing the example at zoom 2: 0.5 -
                                        // 0.5 * 0.5 = 0.25, so records 25%..75% are shown with the
                                        // middle still centred.
                                        val targetPan = focalDataFraction - (focalFraction * newWindowFraction)
                                        
                                        zoomScale.value = newZoom
                                        // The anchor result can fall outside the valid range near
                                        // either end. Clamping keeps the window inside the data at
                                        // the cost of a slight drift of the focal point there.
                                        panOffsetFraction.value = targetPan.coerceIn(0.0f, newMaxPan)
                                        
                                        // Consume event to prevent scrubbing
                                        event.changes.forEach { it.consume() }
                                    } else if (previousPointerCount <= 1) {
                                        // SINGLE FINGER: move the scrub cursor
                                        val change = pressedPointers.first()
                                        // Window indices are recomputed from the current state, as
                                        // in the tap handler, since zoom and pan may have changed
                                        // during this gesture.
                                        val firstIndex = ((maxPoints - 1) * panOffsetFraction.value).toInt().coerceIn(0, maxPoints - 1)
                                        val lastIndex = ((maxPoints - 1) * (panOffsetFraction.value + 1.0f / zoomScale.value).coerceAtMost(1.0f))
                                            .toInt().coerceIn(firstIndex + 1, maxPoints - 1)
                                        val fraction = ((change.position.x - leftPaddingPx) / chartWidthPx).coerceIn(0.0f, 1.0f)
                                        scrubIndexState.value = firstIndex + ((lastIndex - firstIndex) * fraction).roundToInt()
                                        // Consumed so that parents, such as a scrolling container,
                                        // do not also act on this drag.
                                        change.consume()
                                    }
                                    // Kept so the next event can tell a lone finger left over from
                                    // a pinch apart from a real one-finger drag.
                                    previousPointerCount = currentPointerCount
                                }
                            }
                        }
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // 70dp left margin for the Y-axis labels. It must match leftPaddingPx in
                        // both pointer handlers.
                        val padding = 70.dp.toPx()
                        val width = size.width - padding
                        // Plot height leaves 40dp in total. The plot starts 40dp down, so the
                        // bottom of the Y range lands at size.height, and the date labels are
                        // drawn over that lower strip.
                        val height = size.height - 40.dp.toPx()
                        val widthZone = size.width - padding - 20.dp.toPx()

                        // The range covers all three series in the visible window, so the Y axis
                        // rescales to whatever is visible. The spread is included even though it
                        // sits on the same axis as the ratios. The 0.0 fallback is only for an
                        // empty window, which the size check above rules out.
                        val windowedMin = windowedItems.minOfOrNull { minOf(it.wmGsr, it.upmaGeser).coerceAtMost(it.spread) } ?: 0.0
                        val windowedMax = windowedItems.maxOfOrNull { maxOf(it.wmGsr, it.upmaGeser).coerceAtLeast(it.spread) } ?: 0.0
                        // The span is at least 8 units, so near-flat data is not blown up to fill
                        // the whole height. For example, values between 80 and 82 have a span of 2
                        // and are drawn over only a quarter of the height.
                        val windowedSpan = (windowedMax - windowedMin).coerceAtLeast(8.0)

                        val currentScrubIndex = scrubIndexState.value

                        // LOCAL MAPPING FUNCTIONS FOR ZOOMED WINDOW
                        fun localYToPx(v: Double): Float {
                            // Inverted mapping: windowedMin goes to 40dp + height (the bottom) and
                            // windowedMin + span goes to 40dp. When the span was raised to 8,
                            // windowedMax sits below the top.
                            return (40.dp.toPx() + height - ((v - windowedMin) / windowedSpan) * height).toFloat()
                        }
                        fun localIndexToPx(idx: Int): Float {
                            // Takes an index into filteredRecords, not into windowedItems.
                            // startIndex maps to the left plot edge and endIndex to 20dp from the
                            // right edge.
                            return (padding + (idx - startIndex).toFloat() / (endIndex - startIndex) * widthZone)
                        }

                        // Fixed palette for the dark plot background
                        val axisTextColor = Color(0xFF8B95A5)
                        // Same value as axisTextColor but kept separate, so X-axis labels can
                        // change colour on their own.
                        val labelTextColor = Color(0xFF8B95A5)
                        val crosshairColor = Color(0xFFD8B56B).copy(alpha = 0.6f)
                        val bgColor = Color(0xFF141A24)
                        val tooltipTextColor = Color(0xFFF8FAFC)

                        // 1. Horizontal Grid Lines & Y-axis Labels (Zoom-aware)
                        val lineCount = 4
                        // The inclusive range draws lineCount + 1 = 5 lines, so both the top and
                        // the bottom edges get a line.
                        for (i in 0..lineCount) {
                            // Lines are spaced by a quarter of the plot height starting at the
                            // 40dp top offset, matching localYToPx.
                            val y = 40.dp.toPx() + (height / lineCount) * i
                            
                            // Label values run from windowedMin + span at the top down by quarters
                            // of the span, matching localYToPx. With the 8-unit minimum span, the
                            // top label can sit above the highest visible value.
                            val labelVal = windowedMin + (windowedSpan) * (1.0 - i.toDouble() / lineCount)
                            drawLine(
                                color = LyraBorder.copy(alpha = 0.3f),
                                start = Offset(padding, y),
                                end = Offset(size.width - 20.dp.toPx(), y),
                                strokeWidth = 1.dp.toPx()
                            )

                            // Draw labels strictly INSIDE the Y-axis canvas drawScope to prevent cropping
                            drawContext.canvas.nativeCanvas.drawText(
                                String.format(Locale.US, "%.1f", labelVal),
                                10.dp.toPx(),
                                y + 4.dp.toPx(),
                                AndroidPaint().apply {
                                    // A new Paint is built for every label on every draw. The
                                    // native canvas is used because Compose DrawScope has no text
                                    // call here.
                                    color = axisTextColor.toArgb()
                                    textSize = 9.5.sp.toPx()
                                    typeface = Typeface.MONOSPACE
                                }
                            )
                        }

                        // 2. X-AXIS LABELS & VERTICAL TICKS
                        windowedItems.indices.forEach { i ->
                            val x = localIndexToPx(startIndex + i)
                            // Up to 12 points all get labels. Beyond that, every (size / 5)th
                            // point is labelled. For example, 51 points give labels at 0, 10, 20,
                            // 30, 40 and 50. max(1, …) guards the modulo against a zero divisor.
                            if (windowedItems.size <= 12 || i % max(1, windowedItems.size / 5) == 0) {
                                drawLine(
                                    color = labelTextColor.copy(alpha = 0.3f),
                                    start = Offset(x, size.height - 34.dp.toPx()),
                                    end = Offset(x, size.height - 30.dp.toPx()),
                                    strokeWidth = 1.5f
                                )
                                // Drops the date up to and including its first '-'. A date with no
                                // '-' is shown whole. The label is shifted 15dp left to roughly
                                // centre it on the tick.
                                drawContext.canvas.nativeCanvas.drawText(
                                    windowedItems[i].rateDate.substringAfter("-"),
                                    x - 15.dp.toPx(),
                                    size.height - 6.dp.toPx(),
                                    AndroidPaint().apply {
                                        color = labelTextColor.toArgb()
                                        textSize = 9.sp.toPx()
                                        typeface = Typeface.MONOSPACE
                                    }
                                )
                            }
                        }

                        // 3. DRAW THE LINES

                        // A. Comex Spot GSR (Gold)
                        val goldPath = Path()
                        windowedItems.forEachIndexed { i, rec ->
                            val x = localIndexToPx(startIndex + i)
                            val y = localYToPx(rec.wmGsr)
                            // The first point starts the sub-path and later points extend it.
                            // Without moveTo, the path would begin from the origin.
                            if (i == 0) goldPath.moveTo(x, y) else goldPath.lineTo(x, y)
                        }
                        drawPath(
                            path = goldPath,
                            color = LyraPrimaryGold,
                            style = Stroke(width = 2.5.dp.toPx())
                        )

                        // B. UPMA GeSeR (Cyan)
                        val cyanPath = Path()
                        windowedItems.forEachIndexed { i, rec ->
                            val x = localIndexToPx(startIndex + i)
                            val y = localYToPx(rec.upmaGeser)
                            // Same x positions as the gold series, so the two lines share sample
                            // points.
                            if (i == 0) cyanPath.moveTo(x, y) else cyanPath.lineTo(x, y)
                        }
                        drawPath(
                            path = cyanPath,
                            color = LyraSecondaryCyan,
                            style = Stroke(width = 2.5.dp.toPx())
                        )

                        // C. Arbitrage Spread Delta (Green)
                        val greenPath = Path()
                        windowedItems.forEachIndexed { i, rec ->
                            val x = localIndexToPx(startIndex + i)
                            val y = localYToPx(rec.spread)
                            // The spread is plotted on the same Y scale as the two ratios, not on
                            // an axis of its own.
                            if (i == 0) greenPath.moveTo(x, y) else greenPath.lineTo(x, y)
                        }
                        
                        // Dashed stroke for the spread series
                        drawPath(
                            path = greenPath,
                            color = LyraTertiaryGreen,
                            style = Stroke(
                                width = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()), 0f)
                            )
                        )

                        // 4. DRAW CURSOR CROSSHAIR & TOOLTIP
                        if (currentScrubIndex != null && currentScrubIndex in startIndex..endIndex) {
                            // The range check above makes sure the cursor is drawn only when its
                            // record lies inside the visible window. After zooming away, the index
                            // is kept but nothing is drawn.
                            val targetIndex = currentScrubIndex
                            // Indexed into filteredRecords because the scrub index is a
                            // whole-series index.
                            val scrubRecord = filteredRecords[targetIndex]
                            val scrubX = localIndexToPx(targetIndex)

                            // Crosshair vertical guide line
                            drawLine(
                                color = crosshairColor,
                                start = Offset(scrubX, 40.dp.toPx()),
                                end = Offset(scrubX, size.height - 30.dp.toPx()),
                                strokeWidth = 1.dp.toPx()
                            )

                            // Point markers on each series
                            drawCircle(
                                color = LyraPrimaryGold,
                                radius = 4.dp.toPx(),
                                center = Offset(scrubX, localYToPx(scrubRecord.wmGsr))
                            )
                            drawCircle(
                                color = LyraSecondaryCyan,
                                radius = 4.dp.toPx(),
                                center = Offset(scrubX, localYToPx(scrubRecord.upmaGeser))
                            )
                            drawCircle(
                                color = LyraTertiaryGreen,
                                radius = 4.dp.toPx(),
                                center = Offset(scrubX, localYToPx(scrubRecord.spread))
                            )

                            // Tooltip anchor box rendering
                            val drawLeftOfCursor = scrubX > width / 2
                            // Fixed width sized for the longest text row below. If the rows get
                            // longer, this must grow with them.
                            val toolTipW = 182.dp.toPx()
                            val tooltipXLocation = if (drawLeftOfCursor) {
                                scrubX - toolTipW - 12.dp.toPx()
                            } else {
                                scrubX + 12.dp.toPx()
                            }

                            // Rounded tooltip background and outline
                            drawRoundRect(
                                color = bgColor.copy(alpha = 0.98f),
                                topLeft = Offset(tooltipXLocation, 35.dp.toPx()),
                                size = Size(toolTipW, 105.dp.toPx()),
                                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
                            )
                            drawRoundRect(
                                color = LyraPrimaryGold.copy(alpha = 0.3f),
                                topLeft = Offset(tooltipXLocation, 35.dp.toPx()),
                                size = Size(toolTipW, 105.dp.toPx()),
                                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                                style = Stroke(width = 1.dp.toPx())
                            )

                            // The first baseline is 18dp below the tooltip top at 35dp. Later rows
                            // step down by 18–20dp and end inside the 105dp box height.
                            var ty = 35.dp.toPx() + 18.dp.toPx()
                            val leftTextX = tooltipXLocation + 12.dp.toPx()

                            // Header date label (Gold-tinted)
                            drawContext.canvas.nativeCanvas.drawText(
                                "DATE: ${scrubRecord.rateDate}",
                                leftTextX,
                                ty,
                                AndroidPaint().apply {
                                    color = LyraPrimaryGold.toArgb()
                                    textSize = 10.sp.toPx()
                                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                }
                            )
                            ty += 18.dp.toPx()

                            drawContext.canvas.nativeCanvas.drawText(
                                "Au: $${String.format(Locale.US, "%.1f", scrubRecord.goldSpot)} | Ag: $${String.format(Locale.US, "%.2f", scrubRecord.silverSpot)}",
                                leftTextX,
                                ty,
                                AndroidPaint().apply {
                                    color = tooltipTextColor.toArgb()
                                    textSize = 9.5.sp.toPx()
                                    typeface = Typeface.MONOSPACE
                                }
                            )
                            ty += 20.dp.toPx()

                            // GSR Comex row (Gold)
                            drawContext.canvas.nativeCanvas.drawText(
                                "■ COMEX GSR: ",
                                leftTextX,
                                ty,
                                AndroidPaint().apply {
                                    color = LyraPrimaryGold.toArgb()
                                    textSize = 9.sp.toPx()
                                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                }
                            )
                            drawContext.canvas.nativeCanvas.drawText(
                                String.format(Locale.US, "%.2f", scrubRecord.wmGsr),
                                leftTextX + 68.dp.toPx(),
                                ty,
                                AndroidPaint().apply {
                                    color = tooltipTextColor.toArgb()
                                    textSize = 9.5.sp.toPx()
                                    typeface = Typeface.MONOSPACE
                                }
                            )
                            ty += 18.dp.toPx()

                            // GeSeR row (Cyan)
                            drawContext.canvas.nativeCanvas.drawText(
                                "■ UPMA GeSeR: ",
                                leftTextX,
                                ty,
                                AndroidPaint().apply {
                                    color = LyraSecondaryCyan.toArgb()
                                    textSize = 9.sp.toPx()
                                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                }
                            )
                            drawContext.canvas.nativeCanvas.drawText(
                                String.format(Locale.US, "%.2f", scrubRecord.upmaGeser),
                                leftTextX + 78.dp.toPx(),
                                ty,
                                AndroidPaint().apply {
                                    color = tooltipTextColor.toArgb()
                                    textSize = 9.5.sp.toPx()
                                    typeface = Typeface.MONOSPACE
                                }
                            )
                            ty += 18.dp.toPx()

                            // Spread Delta row (Green, signed)
                            drawContext.canvas.nativeCanvas.drawText(
                                "★ SPREAD (Δ): ",
                                leftTextX,
                                ty,
                                AndroidPaint().apply {
                                    color = LyraTertiaryGreen.toArgb()
                                    textSize = 9.sp.toPx()
                                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                }
                            )
                            drawContext.canvas.nativeCanvas.drawText(
                                String.format(Locale.US, "%+.2f", scrubRecord.spread),
                                leftTextX + 84.dp.toPx(),
                                ty,
                                AndroidPaint().apply {
                                    color = tooltipTextColor.toArgb()
                                    textSize = 9.5.sp.toPx()
                                    typeface = Typeface.MONOSPACE
                                }
                            )
                        }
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
    }
}
