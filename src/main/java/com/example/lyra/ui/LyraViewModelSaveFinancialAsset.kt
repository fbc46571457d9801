/*
 * Inserts or updates a tracked ticker, refreshes sidereal data and briefing with a message naming
 * it, then calls syncWithSbx(true).
 */
package com.example.lyra.ui

import com.example.lyra.data.models.TrackedFinancialAsset

fun LyraViewModel.saveFinancialAsset(asset: TrackedFinancialAsset) {
    // Id 0 selects insert; any other id updates.
    if (asset.id == 0L) dbHelper.insertFinancialAsset(asset)
    else dbHelper.updateFinancialAsset(asset)
    refreshSiderealAndBriefing("Saved ticker: ${asset.symbol}")
    syncWithSbx(true)
}
