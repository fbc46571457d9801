/*
 * Holds one day's UPMA price snapshot (spot prices, trading and buyback rates, change strings and
 * fetch time) and derives display metrics from it whenever they are read. The getters keep no
 * cached state and recompute from the constructor fields on every access. Most of them round to
 * cents with Math.round(x * 100.0) / 100.0 and return 0.0 when a divisor or base price is not
 * positive. Coin melt values are passed to the analytics engines, with fixed fallback base-metal
 * prices when copper or nickel spot is missing. isFixPending checks rateDate against the current
 * Mountain Time date.
 */
package com.example.lyra.data.models

import com.example.lyra.core.vega.math.CopperAnalyticsEngine
import com.example.lyra.core.vega.math.NickelAnalyticsEngine
import com.example.lyra.core.vega.math.WarNickelAnalyticsEngine
import java.time.ZoneId
import java.time.ZonedDateTime

data class UpmaRateRecord(
    val id: Long = 0,
    val rateDate: String,
    val dayOfRate: String,
    val previousDayOfRate: String = "",
    
    // Spot Market prices
    val goldSpot: Double,
    val silverSpot: Double,
    
    // UPMA trading rates
    val goldDollarRate: Double, // Current Active Gold Rate
    val goldOunceRate: Double = goldDollarRate * 50.0, // Calculated as Dollar Rate × 50
    val silverDollarRate: Double,
    val goldbackRate: Double, // Current Active Goldback Rate
    val goldbackOfficialPrice: Double, // Official Goldback AER Price
    
    // Buyback rates
    val goldBuyBack: Double = 0.0,
    val silverBuyBack: Double = 0.0,
    val goldbackBuyBack: Double = 0.0,
    
    // Extended commodities spot pricing
    val platinumSpot: Double = 0.0,
    val copperSpot: Double = 0.0,
    val nickelSpot: Double = 0.0,
    
    // Changes
    val goldRateChange: String = "0.0%",
    val silverRateChange: String = "0.0%",
    val goldbackRateChange: String = "0.0%",
    
    // Fetch timing tracking
    val fetchedAtTimestamp: Long = System.currentTimeMillis(),
    val fetchedAtFormatted: String = ""
) {
    // Alias properties
    val goldRate: Double get() = goldDollarRate
    val silverRate: Double get() = silverDollarRate
    val comexGold: Double get() = goldSpot
    val comexSilver: Double get() = silverSpot
    val gold1Oz: Double get() = goldOunceRate
    /**
     * Silver ounce and dollar aliases both read silverDollarRate, so they always match.
     */
    val silver1Oz: Double get() = silverDollarRate
    val goldbackAer: Double get() = goldbackOfficialPrice
    val goldback1: Double get() = goldbackRate
    val comexRatio: Double get() = wmGsr
    val upmaRatio: Double get() = upmaGeser
    val ratioSpread: Double get() = spread
    val gold1OzSell: Double get() = goldBuyBack
    val silver1OzSell: Double get() = silverBuyBack
    
    // Further aliases
    val goldDollar: Double get() = goldDollarRate
    val upmaGoldOunce: Double get() = goldOunceRate
    val upmaSilverDollar: Double get() = silverDollarRate
    val upmaSilverOunce: Double get() = silverDollarRate // Identical to Silver Dollar
    val goldbackMemberRate: Double get() = goldbackRate
    val goldbackOfficialAer: Double get() = goldbackOfficialPrice

    /**
     * For example, goldOunceRate 2400.0 and goldSpot 2350.456 give 49.544, which rounds to 49.54.
     */
    val goldDollarSpreadOverSpot: Double get() = Math.round((goldOunceRate - goldSpot) * 100.0) / 100.0
    val silverDollarSpreadOverSpot: Double get() = Math.round((silverDollarRate - silverSpot) * 100.0) / 100.0
    
    // Differential calculations
    val goldbackMemberDiscount: Double 
        get() = if (goldbackOfficialPrice > 0.0 && goldbackRate > 0.0) Math.round((goldbackOfficialPrice - goldbackRate) * 100.0) / 100.0 else 0.0
    /**
     * For example, official 5.00 and member rate 4.50 give 0.5 / 5.0 = 0.1, shown as 10.0 percent.
     */
    val goldbackMemberDiscountPercent: Double 
        get() = if (goldbackOfficialPrice > 0.0 && goldbackRate > 0.0) Math.round(((goldbackOfficialPrice - goldbackRate) / goldbackOfficialPrice) * 100.0 * 100.0) / 100.0 else 0.0
    
    /**
     * For example, goldSpot 2400.0 gives 2.4.
     */
    val goldbackPureGoldMelt: Double
        get() = if (goldSpot > 0.0) Math.round((goldSpot / 1000.0) * 100.0) / 100.0 else 0.0

    // Extended commodities aliases
    val platinumPrice: Double get() = platinumSpot
    val copperPrice: Double get() = copperSpot
    val nickelPrice: Double get() = nickelSpot
    
    // Coin melt values and multiples
    val warNickelMelt: Double get() = WarNickelAnalyticsEngine.calculateWarNickelMeltValue(silverSpot, if (copperSpot > 0.0) copperSpot else 4.85)
    val warNickelMultiple: Double get() = WarNickelAnalyticsEngine.calculateWarNickelMeltMultiple(warNickelMelt)
    val copperCentMelt: Double get() = CopperAnalyticsEngine.calculatePennyMeltValue(if (copperSpot > 0.0) copperSpot else 4.85)
    val copperCentMultiple: Double get() = CopperAnalyticsEngine.calculatePennyMeltMultiple(copperCentMelt)
    
    // Base-metals melt
    val circulatingNickelMelt: Double get() = NickelAnalyticsEngine.calculateNickelMeltValue(if (nickelSpot > 0.0) nickelSpot else 7.5, if (copperSpot > 0.0) copperSpot else 4.85)
    val circulatingNickelMultiple: Double get() = NickelAnalyticsEngine.calculateNickelMeltMultiple(circulatingNickelMelt)
    
    val goldBuffaloRate: Double get() = goldOunceRate
    val silverEagleRate: Double get() = silverDollarRate
    
    // Spot vs UPMA gold-silver ratios
    val wmGsr: Double // Spot-market gold-silver ratio
        get() = if (silverSpot > 0.0) Math.round((goldSpot / silverSpot) * 100.0) / 100.0 else 0.0
            
    val upmaGeser: Double // UPMA Gold-Silver Ratio
        get() = if (silverDollarRate > 0.0) Math.round((goldOunceRate / silverDollarRate) * 100.0) / 100.0 else 0.0
        
    /**
     * Positive when the spot ratio exceeds the UPMA ratio. If either ratio fell back to 0.0, the
     * spread equals the other ratio, or its negation.
     */
    val spread: Double // Spread between the two metrics
        get() = Math.round((wmGsr - upmaGeser) * 100.0) / 100.0
        
    // Premium metric calculations expressed as percentages (%) over spot
    val goldOuncePremiumPercent: Double
        get() = if (goldSpot > 0.0) Math.round(((goldOunceRate - goldSpot) / goldSpot) * 100.0 * 100.0) / 100.0 else 0.0
            
    /**
     * Same shape as the gold premium: silverDollarRate 33.0 over silverSpot 30.0 gives 10.0
     * percent.
     */
    val silverDollarPremiumPercent: Double
        get() = if (silverSpot > 0.0) Math.round(((silverDollarRate - silverSpot) / silverSpot) * 100.0 * 100.0) / 100.0 else 0.0

    // Goldback exchange ratio metrics
    val goldbacksPerGoldOunce: Double
        get() = if (goldbackRate > 0.0) Math.round((goldOunceRate / goldbackRate) * 10.0) / 10.0 else 0.0
        
    val goldbacksPerSilverDollar: Double
        get() = if (goldbackRate > 0.0) Math.round((silverDollarRate / goldbackRate) * 100.0) / 100.0 else 0.0
        
    /**
     * Returns true only on Monday to Friday in America/Denver when rateDate differs from today's
     * ISO date there. It is always false on weekends and when an exception is thrown. rateDate
     * must use the yyyy-MM-dd form of LocalDate.toString(), or every weekday counts as pending.
     */
    fun isFixPending(): Boolean {
        return try {
            val mtZone = ZoneId.of("America/Denver")
            val nowMt = ZonedDateTime.now(mtZone)
            val todayIso = nowMt.toLocalDate().toString() // YYYY-MM-DD
            val dayOfWeek = nowMt.dayOfWeek.value // Monday=1 ... Sunday=7
            val isWeekday = dayOfWeek in 1..5
            isWeekday && (rateDate != todayIso)
        } catch (e: Exception) {
            false
        }
    }
}
