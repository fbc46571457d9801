package com.example.lyra.sidereal

/**
 * Price is a display string while change24hPercent stays numeric, so sorting and thresholds use
 * the percentage.
 */
data class MarketAsset(
    val symbol: String, // BTC, ETH, GOLD, SILVER, etc.
    val name: String,
    val currentPrice: String,
    val change24hPercent: Double, // e.g. 1.85 for +1.85%
    val isFlashMove: Boolean = false,
    val notes: String = "",
    val id: Long = 0L
)
