/*
 * Bundles a series' symbol, name and color, with value-based equality.
 */
package com.example.lyra.ui.sidereal.charts

import androidx.compose.ui.graphics.Color

data class MetalSeriesConfig(
    val symbol: String,
    val name: String,
    val color: Color
)
