package com.example.lyra.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation
import com.example.lyra.sidereal.MarketService
import com.example.lyra.sidereal.UpmaRateService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LyraViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = LyraDatabaseHelper(application)
    private val _uiState = MutableStateFlow(LyraUiState())

    fun saveWeatherLocation(location: TrackedWeatherLocation) {
        viewModelScope.launch { saveWeatherLocationInBackground(location) }
    }

    fun deleteWeatherLocation(locationId: Long) {
        viewModelScope.launch {
            dbHelper.deleteWeatherLocation(locationId)
            refreshSiderealAndBriefing("Location removed")
            // Removal runs refresh and sync in order, after the delete has finished in this
            // coroutine.
            syncWithSbx(true)
        }
    }

    fun toggleSpecialAttentionActive(itemId: Long) {
        viewModelScope.launch {
            // An unknown id ends the coroutine quietly, with no update, refresh or sync.
            val item = dbHelper.getAllSpecialAttention().find { it.id == itemId } ?: return@launch
            dbHelper.updateSpecialAttention(item.copy(isActive = !item.isActive))
            val updatedItems = dbHelper.getAllSpecialAttention()
            // The list is read back from the database after the write so the state shows what was
            // stored, not the in-memory copy.
            _uiState.value = _uiState.value.copy(specialAttentionItems = updatedItems)
            refreshSiderealAndBriefing("Updated watchlist: ${item.name}")
            syncWithSbx(true)
        }
    }

    fun saveSpecialAttention(item: SpecialAttentionItem) {
        viewModelScope.launch { saveSpecialAttentionInBackground(item) }
    }

    fun deleteSpecialAttention(itemId: Long) {
        viewModelScope.launch {
            dbHelper.deleteSpecialAttention(itemId)
            val updatedItems = dbHelper.getAllSpecialAttention()
            _uiState.value = _uiState.value.copy(specialAttentionItems = updatedItems)
            refreshSiderealAndBriefing("Watchlist topic removed")
            syncWithSbx(true)
        }
    }


    fun refreshMarketPrices() {
        viewModelScope.launch {
            // The flag is set before any database or network work so the screen shows loading for
            // the whole sync.
            _uiState.value = _uiState.value.copy(isLoadingMarket = true)
            try {
                val currentAssets = dbHelper.getAllFinancialAssets()
                // Fetch and store the latest UPMA rates, then sync live quotes with them
                val upma = UpmaRateService.fetchAndSaveRates(dbHelper)
                val summary = MarketService.syncLiveMarketQuotes(currentAssets, upma)
                // Automatically update tracked financial assets in database with live prices and %!
                // Quotes without a usable price are skipped
                summary.assets.forEach { quote ->
                    val existing = currentAssets.find { it.symbol.equals(quote.symbol, ignoreCase = true) }
                    // A quote updates a row only if its symbol matches a tracked asset
                    // (case-insensitive) and its price is neither blank nor "$0.00", so a failed
                    // fetch never overwrites a stored price with an empty or zero value.
                    if (existing != null && quote.currentPrice.isNotBlank() && quote.currentPrice != "$0.00") {
                        dbHelper.updateFinancialAsset(
                            existing.copy(
                                currentPrice = quote.currentPrice,
                                change24hPercent = quote.change24hPercent
                            )
                        )
                    } else if (existing == null && quote.currentPrice.isNotBlank() && quote.currentPrice != "$0.00") {
                        // A priced quote with no matching tracked symbol is inserted as a new
                        // asset, so the sync can grow the tracked list as well as update it.
                        dbHelper.insertFinancialAsset(
                            TrackedFinancialAsset(
                                symbol = quote.symbol,
                                name = quote.name,
                                currentPrice = quote.currentPrice,
                                change24hPercent = quote.change24hPercent,
                                notes = quote.notes
                            )
                        )
                    }
                }
                // Reload historic UPMA records for analytics charts
                val upmaHist = dbHelper.getUpmaRateHistoryAsc(0)
                val upmaAnalytics = dbHelper.getUpmaAnalyticsSummary()
                _uiState.value = _uiState.value.copy(
                    upmaRates = upmaHist,
                    upmaAnalytics = upmaAnalytics
                )
                // Starts its own coroutine, so commodity histories finish independently and may
                // complete after this refresh returns.
                loadCommodityHistories() // Refresh commodity histories
                refreshSiderealAndBriefing("Live market quotes synced")
            } catch (e: Exception) {
                // The error is kept in state without clearing the data loaded before, so earlier
                // prices and charts stay visible.
                _uiState.value = _uiState.value.copy(
                    marketError = "Price sync error: ${e.message}"
                )
            } finally {
                // Runs on success and on any exception, so the loading flag is always cleared even
                // when the UPMA fetch or quote sync throws.
                _uiState.value = _uiState.value.copy(isLoadingMarket = false)
            }
        }
    }

    fun loadCommodityHistories(range: String = "1mo") {
        viewModelScope.launch { loadCommodityHistoriesInBackground(range) }
    }

    fun saveFinancialAsset(asset: TrackedFinancialAsset) {
        viewModelScope.launch { saveFinancialAssetInBackground(asset) }
    }


}
