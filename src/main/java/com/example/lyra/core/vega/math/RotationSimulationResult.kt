/*
 * Immutable value holder for one simulated round trip, carrying entry and exit ratios and fees,
 * amounts, profit in asset and USD terms, and holding-period fields.
 */
package com.example.lyra.core.vega.math

/**
 * The three holding fields are optional; if omitted, holdingAdjustedBreakEvenRatio defaults to
 * breakEvenExitRatio, since a Kotlin default may refer to an earlier parameter.
 */
data class RotationSimulationResult(
    val direction: RotationDirection,
    val initialAssetAmount: Double,
    val entryExecutableRatio: Double,
    val entryFeeFraction: Double,
    val intermediateAssetReceived: Double,
    val candidateExitRatio: Double,
    val exitFeeFraction: Double,
    val recoveredAssetAmount: Double,
    val netAssetPnl: Double,
    val netPercentReturn: Double,
    val breakEvenExitRatio: Double,
    val requiredRatioMovementDirection: String,
    val isProfitable: Boolean,
    val initialUsdValue: Double,
    val finalUsdValue: Double,
    val netUsdPnl: Double,
    val holdingDurationMonths: Int = 0,
    val holdingCostFrictionOz: Double = 0.0,
    val holdingAdjustedBreakEvenRatio: Double = breakEvenExitRatio
)
