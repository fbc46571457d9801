/*
 * Builds one ranked triage list from a Sidereal snapshot. Flash-crash alerts, weather alerts,
 * OSINT dispatches, asset moves, weather cards and a sound-money ticker each become a
 * SiderealTriageItem with a fixed priority score and tier. buildTriageList gathers them category
 * by category, then sorts by score descending with id as tie-breaker, so the order they were added
 * does not decide the final order. scoreOsintDispatch and isSevereWeatherAlert are helpers it
 * calls per item, and no state is kept between calls.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority

object SiderealTriage {

    fun buildTriageList(snapshot: SiderealSnapshot, tacticalWire: List<OsintDispatch> = emptyList()): List<SiderealTriageItem> {
        val items = mutableListOf<SiderealTriageItem>()
        // A non-empty tacticalWire argument replaces the snapshot's wire entirely; the default
        // empty list falls back to the snapshot's own dispatches.
        val resolvedTacticalWire = tacticalWire.ifEmpty { snapshot.tacticalWire }

        // 1. Flash-crash indicators (Absolute Highest)
        val flashAlerts = snapshot.marketSummary.flashCrashAlerts
        flashAlerts.forEach { alert ->
            items.add(SiderealTriageItem.MarketAlert(alert, priorityScore = 990, tier = TriageTier.FLASH))
        }

        // 2. Severe weather alerts
        snapshot.weatherReports.forEach { weather ->
            val matchedLoc = snapshot.weatherLocations.find { 
                // Matches on identifier or location name, ignoring case; the first match wins, and
                // matchedLoc stays null when nothing matches.
                it.identifier.equals(weather.identifier, ignoreCase = true) || it.name.equals(weather.locationName, ignoreCase = true) 
            }
            
            if (weather.alerts.isNotEmpty()) {
                // Each alert string becomes its own item, so a report with three alerts adds three
                // entries; reports with no alerts add nothing here but still get a card in step 5.
                weather.alerts.forEach { alertText ->
                    val isSevere = isSevereWeatherAlert(alertText)
                    val score = if (isSevere) 930 else 800
                    val tier = if (isSevere) TriageTier.FLASH else TriageTier.PRIORITY
                    items.add(
                        SiderealTriageItem.WeatherAlert(
                            report = weather,
                            alertText = alertText,
                            matchedLocation = matchedLoc,
                            priorityScore = score,
                            tier = tier
                        )
                    )
                }
            }
        }

        // 3. Critical Tactical/OSINT wire updates
        resolvedTacticalWire.forEach { dispatch ->
            val (score, tier) = scoreOsintDispatch(dispatch)
            items.add(
                SiderealTriageItem.OsintAlert(
                    dispatch = dispatch,
                    priorityScore = score,
                    tier = tier
                )
            )
        }

        // 4. Volatile / Rapid price movers in tracked assets
        snapshot.marketSummary.assets.forEach { asset ->
            val tracked = snapshot.trackedAssets.find { it.symbol.equals(asset.symbol, ignoreCase = true) }
            val absVolatility = kotlin.math.abs(asset.change24hPercent)
            // Example: a change of -6.2 gives absVolatility 6.2, so isFlash is true, with score
            // 880 and tier PRIORITY; a 1.5 move scores 320 with tier ROUTINE. Even flash moves
            // never reach the FLASH tier.
            val isFlash = asset.isFlashMove || absVolatility >= 5.0
            val isHighVol = absVolatility >= 2.0

            val score = when {
                isFlash -> 880
                isHighVol -> 680
                absVolatility >= 1.0 -> 320
                else -> 220
            }
            
            val tier = if (isFlash || isHighVol) TriageTier.PRIORITY else TriageTier.ROUTINE
            
            items.add(
                SiderealTriageItem.VolatileAsset(
                    asset = asset,
                    matchedAsset = tracked,
                    priorityScore = score,
                    tier = tier
                )
            )
        }

        // 5. Secondary Weather Cards (current conditions / outlooks)
        snapshot.weatherReports.forEach { weather ->
            val tracked = snapshot.weatherLocations.find { 
                it.identifier.equals(weather.identifier, ignoreCase = true) || it.name.equals(weather.locationName, ignoreCase = true) 
            }
            
            // Every report gets exactly one card, whether or not it produced alerts above; a
            // non-blank outlook lifts it from 280 to 380.
            val hasOutlook = weather.outlookSummary.isNotBlank()
            val score = if (hasOutlook) 380 else 280
            
            items.add(
                SiderealTriageItem.WeatherReportCard(
                    report = weather,
                    matchedLocation = tracked,
                    priorityScore = score,
                    tier = TriageTier.ROUTINE
                )
            )
        }

        // 6. Sound Money Tickers (Gold/Silver, UPMA)
        val upmaRate = snapshot.marketSummary.upmaRate
        val goldRatio = snapshot.marketSummary.goldSilverRatio
        // At most one ticker is added, and only when a positive ratio or a UPMA rate exists.
        if (goldRatio > 0.0 || upmaRate != null) {
            // A spread magnitude of at least 3.0, in either sign, raises the ticker to 620 and
            // PRIORITY; otherwise it gets 350 and ROUTINE.
            val isSwapArbitrageable = upmaRate != null && kotlin.math.abs(upmaRate.spread) >= 3.0
            items.add(
                SiderealTriageItem.SoundMoneyTicker(
                    goldSilverRatio = snapshot.marketSummary.goldSilverRatio,
                    notes = snapshot.marketSummary.soundMoneyNotes,
                    upmaRate = upmaRate,
                    priorityScore = if (isSwapArbitrageable) 620 else 350,
                    tier = if (isSwapArbitrageable) TriageTier.PRIORITY else TriageTier.ROUTINE
                )
            )
        }

        // Return triaged list sorted by score descending
        return items.sortedWith(compareByDescending<SiderealTriageItem> { it.priorityScore }.thenBy { it.id })
    }

    fun scoreOsintDispatch(dispatch: OsintDispatch): Pair<Int, TriageTier> {
        val score = when (dispatch.precedence) {
            OsintPriority.FLASH -> 950
            OsintPriority.PRIORITY -> 720
            OsintPriority.ROUTINE -> 300
        }
        // Amplify score for starred or unread items
        val modifiedScore = score + (if (dispatch.isStarred) 120 else 0) + (if (!dispatch.isRead) 40 else 0)
        // The tier comes from the boosted score, not the precedence. A starred, unread PRIORITY
        // dispatch reaches 720+120+40=880 and stays PRIORITY. A ROUTINE dispatch tops out at 460
        // and stays ROUTINE. A FLASH dispatch is at least 950 and always FLASH.
        val tier = if (modifiedScore >= 900) TriageTier.FLASH else if (modifiedScore >= 600) TriageTier.PRIORITY else TriageTier.ROUTINE
        return modifiedScore to tier
    }

    fun isSevereWeatherAlert(alert: String): Boolean {
        // Uppercasing makes matching case-insensitive, and any substring hit counts, so "Tornado
        // Watch" is severe through TORNADO.
        val upper = alert.uppercase()
        return upper.contains("WARNING") || upper.contains("EMERGENCY") || upper.contains("TORNADO") ||
               upper.contains("HURRICANE") || upper.contains("BLIZZARD") || upper.contains("SEVERE") ||
               upper.contains("FLASH FLOOD")
    }
}
