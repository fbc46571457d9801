package com.example.lyra.sidereal

/**
 * One daily close of a price history (MarketService.fetchCommodityHistory): epoch milliseconds, the day as yyyy-MM-dd,
 * and the closing price.
 */
data class HistoricalPricePoint(
    val timestamp: Long,
    val dateIso: String,
    val closePrice: Double
)
