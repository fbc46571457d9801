/*
 * Bundles a single view of weather reports, market summary and homeland data, plus optional
 * attention items, tracked locations, assets and wire dispatches. The optional lists default to
 * empty so callers may omit them.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation

data class SiderealSnapshot(
    val weatherReports: List<LocationWeatherReport>,
    val marketSummary: MarketSummary,
    val homelandSnapshot: HomelandSnapshot,
    val specialAttention: List<SpecialAttentionItem> = emptyList(),
    val weatherLocations: List<TrackedWeatherLocation> = emptyList(),
    val trackedAssets: List<TrackedFinancialAsset> = emptyList(),
    val tacticalWire: List<OsintDispatch> = emptyList()
) {
    /**
     * Returns the same list as trackedAssets, under a second name.
     */
    val financialAssets: List<TrackedFinancialAsset> get() = trackedAssets
}
