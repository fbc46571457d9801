/*
 * Renders the sound-money chart composables directly, in a tall window with native graphics, so
 * their canvases draw and captureToImage runs the drawing code. The records are synthetic, with
 * dates counting up one day per record, so each record's date text identifies it in the readout.
 * The tests swap inputs through mutable state to reach the empty-data placeholders. They also tap
 * a fixed point near the plot's left edge to move the readout to the earliest visible point.
 */
package com.example.lyra.ui.sidereal.charts

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.sidereal.HistoricalPricePoint
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class SiderealChartsTest {
    // The manifest names no plain ComponentActivity, which createComposeRule starts: register one.
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            // Registers ComponentActivity with the shadow package manager only if it is not there
            // yet, before the compose rule launches it.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Returns the date i days after a fixed start, used both to build records and to find them by
     * their text.
     */
    private fun day(i: Int) = LocalDate.of(2024, 1, 1).plusDays(i.toLong()).toString()

    /**
     * Gold spot and gold dollar rate rise with i while silver spot falls, so the plotted series
     * are not flat.
     */
    private fun records(n: Int) = (0 until n).map { i ->
        UpmaRateRecord(
            rateDate = day(i), dayOfRate = "Day $i", goldSpot = 2400.0 + i, silverSpot = 30.0 - i * 0.1,
            goldDollarRate = 50.0 + i * 0.2, silverDollarRate = 32.0, goldbackRate = 4.5, goldbackOfficialPrice = 5.0
        )
    }

    /** Taps 2dp into the plot, which starts 12-14dp from the card's left, below the zoom buttons. */
    private fun tapPlotLeftEdge(cardPadding: Int) {
        // The zoom label's bounds locate the button row. The tap lands 60dp below the row's
        // bottom, inside the plot.
        val buttons = rule.onNodeWithText("1.0x").fetchSemanticsNode().boundsInRoot
        // x is the card padding plus 2dp, for example 14dp for a padding of 12, which lands just
        // inside the plot's left edge.
        rule.onRoot().performTouchInput { click(Offset((cardPadding + 2).dp.toPx(), buttons.bottom + 60.dp.toPx())) }
    }

    @Test fun triRatioChartDrawsRecordsOrPlaceholderAndFollowsChipsTapAndZoom() {
        // Held in state so the same composition can later receive an empty list.
        val shown = mutableStateOf(records(40))
        rule.setContent { TriRatioChart(records = shown.value) }
        rule.onNodeWithText("40 PTS").assertExists()
        rule.onNodeWithText(day(39)).assertExists()          // readout starts on the latest record
        rule.onRoot().captureToImage()

        // 7D keeps the last seven of the 40 records, days 33 to 39, so the count reads 7 PTS and a
        // left-edge tap selects day 33.
        rule.onNodeWithText("7D").performClick()
        rule.onNodeWithText("7 PTS").assertExists()
        tapPlotLeftEdge(12)
        rule.onNodeWithText(day(33)).assertExists()          // first record of the 7-day window
        // One zoom step takes the scale from 1.0x to 1.5x, and the label then offers a reset.
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("1.5x RESET").assertExists()
        rule.onRoot().captureToImage()

        // With no records, the chart is expected to show its placeholder text and 0 PTS.
        shown.value = emptyList()
        rule.onNodeWithText("Awaiting historical data synchronization...").assertExists()
        rule.onNodeWithText("0 PTS").assertExists()
    }

    @Test fun commodityTrendChartDrawsReturnsOrPlaceholderAndScrubsOnTap() {
        // One point per day, with timestamps 86400 seconds apart.
        fun series(vararg closes: Double) = closes.mapIndexed { i, c -> HistoricalPricePoint(i * 86400L, day(i), c) }
        val data = mutableStateOf(mapOf("XAU" to series(100.0, 110.0, 121.0), "XAG" to series(20.0, 19.0, 18.0)))
        rule.setContent { CommodityTrendChart(data.value) }
        rule.onNodeWithText(day(2)).assertExists()
        // Returns are measured from the first close: XAU going from 100 to 121 gives +21.0% and
        // XAG going from 20 to 18 gives -10.0%. The readout starts at the last point, day 2.
        rule.onNodeWithText("+21.0%").assertExists()
        rule.onNodeWithText("-10.0%").assertExists()
        rule.onRoot().captureToImage()

        // Tapping the left edge moves the readout to day 0, where the test expects the -10.0%
        // figure to be gone.
        tapPlotLeftEdge(14)
        rule.onNodeWithText(day(0)).assertExists()
        rule.onNodeWithText("-10.0%").assertDoesNotExist()

        data.value = emptyMap()
        rule.onNodeWithText("Synchronizing live multi-commodity quote history...").assertExists()
    }

    @Test fun dashboardLedgerListsAndFiltersRecords() {
        // With a null summary and an empty commodity map, only the rate records feed the
        // dashboard.
        rule.setContent { SoundMoneyAnalyticsDashboard(records(5), null, emptyMap()) }
        rule.onNodeWithText("HISTORICAL LOG LEDGER // 5 RECORDS").assertExists()
        rule.onNodeWithText(day(2)).assertExists()
        // The filter matches the day label, so 'Day 3' keeps only record 3 of records 0 to 4.
        rule.onNodeWithText("Filter by date or day").performTextInput("Day 3")
        rule.onNodeWithText("HISTORICAL LOG LEDGER // 1 RECORDS").assertExists()
        rule.onNodeWithText(day(3)).assertExists()
        rule.onNodeWithText(day(2)).assertDoesNotExist()        // day(4) stays in the ratio chart's readout
    }
}
