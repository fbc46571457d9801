/*
 * Builds the analytics screen as one full-width column of four panels: a specie ratio chart, a
 * commodity trend chart, summary metric cards and a historical log ledger. The same upmaHistory
 * list feeds both the ratio chart and the ledger. The commodity map, keyed by string, goes only to
 * the trend chart, and the nullable summary goes only to the cards.
 */
package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.lyra.data.models.UpmaAnalyticsSummary
import com.example.lyra.data.models.UpmaRateRecord
import com.example.lyra.sidereal.HistoricalPricePoint

/**
 * Analytics dashboard composed of vertically stacked panels.
 */
@Composable
fun SoundMoneyAnalyticsDashboard(
    upmaHistory: List<UpmaRateRecord>,
    analyticsSummary: UpmaAnalyticsSummary?,
    commodityHistory: Map<String, List<HistoricalPricePoint>>,
    modifier: Modifier = Modifier
) {
    // Panels sit top to bottom in call order, start-aligned, with 14 dp between each.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 1. Specie ratio line chart panel
        SpecieRatioChart(upmaHistory)
        // 2. Commodity trend chart panel
        CommodityTrendChart(commodityHistory)
        // 3. Summary metric cards
        SoundMoneyAnalyticsCards(analyticsSummary)
        // 4. Historical records log textual ledger
        HistoricalLogLedger(upmaHistory)
    }
}
