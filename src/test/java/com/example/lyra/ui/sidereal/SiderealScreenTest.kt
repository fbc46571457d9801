/*
 * Exercises the Sidereal screen with one fixed snapshot holding a weather report, a market summary
 * with a flash alert, homeland intel, one tracked item of each kind and one wire dispatch, plus
 * two rate records. The selected submenu and the wire-syncing flag live in test-owned state that
 * the screen's callbacks write, so picking a tab or refreshing the wire recomposes the screen the
 * way a host would. One test walks every submenu and checks that only that view's marker text
 * shows. The other drives the controls in each view and compares the ordered list of callback
 * values.
 */
package com.example.lyra.ui.sidereal

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.sidereal.HomelandSnapshot
import com.example.lyra.sidereal.IntelItem
import com.example.lyra.sidereal.LocationWeatherReport
import com.example.lyra.sidereal.MarketAsset
import com.example.lyra.sidereal.MarketSummary
import com.example.lyra.sidereal.SiderealSentinelSettings
import com.example.lyra.sidereal.SiderealSnapshot
import com.example.lyra.ui.ComposeHostActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SiderealScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * The only wire dispatch, unread and unstarred; its title and bluf make up the read-aloud
     * text.
     */
    private val dispatch = OsintDispatch(id = 5, dispatchId = "d5", title = "Port closure", publishedAt = "2026-01-02",
        precedence = OsintPriority.PRIORITY, bluf = "Harbor shut")
    private val snapshot = SiderealSnapshot(
        weatherReports = listOf(LocationWeatherReport("Dallas", "DAL", "24°C", "Sunny", alerts = listOf("Tornado Warning"))),
        marketSummary = MarketSummary(listOf(MarketAsset("BTC", "Bitcoin", "$60,000", 1.5)), 80.0, listOf("Silver flash crash"), "Hold specie"),
        homelandSnapshot = HomelandSnapshot(listOf(IntelItem("Texas", "Border quiet", "")), listOf(IntelItem("Baltic", "Cable cut", ""))),
        specialAttention = listOf(SpecialAttentionItem(id = 7, name = "Rail strike")),
        weatherLocations = listOf(TrackedWeatherLocation(id = 3, name = "Dallas", identifier = "DAL", latitude = 32.7, longitude = -96.8)),
        trackedAssets = listOf(TrackedFinancialAsset(id = 4, symbol = "XAG", name = "Silver")),
        tacticalWire = listOf(dispatch)
    )
    /**
     * Two records, so the VEGA ledger header is expected to read 2 RECORDS.
     */
    private val upma = (1..2).map {
        UpmaRateRecord(rateDate = "2026-01-0$it", dayOfRate = "Day $it", goldSpot = 2400.0, silverSpot = 30.0,
            goldDollarRate = 50.0, silverDollarRate = 32.0, goldbackRate = 4.5, goldbackOfficialPrice = 5.0)
    }
    private val calls = mutableListOf<Any>()
    /**
     * Held outside the screen, so tests can also switch views by setting it directly.
     */
    private val submenu = mutableStateOf(SiderealSubmenu.TRIAGE)
    /**
     * The wire refresh callback sets this to true, so the refresh button is then expected to read
     * SYNCING… and be disabled.
     */
    private val syncingWire = mutableStateOf(false)

    private fun show() = rule.setContent {
        SiderealScreen(
            snapshot = snapshot, tacticalWire = listOf(dispatch),
            sentinelSettings = SiderealSentinelSettings(foregroundIntervalSeconds = 120),
            upmaHistory = upma, upmaAnalyticsSummary = null, commodityHistoryMap = emptyMap(),
            selectedSiderealSubmenu = submenu.value,
            onSelectSiderealSubmenu = { submenu.value = it },
            onUpdateSentinelSettings = { calls += it },
            onAddWeatherLocation = { calls += it },
            onDeleteWeatherLocation = { calls += "delPlace:$it" },
            onAddItem = { calls += it },
            onDeleteItem = { calls += "delItem:$it" },
            onAddFinancialAsset = { calls += it },
            onDeleteFinancialAsset = { calls += "delAsset:$it" },
            onRefreshMarketPrices = { calls += "prices" }, isSyncingPrices = false,
            onRefreshTacticalIntel = { calls += "wire"; syncingWire.value = true }, isSyncingWire = syncingWire.value,
            onToggleOsintRead = { id, read -> calls += "read:$id:$read" },
            onToggleOsintStarred = { calls += "star:$it" },
            onReadAloud = { text, formal -> calls += "aloud:$text:$formal" }
        )
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // VEGA draws its charts
    @Config(qualifiers = "w400dp-h3000dp") // every item of each view in the viewport
    fun eachSubmenuShowsItsPart() {
        // Insertion order fixes the order of the tab walk. Each text must appear only in its own
        // view, so a marker that leaks into another view fails the loop.
        val marks = linkedMapOf(
            SiderealSubmenu.TRIAGE to "CRITICAL // FLASH · 990",          // the market flash alert tops the triage
            SiderealSubmenu.FULL to "Cable cut",
            SiderealSubmenu.WIRE to "OSINT WIRE · 1 UNREAD",
            SiderealSubmenu.WEATHER to "Dallas (DAL)",
            SiderealSubmenu.MARKETS to "XAG · Silver",
            SiderealSubmenu.VEGA to "HISTORICAL LOG LEDGER // 2 RECORDS"
        )
        show()
        marks.keys.forEach { shown ->
            rule.onNodeWithText(shown.title).performClick()
            assertEquals(shown, submenu.value)
            marks.forEach { (menu, text) ->
                if (menu == shown) rule.onNodeWithText(text).assertExists() else rule.onNodeWithText(text).assertDoesNotExist()
            }
        }
    }

    /** The screen's list scrolled to the node: this test keeps the default window, as in a tall one the dialogs' fields never settle after typing. */
    private fun inList(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolls the screen's scrollable node until the matcher is in view, so nodes that start
        // off-screen can be found and clicked.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return rule.onNode(matcher)
    }
    private fun tap(text: String) = inList(hasText(text)).performClick()
    /**
     * Matches the content description 'Delete <name>', which tells each item's delete icon apart
     * from the others.
     */
    private fun delete(name: String) = inList(hasContentDescription("Delete $name")).performClick()

    @Test fun controlsCallBackWithTheirValues() {
        show()
        // Opens the sentinel settings dialog. Saving it unchanged is expected to return settings
        // equal to those passed in.
        tap("SENTINEL 2m / 60m")
        rule.onNodeWithText("SAVE CONFIG").performScrollTo().performClick()

        // Views are switched by setting state rather than by tab clicks, so no tab click sits
        // between the control taps.
        submenu.value = SiderealSubmenu.WIRE
        tap("MARK READ")
        tap("STAR")
        tap("READ ALOUD")
        tap("REFRESH WIRE")
        // After the refresh callback flips syncingWire, the same button is expected to show
        // SYNCING… and be disabled.
        inList(hasText("SYNCING…")).assertIsNotEnabled()

        submenu.value = SiderealSubmenu.WEATHER
        delete("Dallas")
        tap("ADD PLACE")
        // Only the name is typed. The expected location has identifier AUSTIN, the name
        // upper-cased, and zero coordinates.
        rule.onNodeWithText("Calling Sign / Location Name *").performTextInput("Austin")
        rule.onNodeWithText("SAVE").performScrollTo().performClick()

        submenu.value = SiderealSubmenu.MARKETS
        tap("REFRESH PRICES")
        delete("XAG")
        // The leading and trailing spaces and the lower case are expected to come back trimmed and
        // upper-cased as ETH.
        inList(hasText("TICKER")).performTextInput(" eth ")
        inList(hasText("NAME")).performTextInput("Ether")
        tap("ADD TICKER")

        submenu.value = SiderealSubmenu.FULL
        delete("Rail strike")
        tap("ADD SUBJECT")
        rule.onNodeWithText("Tracking Topic / Watchlist Item *").performTextInput("Fuel")
        rule.onNodeWithText("SAVE TOPIC").performScrollTo().performClick()

        // Items added from dialogs are compared as whole objects, so their default ids and other
        // fields must equal what the dialogs produce.
        assertEquals(listOf(
            SiderealSentinelSettings(foregroundIntervalSeconds = 120),
            "read:5:true", "star:5", "aloud:Port closure. Harbor shut:false", "wire",
            "delPlace:3", TrackedWeatherLocation(name = "Austin", identifier = "AUSTIN", latitude = 0.0, longitude = 0.0),
            "prices", "delAsset:4", TrackedFinancialAsset(symbol = "ETH", name = "Ether"),
            "delItem:7", SpecialAttentionItem(name = "Fuel")
        ), calls)
    }
}
