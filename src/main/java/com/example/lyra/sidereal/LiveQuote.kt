/*
 * Immutable quote holding a numeric price and its 24-hour percentage change.
 */
package com.example.lyra.sidereal

data class LiveQuote(
    val price: Double,
    val change24hPercent: Double // e.g. 1.85 for +1.85%
)
