package com.example.lyra.core.vega.math

/**
 * Melt value of a pre-1982 cent (3.11 g, 95% copper, 5% zinc) from the copper price in USD per pound.
 */
object CopperAnalyticsEngine {
    private const val COPPER_LB_PER_CENT = 0.006513557536252207
    private const val ZINC_VALUE_PER_CENT = 0.00044566446300673004
    private const val FACE_VALUE = 0.01

    fun calculatePennyMeltValue(copperPricePerLb: Double): Double =
        COPPER_LB_PER_CENT * copperPricePerLb + ZINC_VALUE_PER_CENT

    fun calculatePennyMeltMultiple(meltValue: Double): Double = meltValue / FACE_VALUE
}
