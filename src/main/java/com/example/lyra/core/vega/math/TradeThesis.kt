package com.example.lyra.core.vega.math

/**
 * Structured thesis for a single trade candidate.
 *
 * 1. Trade Classification
 * 2. Entry Rationale
 * 3. Profit Mechanism
 * 4. Break-Even Condition
 * 5. Target Scenario
 * 6. Invalidation Condition
 * 7. Frictions & Costs
 * 8. Confidence Score
 */
data class TradeThesis(
    /** 1. Trade classification */
    val title: String,
    val classification: TradeClassification,
    val direction: RotationDirection?,

    /** 2. Entry rationale */
    val entryRationale: String,

    /** 3. Profit mechanism */
    val profitMechanism: String,

    /** 4. Break-even condition */
    val breakEvenCondition: String,

    /** 5. Target scenario */
    val targetScenarioSummary: String,

    /** 6. Invalidation condition */
    val invalidationCondition: String,

    /** 7. Frictions & costs */
    val frictionsAndCostsSummary: String,

    /** 8. Confidence score with level */
    val confidenceScore: Double,
    val confidenceLevel: String,

    /** Invariant checks passed */
    val invariantsSatisfied: Boolean,

    val premiumNormalizationRisk: String = "",

    val modelConfidenceLevel: String = "HIGH",
    val tradeConvictionLevel: String = "FAVORABLE"
)
