/*
 * Calls MarketService and UpmaRateService directly and checks quotes, flash-move alerts, price
 * history and UPMA rate storage against the canned market responses from StandIns. Failures are
 * injected per host with StandIns.failHost. The @After reset puts every host back, so one test's
 * failures never reach the next.
 */
package com.example.lyra.sidereal

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.db.LyraDatabaseHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

/** Quotes, price history and UPMA rates against the market stand-ins (last close 2026-10-09). */
@RunWith(RobolectricTestRunner::class)
class MarketServiceTest {
    @After
    fun resetStandIns() = StandIns.reset()

    /**
     * Looks an asset up by symbol; first throws if the summary lacks it, which fails the test.
     */
    private fun MarketSummary.asset(symbol: String) = assets.first { it.symbol == symbol }

    @Test
    fun quotesFromYahooAndFlashMoves() = runBlocking {
        val summary = MarketService.syncLiveMarketQuotes()
        assertEquals("$4,512.30", summary.asset("XAU").currentPrice)
        // Compared with zero tolerance, so the change must equal the double 1.17 exactly.
        assertEquals(1.17, summary.asset("XAU").change24hPercent, 0.0)
        // Gold is formatted with thousands grouping and two decimals, XRP with four decimals.
        assertEquals("$1.2671", summary.asset("XRP").currentPrice)
        assertEquals(66.93, summary.goldSilverRatio, 0.0)
        // Sorted before comparing, so only membership is pinned here, while the alert list below
        // is compared in its own order.
        assertEquals(listOf("WRAP", "XRP"), summary.assets.filter { it.isFlashMove }.map { it.symbol }.sorted())
        // Each alert names the asset, calls a drop a FLASH CRASH and a rise a SURGE, and carries
        // the signed percentage to one decimal.
        assertEquals(
            listOf(
                "Ripple XRP (XRP): FLASH CRASH -11.4% intraday move detected.",
                "WRAP Technologies (WRAP): SURGE +12.5% intraday move detected."
            ),
            summary.flashCrashAlerts
        )
    }

    @Test
    fun coinbaseSpotWhenYahooFails() = runBlocking {
        // With the quote host failing, prices come from the spot-price fallback.
        StandIns.failHost("query1.finance.yahoo.com")
        val summary = MarketService.syncLiveMarketQuotes()
        // Spot prices carry no change: the asset keeps its own.
        assertEquals("$80,412.55", summary.asset("BTC").currentPrice)
        assertEquals(0.44, summary.asset("BTC").change24hPercent, 0.0)
        // The fallback gold price differs from the quote host's, which shows it came from the
        // fallback.
        assertEquals("$4,519.80", summary.asset("XAU").currentPrice)
        // No Coinbase pair for a stock: it stays as it was.
        assertEquals("$174.33", summary.asset("PLTR").currentPrice)
        // With no fetched changes, no alerts are raised.
        assertTrue(summary.flashCrashAlerts.isEmpty())
    }

    @Test
    fun commodityHistoryPerRange() = runBlocking {
        // The 5d range gives one point per trading day, oldest first, ending at the last close.
        val week = MarketService.fetchCommodityHistory("XAU", "5d")
        assertEquals(listOf("2026-10-05", "2026-10-06", "2026-10-07", "2026-10-08", "2026-10-09"), week.map { it.dateIso })
        assertEquals(4512.3, week.last().closePrice, 0.0)
        val month = MarketService.fetchCommodityHistory("GOLD", "1mo")
        assertEquals(22, month.size)
        assertEquals("2026-09-10", month.first().dateIso)
        // Silver's three months hold one day without a close, which is skipped.
        assertEquals(65, MarketService.fetchCommodityHistory("SILVER", "3mo").size)
        // An unknown symbol gives an empty list rather than an exception.
        assertTrue(MarketService.fetchCommodityHistory("NOSUCH", "1mo").isEmpty())
    }

    @Test
    fun upmaRatesSavedAndStoredFallback() = runBlocking {
        val db = LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>())
        StandIns.failHost("api.upma.org")
        // With the rate host failing and nothing stored yet, there is nothing to return.
        assertNull(UpmaRateService.fetchAndSaveRates(db))
        StandIns.reset()

        // After the reset the fetch succeeds, and the parsed rate is saved.
        val fetched = UpmaRateService.fetchAndSaveRates(db)!!
        assertEquals("2026-10-09", fetched.rateDate)
        assertEquals("Friday", fetched.dayOfRate)
        assertEquals("Thursday", fetched.previousDayOfRate)
        assertEquals(4590.0, fetched.goldOunceRate, 0.0)
        // The change is a signed percentage string with two decimals.
        assertEquals("+0.93%", fetched.goldRateChange)
        // Fetching the same rate date again adds no second history row.
        UpmaRateService.fetchAndSaveRates(db)
        assertEquals(1, db.getUpmaRateHistory().size)

        StandIns.failHost("api.upma.org")
        // With the host failing again, the latest stored rate is returned instead of null.
        val stored = UpmaRateService.fetchAndSaveRates(db)!!
        // id and fetchedAtTimestamp are taken from the stored row, so every other field must come
        // back from the save and reload unchanged.
        assertEquals(fetched.copy(id = stored.id, fetchedAtTimestamp = stored.fetchedAtTimestamp), stored)
    }
}
