package com.example.lyra.core.vega.math

/**
 * Projection of the silver spot and silver eagle prices implied by a target
 * gold/silver ratio, with the resulting gains relative to the current prices.
 */
data class TargetRatioProjection(
    val currentGoldSpot: Double,
    val currentSilverSpot: Double,
    val currentSilverEagle: Double,
    val currentGsr: Double,
    val targetGsr: Double,
    val impliedSilverSpot: Double,
    val impliedSilverEagle: Double,
    val spotGainPercent: Double,
    val eagleGainPercent: Double,
    val isContraction: Boolean
) {
    /**
     * Eagle prices double as the UPMA silver-ounce figures. Both names always return the same
     * stored values.
     */
    val currentUpmaSilverOunce: Double get() = currentSilverEagle
    val impliedUpmaSilverOunce: Double get() = impliedSilverEagle
}
