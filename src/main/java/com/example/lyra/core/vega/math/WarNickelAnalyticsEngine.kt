package com.example.lyra.core.vega.math

/**
 * Melt value of a 1942-1945 "war nickel" (5 g: 35% silver, 56% copper, 9% manganese) from the silver price in
 * USD per troy ounce and the copper price in USD per pound. Manganese is left out (negligible).
 */
object WarNickelAnalyticsEngine {
    private const val SILVER_OZT_PER_COIN = 0.05626
    private const val COPPER_LB_PER_COIN = 0.0061729
    private const val FACE_VALUE = 0.05

    fun calculateWarNickelMeltValue(silverPricePerOz: Double, copperPricePerLb: Double): Double =
        SILVER_OZT_PER_COIN * silverPricePerOz + COPPER_LB_PER_COIN * copperPricePerLb

    fun calculateWarNickelMeltMultiple(meltValue: Double): Double = meltValue / FACE_VALUE
}
