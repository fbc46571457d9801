/*
 * Holds one tracked market asset; currentPrice is kept as text and defaults to empty.
 */
package com.example.lyra.data.models

data class TrackedFinancialAsset(
    val id: Long = 0L,
    val symbol: String,
    val name: String,
    val currentPrice: String = "",
    val change24hPercent: Double = 0.0,
    val notes: String = "",
    val isActive: Boolean = true
)
