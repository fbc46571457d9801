/*
 * Models the items of a triage feed as one sealed hierarchy: each kind carries its own payload
 * plus a priority score and a TriageTier, and derives a string id from that payload. Each id
 * starts with a prefix fixed to its kind, so two items of different kinds never share an id, while
 * two of the same kind share one whenever their key fields match.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation
import com.example.lyra.data.models.UpmaRateRecord

sealed class SiderealTriageItem {
    abstract val id: String
    abstract val priorityScore: Int
    abstract val tier: TriageTier

    data class OsintAlert(
        val dispatch: OsintDispatch,
        override val priorityScore: Int,
        override val tier: TriageTier
    ) : SiderealTriageItem() {
        override val id: String get() = "osint_${dispatch.dispatchId}"
    }

    data class SoundMoneyTicker(
        val goldSilverRatio: Double,
        val notes: String,
        val upmaRate: UpmaRateRecord? = null,
        override val priorityScore: Int,
        override val tier: TriageTier
    ) : SiderealTriageItem() {
        /**
         * The id is a constant, so every SoundMoneyTicker gets the same id whatever its ratio,
         * notes or rate.
         */
        override val id: String get() = "sound_money_ticker"
    }

    data class VolatileAsset(
        val asset: MarketAsset,
        val matchedAsset: TrackedFinancialAsset?,
        override val priorityScore: Int,
        override val tier: TriageTier
    ) : SiderealTriageItem() {
        override val id: String get() = "asset_${asset.symbol}"
    }

    data class WeatherAlert(
        val report: LocationWeatherReport,
        val alertText: String,
        val matchedLocation: TrackedWeatherLocation?,
        override val priorityScore: Int,
        override val tier: TriageTier
    ) : SiderealTriageItem() {
        /**
         * Adding the text's hash gives two alerts on one report different ids unless their hashes
         * are equal.
         */
        override val id: String get() = "weather_alert_${report.identifier}_${alertText.hashCode()}"
    }

    data class MarketAlert(
        val alertText: String,
        override val priorityScore: Int,
        override val tier: TriageTier
    ) : SiderealTriageItem() {
        override val id: String get() = "market_alert_${alertText.hashCode()}"
    }

    data class WeatherReportCard(
        val report: LocationWeatherReport,
        val matchedLocation: TrackedWeatherLocation?,
        override val priorityScore: Int,
        override val tier: TriageTier
    ) : SiderealTriageItem() {
        override val id: String get() = "weather_report_${report.identifier}"
    }
}
