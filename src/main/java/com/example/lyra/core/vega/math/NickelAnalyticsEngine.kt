package com.example.lyra.core.vega.math

/**
 * Melt value of a US 5-cent coin (5 g: 25% nickel, 75% copper) from nickel and copper prices in USD per pound.
 */
object NickelAnalyticsEngine {
    private const val NICKEL_LB_PER_COIN = 0.0027557782773109697
    private const val COPPER_LB_PER_COIN = 0.00826733483193291
    private const val FACE_VALUE = 0.05

    fun calculateNickelMeltValue(nickelPricePerLb: Double, copperPricePerLb: Double): Double =
        NICKEL_LB_PER_COIN * nickelPricePerLb + COPPER_LB_PER_COIN * copperPricePerLb

    fun calculateNickelMeltMultiple(meltValue: Double): Double = meltValue / FACE_VALUE
}
