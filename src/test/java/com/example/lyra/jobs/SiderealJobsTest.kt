/*
 * Runs the SIDEREAL jobs from MainActivity under Robolectric, with LocalHub started before the
 * activity and StandIns reset after each test. Helpers scroll the screen's first scroll-to-node
 * list to a node before asserting on it or tapping it; sidereal() opens a submenu view; and
 * voiceOn() turns speech on and marks the shadow TTS engine ready. Each test checks the UI,
 * uiState and the database together. Some jobs also drive alarms, notifications, the main looper
 * and a Geocoder shadow. Waits poll uiState until background work has finished.
 */
package com.example.lyra.jobs

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.LocalHub
import com.example.lyra.MainActivity
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.OsintSource
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.firstLoadDone
import com.example.lyra.sidereal.SiderealPreferences
import com.example.lyra.sidereal.SiderealSentinelScheduler
import com.example.lyra.sidereal.SiderealSentinelSettings
import com.example.lyra.ui.LyraViewModel
import com.example.lyra.ui.sidereal.SiderealSubmenu
import com.example.lyra.voice.VoiceSettings
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StandIns

/** The SIDEREAL jobs (J21-J26) as the user runs them from MainActivity, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SiderealJobsTest {
    /**
     * Innermost in `rules`, so the activity starts after LocalHub.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(LocalHub()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db by lazy { LyraDatabaseHelper(app) }

    /**
     * Undoes per-test StandIns changes such as failHost, so they don't leak into the next test.
     */
    @After fun standInsBack() = StandIns.reset()

    private fun vm() = ViewModelProvider(compose.activity)[LyraViewModel::class.java]
    private fun state() = vm().uiState.value
    private fun started() = compose.waitUntil(60_000) { firstLoadDone(compose.activity) }
    /**
     * Polls the condition for up to 30 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)
    private fun inList(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Index 0 is the screen's own list; scrolling it composes the node before onNode looks it
        // up.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher) // the screen's list (VEGA's ledger is another)
        return compose.onNode(matcher)
    }
    private fun shown(text: String) = inList(hasText(text)).assertIsDisplayed()
    /** A button of the card whose title is [title]. */
    private fun onCard(title: String, button: String) = inList(hasText(button) and hasAnySibling(hasText(title)))
    private fun tap(text: String) = inList(hasText(text)).performClick()
    /**
     * Opens the SIDEREAL menu through its content description, then picks the entry whose text is
     * the view's title and that can be clicked.
     */
    private fun sidereal(view: SiderealSubmenu) {
        compose.onNodeWithContentDescription("SIDEREAL").performScrollTo().performClick()
        inList(hasText(view.title) and hasClickAction()).performClick()
    }
    /** Voice on, as CONSOLE's VoiceSettingsDialog saves it, and the speech engine ready. */
    private fun voiceOn(): ShadowTextToSpeech {
        // The ViewModel update runs on the UI thread; the intro chime is off, so the first spoken
        // text is the content itself.
        compose.runOnUiThread { vm().updateVoiceSettings(VoiceSettings(isEnabled = true, playIntroChime = false)) }
        // Calls the engine's init listener with SUCCESS so that later speech calls are recorded in
        // the shadow.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }
    }

    /**
     * Opens each SIDEREAL view and checks one line that only that view shows.
     */
    @Test fun j21_siderealViews() {
        started()
        compose.waitForIdle()
        // linkedMapOf keeps insertion order, so the views are visited in exactly this sequence.
        val marks = linkedMapOf(
            SiderealSubmenu.TRIAGE to "Regional grid maintenance window",      // the hub's PRIORITY dispatch
            SiderealSubmenu.FULL to "GLOBAL SUPPLY CHAINS & STRATEGIC CHOKEPOINTS",
            SiderealSubmenu.WIRE to "OSINT WIRE · 2 UNREAD",
            SiderealSubmenu.WEATHER to "Today: Mostly sunny, with a high near 68. Northwest wind 5 to 10 mph.",
            SiderealSubmenu.MARKETS to "UPMA 2026-10-09: gold $91.80 · silver $69.10 · goldback $9.85 · spread 0.5",
            SiderealSubmenu.VEGA to "HISTORICAL LOG LEDGER // 61 RECORDS"
        )
        for ((view, mark) in marks) {
            sidereal(view)
            shown(mark)
        }
    }

    /**
     * Covers adding tickers, refreshing prices, flash-move warnings, the stored prices and UPMA
     * fix, and deleting a ticker.
     */
    @Test fun j22_marketPricesAndUpmaRates() {
        started()
        sidereal(SiderealSubmenu.MARKETS)
        // The add button stays disabled while the ticker field is empty.
        inList(hasText("ADD TICKER")).assertIsNotEnabled() // no ticker typed yet
        // " paxg " checks that input is trimmed and upper-cased: the wait looks for "PAXG".
        for ((ticker, name) in listOf(" paxg " to "Paxos Gold", "eth" to "Ether")) {
            inList(hasText("TICKER")).performTextInput(ticker)
            inList(hasText("NAME")).performTextInput(name)
            tap("ADD TICKER")
            waitFor { state().siderealSnapshot!!.trackedAssets.any { it.symbol == ticker.trim().uppercase() } }
        }
        tap("REFRESH PRICES")
        // Refreshing is done once every tracked asset has a non-blank price.
        waitFor { state().siderealSnapshot!!.trackedAssets.all { it.currentPrice.isNotBlank() } }
        // The stand-in's last closes move XRP down 11.4% and WRAP up 12.5%: flash moves.
        shown("⚠ Ripple XRP (XRP): FLASH CRASH -11.4% intraday move detected.")
        shown("⚠ WRAP Technologies (WRAP): SURGE +12.5% intraday move detected.")
        shown("$1.2671 -11.40%")
        // Stored assets keyed by symbol; getValue fails the test if a symbol is missing.
        val stored = db.getAllFinancialAssets().associateBy { it.symbol }
        assertEquals("$3,190.55" to 0.49, stored.getValue("ETH").let { it.currentPrice to it.change24hPercent }) // Yahoo's last close
        assertEquals("$4,519.80", stored.getValue("PAXG").currentPrice)   // Yahoo knows no PAXG: Coinbase's spot
        assertEquals(-11.4, stored.getValue("XRP").change24hPercent, 0.0)
        // Exact match (delta 0.0) with the fix the markets view shows below.
        assertEquals(9.85, db.getLatestUpmaRate()!!.goldbackRate, 0.0)   // the UPMA fix, saved
        shown("UPMA 2026-10-09: gold $91.80 · silver $69.10 · goldback $9.85 · spread 0.5")

        // The delete icon is found through its content description, which names the ticker.
        compose.settling { inList(hasContentDescription("Delete PAXG")).performClick() }
        assertTrue(db.getAllFinancialAssets().none { it.symbol == "PAXG" }) // still gone after the sync round it starts
    }

    /**
     * Covers refreshing the wire, marking a dispatch read, starring it and reading it aloud.
     */
    @Test fun j23_tacticalWire() {
        started()
        // Voice goes on before the wire opens, so READ ALOUD has an engine ready.
        val tts = voiceOn()
        sidereal(SiderealSubmenu.WIRE)
        tap("REFRESH WIRE")
        // Waits until the refresh has merged all 14 dispatches into the state.
        waitFor { state().tacticalWire.size == 14 }
        shown("OSINT WIRE · 14 UNREAD") // the hub's two and twelve from the feeds
        val stored = db.getAllOsintDispatches()
        assertEquals(setOf(OsintSource.S2_WIRE, OsintSource.SPACE_WEATHER, OsintSource.GEOHAZARD, OsintSource.NWS_REGIONAL_WX,
            OsintSource.CIVIL_EMERGENCY), stored.map { it.source }.toSet())
        assertTrue(stored.any { it.dispatchId == "hub-swpc-0002" })
        shown("NWS Alert: Severe Thunderstorm Warning (Anne Arundel / 21122)")

        // The double space is part of the title and must match exactly.
        val flash = "FLASH  The Wire - 10 October 2026"
        onCard(flash, "MARK READ").performClick()
        // Marking one read drops the unread count from 14 to 13.
        waitFor { state().tacticalWire.count { !it.isRead } == 13 }
        shown("OSINT WIRE · 13 UNREAD")
        onCard(flash, "STAR").performClick()
        onCard(flash, "READ ALOUD").performClick()
        waitFor { state().tacticalWire.single { it.title == flash }.isStarred }
        // After being marked read, the card's toggle reads MARK UNREAD.
        onCard(flash, "MARK UNREAD").assertIsDisplayed()
        val storedFlash = db.getAllOsintDispatches().single { it.title == flash }
        // Both flags are stored on the row, not only held in the UI state.
        assertTrue(storedFlash.isRead && storedFlash.isStarred)
        // The spoken text contains the flash dispatch's body.
        waitFor { tts.lastSpokenText?.contains("MISSILE STRIKE REPORTED ON OIL TERMINAL NEAR YANBU") == true }
    }

    /**
     * Installs PlaceGeocoder for this test only, in a short window.
     */
    @Test @Config(qualifiers = "w320dp-h470dp", shadows = [PlaceGeocoder::class]) // in taller windows the dialog's text fields never let Robolectric settle
    fun j24_weatherPlaces() {
        started()
        sidereal(SiderealSubmenu.WEATHER)
        // Deleting a place removes it from the store and, once refreshed, from the weather
        // reports.
        compose.settling { inList(hasContentDescription("Delete New Hampshire (Southern/Central)")).performClick() }
        assertTrue(db.getAllWeatherLocations().none { it.identifier == "NH" })
        waitFor { state().siderealSnapshot!!.weatherReports.none { it.identifier == "NH" } }

        tap("ADD PLACE")
        compose.onNodeWithText("SAVE").performScrollTo().performClick()
        // Saving with no name shows this error.
        compose.onNodeWithText("Location name cannot be empty").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Calling Sign / Location Name *").performTextInput("Manchester, NH")
        compose.onNodeWithText("AUTO-FIND COORDS").performClick()
        // Waits until the geocoded latitude appears in the form.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("42.9912").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("SAVE").performScrollTo().performClick()
        // A name the geocoder doesn't know is kept without coordinates.
        tap("ADD PLACE")
        compose.onNodeWithText("Calling Sign / Location Name *").performTextInput("Pasadena, MD")
        compose.onNodeWithText("AUTO-FIND COORDS").performClick()
        val notFound = "Could not auto-find coords. You can leave them blank and LYRA will monitor via name."
        compose.waitUntil(10_000) { compose.onAllNodesWithText(notFound).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("SAVE").performScrollTo().performClick()

        waitFor { state().siderealSnapshot!!.weatherReports.map { it.identifier }.containsAll(listOf("MANCHESTER", "PASADENA")) }
        // The place the geocoder doesn't know is stored with 0.0, 0.0 as its coordinates.
        assertEquals(listOf("MANCHESTER" to (42.9912 to -71.4634), "PASADENA" to (0.0 to 0.0)),
            db.getAllWeatherLocations().filter { it.identifier in setOf("MANCHESTER", "PASADENA") }.map { it.identifier to (it.latitude to it.longitude) })
        // Finds a report's text beside the card heading that contains the place.
        fun report(place: String, text: String) = inList(hasText(text) and hasAnySibling(hasText(place, substring = true))).assertIsDisplayed()
        report("MANCHESTER, NH (MANCHESTER)", "Today: Sunny, with a high near 57. Northwest wind around 10 mph.") // NWS, at the geocoded point
        report("PASADENA, MD (PASADENA)", "CURRENT: Partly cloudy (Feels like 60°F). High 68°F, Low 52°F. Wind 6mph, Humidity 72%.") // wttr.in, by name
    }

    /**
     * Covers saving the sentinel intervals, the scheduled alarm, one background check and its
     * notifications, and foreground polling with alerts spoken once.
     */
    @Test fun j25_sentinel() {
        started()
        val tts = voiceOn()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Only alarms whose PendingIntent carries the sentinel check action, ignoring any other
        // alarms.
        fun sentinelAlarms() = alarms.scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.action == SiderealSentinelScheduler.ACTION_SIDEREAL_SENTINEL_CHECK
        }
        sidereal(SiderealSubmenu.FULL)
        // The button label shows the current intervals, foreground then background.
        tap("SENTINEL 60s / 60m")
        compose.onNodeWithText("2 MIN").performScrollTo().performClick()
        compose.onNodeWithText("15 MIN").performScrollTo().performClick()
        compose.onNodeWithText("SAVE CONFIG").performScrollTo().performClick()
        shown("SENTINEL 2m / 15m")
        // 2 MIN and 15 MIN are stored as 120 seconds and 15 minutes.
        assertEquals(SiderealSentinelSettings(foregroundIntervalSeconds = 120, backgroundIntervalMinutes = 15), SiderealPreferences(app).loadSettings())
        val check = sentinelAlarms().single()
        // The background interval is 15 minutes; the range allows up to a minute to pass since
        // scheduling.
        assertTrue(check.triggerAtTime - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)

        // The UPMA service is down, so the check reads the last stored fix: one with a wide spread.
        StandIns.failHost("api.upma.org")
        // Worked spread: gold spot 4500 over silver spot 60 gives the GSR 75.00, and 75.00 minus
        // the expected 66.43 gives +8.57.
        db.insertOrUpdateUpmaRate(UpmaRateRecord(rateDate = "2026-10-10", dayOfRate = "Saturday", goldSpot = 4500.0, silverSpot = 60.0,
            goldDollarRate = 91.8, silverDollarRate = 69.1, goldbackRate = 9.85, goldbackOfficialPrice = 10.4))
        // Fires the alarm's PendingIntent as if its time had come.
        alarms.fireAlarm(check)
        shadowOf(Looper.getMainLooper()).idle() // the broadcast reaches the receiver
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each posted notification as a (title, text) pair.
        fun posted() = notifications.allNotifications.map {
            it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        }
        // The check is done once the single sentinel alarm has been set again with a later trigger
        // time.
        waitFor { sentinelAlarms().singleOrNull()?.let { it.triggerAtTime > check.triggerAtTime } == true } // rescheduled when done
        assertTrue(posted().containsAll(listOf(
            "⚡ FLASH WIRE // S2_WIRE" to "MISSILE STRIKE REPORTED ON OIL TERMINAL NEAR YANBU; RED SEA TANKER TRAFFIC HALTED.",
            "📉 MARKET ANOMALY ALERT" to "Ripple XRP (XRP): FLASH CRASH -11.4% intraday move detected.",
            "⚖️ SOUND MONEY SPREAD ALERT" to "Specie Arbitrage Spread: +8.57 (GSR 75.00 vs GeSeR 66.43)"
        )))
        // The check also stores the dispatches it fetched.
        assertTrue(db.getAllOsintDispatches().any { it.dispatchId == "USGS_us7000q1a2" })
        // The weather stand-in's active warning for the home place's NWS zone; the other places' zones have none.
        assertEquals(listOf("🚨 SEVERE WEATHER // 21122 (PASADENA, MD)" to "Severe Thunderstorm Warning issued October 10 at 2:52PM EDT until October 10 at 4:52PM EDT by NWS Baltimore MD/Washington DC"),
            posted().filter { it.first!!.startsWith("🚨 SEVERE WEATHER") })

        // While the app is open the foreground poll refreshes the snapshot (its interval shortened so ticks come at once);
        // a new alert is spoken once, however many ticks see it. The poll hands its result to the main thread, which
        // waitUntil alone doesn't run here: the wait idles the main looper.
        compose.runOnUiThread { vm().updateSentinelSettings(state().sentinelSettings.copy(foregroundIntervalSeconds = 1)) }
        // Adding a watchlist topic while the app is open should make the next foreground poll
        // speak it.
        for (topic in listOf("Gulf hurricane warning", "Severe storms Silsbee")) {
            db.insertSpecialAttention(SpecialAttentionItem(name = topic, notes = "Landfall expected"))
            // Idling the main looper inside the wait lets the poll's result reach the main thread.
            waitFor { shadowOf(Looper.getMainLooper()).idle(); tts.spokenTextList.any { it.contains(topic, ignoreCase = true) } }
        }
        shown("GULF HURRICANE WARNING")
        // Spoken exactly once, even though several ticks saw the topic.
        assertEquals(1, tts.spokenTextList.count { it.contains("Gulf hurricane warning", ignoreCase = true) })
    }

    /**
     * Covers the VEGA ratio plot: the point readout, the 7-day window, zooming and panning, then
     * the metals' returns and the ledger.
     */
    @Test fun j26_vegaSoundMoneyAnalytics() {
        started()
        compose.onNodeWithText("ADD SOUND MONEY").performScrollTo().performClick() // on DASH
        // The history: the app's seed file (60 fixes, 2026-06-01 to 2026-08-21), then the fix saved from the UPMA stand-in.
        val history = db.getUpmaHistory()
        // Indices 0 and 59 are the ends of the seed history, and 60 is the saved fix: 61 in all.
        assertEquals(listOf("2026-06-01", "2026-08-21", "2026-10-09"), listOf(history[0], history[59], history[60]).map { it.rateDate })
        // Locale.US fixes the decimal point, so the text matches the plot's readout.
        fun readout(i: Int) = "Au $%.1f | Ag $%.2f".format(Locale.US, history[i].goldSpot, history[i].silverSpot)
        compose.onNodeWithText("61 PTS").assertIsDisplayed()
        // With nothing touched, the readout shows the newest fix, index 60.
        compose.onNodeWithText(readout(60)).assertIsDisplayed()

        compose.onNodeWithText("7D").performClick()
        // The 7-day window holds the last 7 of 61 fixes, indices 54 to 60.
        compose.onNodeWithText("7 PTS").assertIsDisplayed()
        // A touch at 0.01 of the width lands on the window's first fix, index 54.
        ratioPlot(0.01f) { click(it) }                        // the window's first fix
        compose.onNodeWithText(readout(54)).assertIsDisplayed()
        compose.onAllNodesWithText("+")[0].performClick()
        compose.onNodeWithText("1.5x RESET").assertIsDisplayed()
        // Zoomed, 0.6 of the width lands on fix 2 of 7 counted from zero, so index 54 + 2 = 56.
        ratioPlot(0.6f) { click(it) }                         // 0.6 of the zoomed window: fix 2 of 7
        compose.onNodeWithText(readout(56)).assertIsDisplayed()
        ratioPlot(0.9f) { swipe(it, it.copy(x = it.x - width / 2f), 300) } // pan to the window's end
        // After panning, the same touch lands on fix 4, index 58.
        ratioPlot(0.6f) { click(it) }                         // now fix 4 of 7
        compose.onNodeWithText(readout(58)).assertIsDisplayed()

        // The metals' 30-day returns from the stand-in's price history, the analytics cards and the ledger.
        waitFor { state().commodityHistoryMap.values.count { it.isNotEmpty() } == 5 }
        // Worked: 4512.3 / 4524.0 − 1 ≈ −0.26%, shown rounded as -0.3%.
        shown("-0.3%")   // XAU: 4524.0 on 2026-09-10, 4512.3 on 2026-10-09
        shown("+4.4%")   // JJN
        shown("CURRENT 66.93 (30D μ: 92.91)")
        shown("HISTORICAL LOG LEDGER // 61 RECORDS")
    }

    /** Touches the specie ratio plot at [fraction] of its width; the plot spans the card, its zoom buttons at its top right. */
    private fun ratioPlot(fraction: Float, gesture: TouchInjectionScope.(Offset) -> Unit) {
        // The first "+" node is the zoom button, and its bounds anchor the plot's geometry.
        val plus = compose.onAllNodesWithText("+")[0].fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            // The plot's right edge is taken as 8dp past the zoom button.
            val right = plus.right + 8.dp.toPx()
            // The left edge mirrors the right edge's margin from the screen side.
            val left = width - right
            // Worked: with left 40 px and right 1000 px, a fraction of 0.6 gives x = 616; y is
            // 120dp below the zoom button's top.
            gesture(Offset(left + (right - left) * fraction, plus.top + 120.dp.toPx()))
        }
    }
}

/**
 * The device's geocoder for the weather-place job: Robolectric's ShadowGeocoder answers only the listener form of
 * getFromLocationName, the app asks the blocking one. Knows one place.
 */
@Implements(Geocoder::class)
class PlaceGeocoder {
    /**
     * Answers the blocking form: only "Manchester, NH" gets an address; any other name gets an
     * empty list.
     */
    @Implementation
    fun getFromLocationName(name: String, maxResults: Int): List<Address> =
        if (name == "Manchester, NH") listOf(Address(Locale.US).apply { latitude = 42.9912; longitude = -71.4634 }) else emptyList()

    companion object {
        // Reports the geocoder as present, so the app goes on to ask it.
        @JvmStatic @Implementation
        fun isPresent() = true
    }
}
