package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Zoom/pan [PointerInputEventHandler] for the specie ratio chart.
 *
 * Pinch zooms around the gesture centroid, a horizontal drag pans while zoomed,
 * and a drag at no zoom scrubs to the data index under the pointer.
 */
class TriRatioChartPanZoomHandler(
    private val totalCount: Int,
    private val zoomScaleState: MutableState<Float>,
    private val panOffsetFractionState: MutableState<Float>,
    private val scrubIndexState: MutableState<Int?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, _ ->
            if (zoom == 1f && pan.x == 0f) return@detectTransformGestures

            val oldZoom = zoomScaleState.value
            // Zoom is clamped to 1x–8x, so the visible window is always between 1/8 and the whole
            // of the data. Example: 4x × 3 clamps to 8x, giving a window of 0.125.
            val newZoom = (zoomScaleState.value * zoom).coerceIn(1f, 8f)
            val newWindow = 1f / newZoom
            // Pan is the window's left edge as a fraction of the data, so it can never exceed 1 −
            // window. At 1x this leaves no room to pan.
            val maxPan = (1f - newWindow).coerceAtLeast(0f)

            if (zoom != 1f) {
                val focusFrac = (centroid.x / size.width).coerceIn(0f, 1f)
                val oldWindow = 1f / oldZoom
                // Keep the data point under the centroid fixed while zooming
                val targetPan = panOffsetFractionState.value +
                    focusFrac * oldWindow - focusFrac * newWindow
                // Example: pan 0, zoom 1→2, focus 0.5 gives 0.5·1 − 0.5·0.5 = 0.25. The window
                // becomes [0.25, 0.75], centred on the pinch point.
                panOffsetFractionState.value = targetPan.coerceIn(0f, maxPan)
                zoomScaleState.value = newZoom
            } else if (newZoom > 1.01f) {
                // Dragging right moves the view to earlier data, hence the negated sign. The
                // screen delta is scaled by the window so that content follows the finger.
                val deltaFrac = -(pan.x / size.width) * newWindow
                panOffsetFractionState.value =
                    (panOffsetFractionState.value + deltaFrac).coerceIn(0f, maxPan)
            } else {
                // Scrubbing maps the full width onto all indices because the window covers the
                // whole data here. A totalCount of 0 would make coerceIn throw.
                val idx = ((centroid.x / size.width) * (totalCount - 1)).toInt()
                    .coerceIn(0, totalCount - 1)
                scrubIndexState.value = idx
            }
        }
    }
}
