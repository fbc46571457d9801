package com.example.lyra.ui.sidereal.charts

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraTertiaryGreen

// Selecting a timeframe clears the scrub position and resets zoom and pan.
private fun resetChartState(
    tf: ChartTimeframe,
    selectedTimeframe: MutableState<ChartTimeframe>,
    scrubIndex: MutableState<Int?>,
    zoomScale: MutableState<Float>,
    panOffsetFraction: MutableState<Float>
) {
    selectedTimeframe.value = tf
    scrubIndex.value = null
    zoomScale.value = 1f
    panOffsetFraction.value = 0f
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
