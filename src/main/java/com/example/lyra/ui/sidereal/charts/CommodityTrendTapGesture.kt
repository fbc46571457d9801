package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.commodityTrendTapGesture(
    totalCount: Int,
    zoomScale: MutableState<Float>,
    panOffsetFraction: MutableState<Float>,
    scrubIndex: MutableState<Int?>
): Modifier = this.pointerInput(totalCount, zoomScale, panOffsetFraction) {
    // Keyed on the holders too: the chart makes new zoom and pan holders when its series selection
    // changes, and the tap must read those.
    detectTapGestures(
        onTap = { tapOffset ->
            val currentWindow = 1f / zoomScale.value
            val windowStart = panOffsetFraction.value
            val rawIndexPosition = windowStart + ((tapOffset.x / size.width).coerceIn(0f, 1f) * currentWindow)
            val selectedIndex = (rawIndexPosition * (totalCount - 1)).toInt().coerceIn(0, totalCount - 1)
            scrubIndex.value = selectedIndex
        }
    )
}
