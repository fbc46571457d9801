package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Zoom, pan, and scrub over point indices 0..[totalCount]-1.
 */
fun Modifier.commodityTrendZoomGesture(
    totalCount: Int,
    zoomScale: MutableState<Float>,
    panOffsetFraction: MutableState<Float>,
    scrubIndex: MutableState<Int?>
): Modifier = this.pointerInput(totalCount, zoomScale, panOffsetFraction, scrubIndex) {
    detectTransformGestures { centroid, gesturePan, zoom, _ ->
        if (zoom == 1f && gesturePan.x == 0f) return@detectTransformGestures

        val oldScale = zoomScale.value

        // Apply the zoom multiplier and coerce safely between 1x and 8x
        val newScale = (zoomScale.value * zoom).coerceIn(1f, 8f)
        val newWindowWidth = 1f / newScale
        // Window width is 1/scale of the series; e.g. at 4x the window is 0.25 and the offset may
        // reach 0.75.
        val maxOffset = (1f - newWindowWidth).coerceAtLeast(0f)

        if (zoom != 1f) {
            // Pinch-to-zoom: anchor the pan offset so the point under the user's fingers stays fixed
            val centroidFraction = (centroid.x / size.width).coerceIn(0f, 1f)
            val oldWindowWidth = 1f / oldScale

            // Keeps the data point under the centroid fixed: at 1x to 2x with centroid 0.5, offset
            // 0 becomes 0 + 0.5 - 0.25 = 0.25.
            val rawOffset = panOffsetFraction.value +
                (centroidFraction * oldWindowWidth) -
                (centroidFraction * newWindowWidth)

            panOffsetFraction.value = rawOffset.coerceIn(0f, maxOffset)
            zoomScale.value = newScale
        } else if (newScale > 1.01f) {
            // Pan gesture when zoomed in
            val panDelta = -(gesturePan.x / size.width) * newWindowWidth
            panOffsetFraction.value = (panOffsetFraction.value + panDelta).coerceIn(0f, maxOffset)
        } else {
            // Scrub at 1x
            val fraction = centroid.x / size.width
            val pickIndex = (totalCount - 1) * fraction
            scrubIndex.value = pickIndex.toInt().coerceIn(0, totalCount - 1)
        }
    }
}
