/*
 * Holds a precomputed breakdown of spot versus executable gold/silver prices and ratios as plain
 * values. Every extra property is a getter that re-exposes one constructor field under another
 * name or returns a fixed zero. Nothing is computed here, so any agreement between the spreads,
 * the premiums and the feasibility flag depends on whoever builds the instance.
 */
package com.example.lyra.core.vega.math

/**
 * Result of decomposing the physical-product gold/silver cross-rate into its spot-market
 * and physical-premium components.
 */
data class SpecieCrossRateDecomposition(
    val spotGoldPriceUsd: Double,
    val spotSilverPriceUsd: Double,
    val spotGsr: Double,
    val executableGoldPriceUsd: Double,
    val executableSilverPriceUsd: Double,
    val executableGeSeR: Double,
    val grossSpreadDelta: Double,
    val goldCoinPremiumPercent: Double,
    val silverCoinPremiumPercent: Double,
    val premiumDisparityPercent: Double,
    val premiumExplainedSpread: Double,
    val residualUnexplainedSpread: Double,
    val isTrueArbitrageFeasible: Boolean,
    val summaryExplanation: String
) {
    // ── Premium aliases ─────────────────────────────────────────────────────
    val goldProductPremiumPercent: Double get() = goldCoinPremiumPercent
    val silverProductPremiumPercent: Double get() = silverCoinPremiumPercent
    val physicalPremiumDisparityPercent: Double get() = premiumDisparityPercent

    // ── Aliases written against the UPMA / gold-eagle semantics ─────────────
    val comexGsr: Double get() = spotGsr
    /**
     * These return the same spot and executable ratios as spotGsr and executableGeSeR, so changing
     * either constructor field changes both names.
     */
    val upmaGeser: Double get() = executableGeSeR
    val spreadDelta: Double get() = grossSpreadDelta

    // ── Gold-once-sold projections ──────────────────────────────────────────
    val currentSilverDollarsPerGoldOunce: Double get() = executableGeSeR
    /**
     * This returns spotGsr itself rather than a dollar amount, so both implied projections read
     * identical values, as do both current projections from executableGeSeR.
     */
    val impliedSilverDollarsAtComexGsr: Double get() = spotGsr

    val currentSilverEaglesPerGoldEagle: Double get() = executableGeSeR
    val impliedSilverEaglesAtComexGsr: Double get() = spotGsr

    // ── Arbitrage projections: always zero ──────────────────────────────────
    val arbitrageOuncesPerGoldEagle: Double get() = 0.0
    /**
     * These getters ignore every field, including isTrueArbitrageFeasible, and return 0.0 for any
     * instance.
     */
    val dollarAdvantagePerGoldEagle: Double get() = 0.0
    val arbitrageOuncesPerGoldOunce: Double get() = 0.0
    val dollarAdvantagePerGoldOunce: Double get() = 0.0
}
