/*
 * Turns a tap into a scrub selection by mapping the tap's x-position within the visible zoom/pan
 * window to an index in the full series. The zoom and pan states are read fresh on each tap, so
 * taps follow whatever values were last stored there.
 */
package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap [PointerInputEventHandler] that maps tap x-position to a data index
 * within the current zoom/pan window.
 */
class TriRatioChartTapHandler(
    private val totalCount: Int,
    private val zoomScaleState: MutableState<Float>,
    private val panOffsetFractionState: MutableState<Float>,
    private val scrubIndexState: MutableState<Int?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // For example, with totalCount 11, zoom 2 (window 0.5) and pan 0.25, a tap at mid-width
        // gives clickFrac 0.5 and index 5 after truncation.
        detectTapGestures(
            onTap = { offset ->
                val win = 1f / zoomScaleState.value
                val panFrac = panOffsetFractionState.value
                val clickFrac = panFrac + (offset.x / size.width).coerceIn(0f, 1f) * win
                val idx = (clickFrac * (totalCount - 1)).toInt().coerceIn(0, totalCount - 1)
                scrubIndexState.value = idx
            },
        )
    }
}
