/*
 * Holds one day's metal rate snapshot and derives spreads, premiums, ratios, Goldback figures and
 * coin-melt values from its stored prices. Nothing is cached: every derived getter recomputes from
 * the constructor values on each read. Alias getters expose the same stored or derived values
 * under other names. Coin-melt getters pass prices to the analytics engines, with fixed fallbacks
 * when copper or nickel spot is not positive, and isFixPending compares rateDate with the current
 * Mountain Time date.
 */
package com.example.lyra.core.vega.model

import com.example.lyra.core.vega.math.CopperAnalyticsEngine
import com.example.lyra.core.vega.math.NickelAnalyticsEngine
import com.example.lyra.core.vega.math.WarNickelAnalyticsEngine
import com.example.lyra.core.vega.policy.FreshnessStatus
import com.example.lyra.core.vega.policy.OperationalEntity
import com.example.lyra.core.vega.policy.PriceType
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Equality, hashCode and copy cover only constructor parameters. goldOunceRate's default is
 * computed once from the goldDollarRate argument, so copy(goldDollarRate = x) keeps the old
 * goldOunceRate.
 */
data class UpmaRateRecord(
    val id: Long = 0,

    val rateDate: String, // ISO date, compared against today's date in isFixPending

    val dayOfRate: String = "",

    val previousDayOfRate: String = "",

    // ==========================================
    // UPMA SYSTEM CORE METRICS
    // ==========================================
    val goldSpot: Double = 0.0,

    val silverSpot: Double = 0.0,

    val goldDollarRate: Double = 0.0, // Gold 1 Dollar

    val goldOunceRate: Double = goldDollarRate * 50.0, // Gold 1 Ounce, defaults to 50x the gold dollar rate

    val silverDollarRate: Double = 0.0, // Silver 1 Dollar

    val goldbackRate: Double = 0.0, // Goldback 1 member rate

    val goldbackOfficialPrice: Double = 0.0, // Goldback official (AER) price

    // ==========================================
    // BUY-BACK BASES
    // ==========================================
    val goldBuyBack: Double = 0.0,

    val silverBuyBack: Double = 0.0,

    val goldbackBuyBack: Double = 0.0,

    // ==========================================
    // COMMODITY AND INDUSTRIAL FIELDS
    // ==========================================
    val platinumSpot: Double = 0.0,

    val copperSpot: Double = 0.0,

    val nickelSpot: Double = 0.0,

    // Trend change tracking (e.g., "-2.47%" or "-0.2%")
    val goldRateChange: String = "0.0%",

    val silverRateChange: String = "0.0%",

    val goldbackRateChange: String = "0.0%",

    val fetchedAtTimestamp: Long = System.currentTimeMillis(),

    val fetchedAtFormatted: String = "",

    val priceType: PriceType = PriceType.OFFICIAL_ALPINE_RATE,

    val operationalEntity: OperationalEntity =
        OperationalEntity.ALPINE_ACCOUNT,

    val sourceRecordId: String = "ALPINE_RATES",

    val freshness: FreshnessStatus = FreshnessStatus.RECENTLY_VERIFIED,
) {

    // Backward Compatibility Headers
    val goldRate: Double get() = goldDollarRate
    val silverRate: Double get() = silverDollarRate
    val comexGold: Double get() = goldSpot
    val comexSilver: Double get() = silverSpot
    val gold1Oz: Double get() = goldOunceRate
    val silver1Oz: Double get() = silverDollarRate
    val goldbackAer: Double get() = goldbackOfficialPrice
    val goldback1: Double get() = goldbackRate
    /**
     * These ratio aliases recompute the underlying derived getter on every read.
     */
    val comexRatio: Double get() = wmGsr
    val upmaRatio: Double get() = upmaGeser
    val ratioSpread: Double get() = spread
    val gold1OzSell: Double get() = goldBuyBack
    val silver1OzSell: Double get() = silverBuyBack

    // Legacy Field Aliases
    val goldDollar: Double get() = goldDollarRate             // Alias for Gold 1 Dollar
    val upmaGoldOunce: Double get() = goldOunceRate           // Alias for Gold 1 Ounce
    val upmaSilverDollar: Double get() = silverDollarRate     // Alias for Silver 1 Dollar
    val upmaSilverOunce: Double get() = silverDollarRate      // Direct mapping for Silver Ounce core
    val goldbackMemberRate: Double get() = goldbackRate       // Alias for member price
    val goldbackOfficialAer: Double get() = goldbackOfficialPrice

    // Calculated Spread and Goldback Properties
    val goldDollarSpreadOverSpot: Double get() = Math.round((goldOunceRate - goldSpot) * 100.0) / 100.0
    val silverDollarSpreadOverSpot: Double get() = Math.round((silverDollarRate - silverSpot) * 100.0) / 100.0
    /**
     * Returns 0.0 when either Goldback price is missing instead of a misleading difference. For
     * example, official 4.50 and member 4.20 give 0.30.
     */
    val goldbackMemberDiscount: Double get() = if (goldbackOfficialPrice > 0.0 && goldbackRate > 0.0) {
        Math.round((goldbackOfficialPrice - goldbackRate) * 100.0) / 100.0
    } else 0.0
    /**
     * Expresses the discount as a percent of the official price with two decimals. For example,
     * 0.30 / 4.50 = 0.06667, times 10000 is 666.67, which rounds to 667 and gives 6.67.
     */
    val goldbackMemberDiscountPercent: Double get() = if (goldbackOfficialPrice > 0.0 && goldbackRate > 0.0) {
        Math.round(((goldbackOfficialPrice - goldbackRate) / goldbackOfficialPrice) * 100.0 * 100.0) / 100.0
    } else 0.0

    /**
     * Takes goldSpot / 1000 rounded to cents. For example, a goldSpot of 2400 gives 2.40.
     */
    val goldbackPureGoldMelt: Double get() = if (goldSpot > 0.0) {
        Math.round((goldSpot / 1000.0) * 100.0) / 100.0
    } else 0.0

    /**
     * Depends on goldbackPureGoldMelt, so it is also 0.0 whenever goldSpot is 0. Rounds to one
     * decimal: (4.50 - 2.40) / 2.40 = 0.875, which gives 87.5.
     */
    val goldbackCraftsmanshipPremiumPercent: Double get() = if (goldbackPureGoldMelt > 0.0 && goldbackOfficialPrice > 0.0) {
        Math.round(((goldbackOfficialPrice - goldbackPureGoldMelt) / goldbackPureGoldMelt) * 100.0 * 10.0) / 10.0
    } else 0.0

    /**
     * Measures the official price relative to the member rate. For example, 4.50 / 4.20 - 1 =
     * 0.0714, which gives 7.14.
     */
    val goldbackSpendArbitrageBoost: Double get() = if (goldbackRate > 0.0 && goldbackOfficialPrice > 0.0) {
        Math.round(((goldbackOfficialPrice / goldbackRate) - 1.0) * 100.0 * 100.0) / 100.0
    } else 0.0

    val platinumPrice: Double get() = platinumSpot
    val copperPrice: Double get() = copperSpot
    val nickelPrice: Double get() = nickelSpot

    // Coin melt analytics; missing spot prices fall back to fixed defaults
    val warNickelMelt: Double
        get() = WarNickelAnalyticsEngine.calculateWarNickelMeltValue(
            silverSpot,
            if (copperSpot > 0.0) copperSpot else 4.85
        )

    /**
     * Reading this calls the engine twice, because warNickelMelt is recomputed first.
     */
    val warNickelMultiple: Double
        get() = WarNickelAnalyticsEngine.calculateWarNickelMeltMultiple(warNickelMelt)

    /**
     * Any copperSpot of zero or below selects the 4.85 fallback, not just a missing value.
     */
    val copperCentMelt: Double
        get() = CopperAnalyticsEngine.calculatePennyMeltValue(
            if (copperSpot > 0.0) copperSpot else 4.85
        )

    val copperCentMultiple: Double
        get() = CopperAnalyticsEngine.calculatePennyMeltMultiple(copperCentMelt)

    /**
     * The nickel and copper fallbacks apply independently, so only one of them may be substituted.
     */
    val circulatingNickelMelt: Double
        get() = NickelAnalyticsEngine.calculateNickelMeltValue(
            if (nickelSpot > 0.0) nickelSpot else 7.5,
            if (copperSpot > 0.0) copperSpot else 4.85
        )

    val circulatingNickelMultiple: Double
        get() = NickelAnalyticsEngine.calculateNickelMeltMultiple(circulatingNickelMelt)

    // Bullion Mint Aliases
    val goldBuffaloRate: Double get() = goldOunceRate
    val silverEagleRate: Double get() = silverDollarRate

    // WM Benchmarks & Macro Ratios
    val wmGsr: Double get() = if (silverSpot > 0.0) Math.round((goldSpot / silverSpot) * 100.0) / 100.0 else 0.0
    /**
     * Returns 0.0 when silverDollarRate is not positive. For example, 2500 / 31.25 = 80.0.
     */
    val upmaGeser: Double get() = if (silverDollarRate > 0.0) Math.round((goldOunceRate / silverDollarRate) * 100.0) / 100.0 else 0.0
    /**
     * Subtracts two already-rounded ratios. If silverSpot is 0, wmGsr is 0, so spread becomes the
     * negative of upmaGeser.
     */
    val spread: Double get() = Math.round((wmGsr - upmaGeser) * 100.0) / 100.0

    // Premium Derivations
    val goldOuncePremiumPercent: Double get() = if (goldSpot > 0.0) {
        // For example, (2412 - 2400) / 2400 = 0.005, which gives 0.5 percent.
        Math.round(((goldOunceRate - goldSpot) / goldSpot) * 100.0 * 100.0) / 100.0
    } else 0.0
    val silverDollarPremiumPercent: Double get() = if (silverSpot > 0.0) {
        Math.round(((silverDollarRate - silverSpot) / silverSpot) * 100.0 * 100.0) / 100.0
    } else 0.0
    /**
     * Rounds to one decimal, while the silver version uses two. For example, 2500 / 4.20 =
     * 595.238, which gives 595.2.
     */
    val goldbacksPerGoldOunce: Double get() = if (goldbackRate > 0.0) Math.round((goldOunceRate / goldbackRate) * 10.0) / 10.0 else 0.0
    val goldbacksPerSilverDollar: Double get() = if (goldbackRate > 0.0) Math.round((silverDollarRate / goldbackRate) * 100.0) / 100.0 else 0.0

    // True on Mountain Time weekdays when the rate date is not today
    val isFixPending: Boolean get() = try {
        // The Denver zone applies MST or MDT automatically, so "today" follows local daylight
        // time.
        val timezone = ZoneId.of("America/Denver")
        val nowMt = ZonedDateTime.now(timezone)
        val todayIso = nowMt.toLocalDate().toString()
        // ISO numbering runs Monday = 1 to Sunday = 7, so 1..5 means Monday through Friday and
        // weekends always return false.
        val dayOfWeek = nowMt.dayOfWeek.value
        val isWeekday = dayOfWeek in 1..5
        // This is a plain string comparison, so rateDate must match LocalDate.toString exactly
        // (yyyy-MM-dd). Any other format counts as pending on weekdays.
        isWeekday && (rateDate != todayIso)
    } catch (e: Exception) {
        // Any failure while reading the zone or clock reports no pending fix rather than
        // propagating.
        false
    }
}
