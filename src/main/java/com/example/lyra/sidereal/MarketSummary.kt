/*
 * Groups assets, the gold-silver ratio, flash-crash alerts and notes; the UpmaRateRecord defaults
 * to null.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.UpmaRateRecord

data class MarketSummary(
    val assets: List<MarketAsset>,
    val goldSilverRatio: Double,
    val flashCrashAlerts: List<String>,
    val soundMoneyNotes: String,
    val upmaRate: UpmaRateRecord? = null
)
