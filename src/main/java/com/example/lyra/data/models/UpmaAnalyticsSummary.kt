/*
 * Reduces a list of UpmaRateRecord values into one summary of rounded statistics plus a spread
 * regime and its signal text. The list must be oldest first, because the last element is taken as
 * the current record. Means and spread volatility use the last 30 records, and highs and lows use
 * the last 365. The regime comes only from the latest record's spread.
 */
package com.example.lyra.data.models

import kotlin.math.sqrt

data class UpmaAnalyticsSummary(
    val latestRecord: UpmaRateRecord?,
    val totalHistoricalCount: Int = 0,
    
    // Means over the last 30 records
    val meanGsr30D: Double = 0.0,
    val meanGeser30D: Double = 0.0,
    val meanSpread30D: Double = 0.0,
    
    // High/Low extremes over the last 365 records
    val highGsr52W: Double = 0.0,
    val lowGsr52W: Double = 0.0,
    val highGeser52W: Double = 0.0,
    val lowGeser52W: Double = 0.0,
    val highSpread52W: Double = 0.0,
    val lowSpread52W: Double = 0.0,
    
    // Volatility metrics
    val spreadVolatility30D: Double = 0.0,
    
    // Current trading signal/regime
    val regime: SpreadRegime = SpreadRegime.EQUILIBRIUM,
    val actionableSignal: String = ""
) {
    companion object {
        fun compute(records: List<UpmaRateRecord>): UpmaAnalyticsSummary {
            if (records.isEmpty()) {
                // An empty list yields every default: zero statistics, a null record, EQUILIBRIUM
                // and an empty signal.
                return UpmaAnalyticsSummary(latestRecord = null)
            }
            
            val latest = records.last()
            
            // takeLast returns the whole list when it is shorter, so 10 records give 10-record
            // means.
            val window30 = records.takeLast(30)
            val mean30Gsr = if (window30.isNotEmpty()) window30.map { it.wmGsr }.average() else 0.0
            val mean30Geser = if (window30.isNotEmpty()) window30.map { it.upmaGeser }.average() else 0.0
            val mean30Spread = if (window30.isNotEmpty()) window30.map { it.spread }.average() else 0.0
            
            // Sample standard deviation of the spread
            val variance30Spread = if (window30.size > 1) {
                // Sample variance divides by n-1. For example, spreads 1, 2 and 3 have mean 2 and
                // squared deviations summing to 2, so the variance is 2/2 = 1 and the volatility
                // is 1. A single record gives 0.
                window30.sumOf { (it.spread - mean30Spread) * (it.spread - mean30Spread) } / (window30.size - 1)
            } else 0.0
            val vol30Spread = sqrt(variance30Spread)
            
            // 52 Week extremes (using the recorded data window)
            val window52W = records.takeLast(365) // takes up to the last 365 records
            // Ratios of zero or below are dropped so they cannot become the low. If every value is
            // dropped, both extremes fall back to 0.0. Spreads are not filtered because they can
            // be negative.
            val validGsr = window52W.map { it.wmGsr }.filter { it > 0.0 }
            val validGeser = window52W.map { it.upmaGeser }.filter { it > 0.0 }
            val spreadValues = window52W.map { it.spread }
            
            val high52Gsr = validGsr.maxOrNull() ?: 0.0
            val low52Gsr = validGsr.minOrNull() ?: 0.0
            val high52Geser = validGeser.maxOrNull() ?: 0.0
            val low52Geser = validGeser.minOrNull() ?: 0.0
            val high52Spread = spreadValues.maxOrNull() ?: 0.0
            val low52Spread = spreadValues.minOrNull() ?: 0.0
            
            // Evaluate Regime
            val currentSpread = latest.spread
            // The bounds are strict, so a spread of exactly 1.5 or -1.5 stays EQUILIBRIUM.
            val regime = when {
                currentSpread > 1.5 -> SpreadRegime.EXPANDED
                currentSpread < -1.5 -> SpreadRegime.COMPRESSED
                else -> SpreadRegime.EQUILIBRIUM
            }
            
            val signal = when (regime) {
                SpreadRegime.EXPANDED -> "SD PREMIUM EXPANDED: Silver coin premium high vs Gold (Fewer SDs required per Au oz vs Spot)"
                SpreadRegime.COMPRESSED -> "GD PREMIUM EXPANDED: Gold coin premium high vs Silver (Higher purchasing power in Ag)"
                SpreadRegime.EQUILIBRIUM -> "RATIO EQUILIBRIUM: GeSeR aligned with COMEX GSR within normal bounds (±1.5)"
            }
            
            return UpmaAnalyticsSummary(
                latestRecord = latest,
                totalHistoricalCount = records.size,
                meanGsr30D = Math.round(mean30Gsr * 100) / 100.0,
                meanGeser30D = Math.round(mean30Geser * 100) / 100.0,
                meanSpread30D = Math.round(mean30Spread * 100) / 100.0,
                highGsr52W = Math.round(high52Gsr * 100) / 100.0,
                lowGsr52W = Math.round(low52Gsr * 100) / 100.0,
                highGeser52W = Math.round(high52Geser * 100) / 100.0,
                lowGeser52W = Math.round(low52Geser * 100) / 100.0,
                highSpread52W = Math.round(high52Spread * 100) / 100.0,
                lowSpread52W = Math.round(low52Spread * 100) / 100.0,
                spreadVolatility30D = Math.round(vol30Spread * 100) / 100.0,
                regime = regime,
                actionableSignal = signal
            )
        }
    }
}
