package com.example.lyra.sidereal

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.SpecialAttentionItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiderealEngineTest {
    private val db by lazy { LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>()) }

    @Test
    fun snapshotFromStoredWatchlistsWireAndRates() = runBlocking {
        db.saveOsintDispatch(OsintDispatch(dispatchId = "s2-1", title = "Refinery offline", publishedAt = "2026-10-10T12:00:00Z", bluf = "Diesel price hike expected"))
        val nh = db.getAllWeatherLocations().first { it.identifier == "NH" }
        db.updateWeatherLocation(nh.copy(isActive = false))
        db.insertSpecialAttention(SpecialAttentionItem(name = "Emergency Response Planning"))

        val snapshot = SiderealEngine(db).generateSnapshot()
        // Reports for the active places only; the snapshot still lists every place.
        assertEquals(listOf("HOME", "SILSBEE", "CHILLICOTHE"), snapshot.weatherReports.map { it.identifier })
        assertEquals(4, snapshot.weatherLocations.size)
        assertEquals("68°F", snapshot.weatherReports[0].currentTemp)
        // Stored assets priced as stored, with the UPMA fix fetched and saved.
        assertEquals(12, snapshot.trackedAssets.size)
        assertEquals("$4,476.60", snapshot.marketSummary.assets.first { it.symbol == "XAU" }.currentPrice)
        assertEquals("2026-10-09", db.getLatestUpmaRate()?.rateDate)
        assertEquals(66.93, snapshot.marketSummary.goldSilverRatio, 0.0)
        assertTrue(snapshot.marketSummary.soundMoneyNotes, snapshot.marketSummary.soundMoneyNotes.startsWith("UPMA Fix: Friday. GeSeR: 66.43:1"))
        assertEquals(listOf("s2-1"), snapshot.tacticalWire.map { it.dispatchId })
        assertTrue(snapshot.homelandSnapshot.domesticMatters.any { it.locationOrTopic == "CRITICAL ENERGY & FUEL CRISIS WATCH" })
        // A watchlist item gets the SPO comment for the word, not for "spo" inside "Response".
        val policing = snapshot.homelandSnapshot.domesticMatters.filter { it.analystComment.startsWith("Contractual guard") }
        assertEquals(listOf("MARYLAND SPECIAL POLICE (SPO) - CONTRACT AGENCY COMMISSIONING"), policing.map { it.locationOrTopic })
    }

    @Test
    fun triageOrdersFlashFirst() = runBlocking {
        val wire = OsintCollector.fetchAll()
        val market = MarketService.syncLiveMarketQuotes()
        val snapshot = SiderealSnapshot(
            weatherReports = WeatherService.fetchAllWeather(),
            marketSummary = market,
            homelandSnapshot = HomelandService.getHomelandIntel(marketAlerts = market.flashCrashAlerts, tacticalWire = wire),
            tacticalWire = wire
        )
        val items = SiderealTriage.buildTriageList(snapshot)

        assertEquals(items.map { it.priorityScore }.sortedDescending(), items.map { it.priorityScore })
        // Market flash moves, then every FLASH dispatch (unread: 990), then the home place's severe thunderstorm warning
        // (its coastal flood advisory only PRIORITY), then the flash movers themselves.
        val flashDispatches = wire.count { it.precedence == OsintPriority.FLASH }
        assertTrue(items.take(2).all { it is SiderealTriageItem.MarketAlert && it.tier == TriageTier.FLASH })
        assertTrue(items.drop(2).take(flashDispatches).all { it is SiderealTriageItem.OsintAlert && it.tier == TriageTier.FLASH })
        val weatherAlerts = items.filterIsInstance<SiderealTriageItem.WeatherAlert>()
        assertEquals(listOf("HOME" to TriageTier.FLASH, "HOME" to TriageTier.PRIORITY), weatherAlerts.map { it.report.identifier to it.tier })
        assertEquals(weatherAlerts[0], items[2 + flashDispatches])
        val movers = items.drop(3 + flashDispatches).take(2)
        assertEquals(listOf("asset_WRAP", "asset_XRP"), movers.map { it.id })
        assertTrue(movers.all { it.priorityScore == 880 && it.tier == TriageTier.PRIORITY })
        assertEquals(1, items.count { it is SiderealTriageItem.SoundMoneyTicker })
        assertEquals(4, items.count { it is SiderealTriageItem.WeatherReportCard })
        assertEquals(TriageTier.ROUTINE, items.last().tier)
    }
}
