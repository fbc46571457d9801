package com.example.lyra.ui.sidereal.charts

import androidx.compose.runtime.MutableState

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
