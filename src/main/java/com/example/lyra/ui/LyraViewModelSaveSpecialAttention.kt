/*
 * Saves a watchlist topic, reloads the full watchlist into UI state, then refreshes sidereal data
 * and briefing and syncs silently.
 */
package com.example.lyra.ui

import com.example.lyra.data.models.SpecialAttentionItem

fun LyraViewModel.saveSpecialAttention(item: SpecialAttentionItem) {
    if (item.id == 0L) dbHelper.insertSpecialAttention(item)
    else dbHelper.updateSpecialAttention(item)
    
    // Refresh watchlist
    val updatedSpecialAttention = dbHelper.getAllSpecialAttention()
    // The whole stored list replaces the old one rather than merging the item in.
    _uiState.value = _uiState.value.copy(specialAttention = updatedSpecialAttention)
    
    refreshSiderealAndBriefing("Saved watchlist topic: ${item.name}")
    syncWithSbx(silent = true)
}
