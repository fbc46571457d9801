/*
 * Starts saves of weather locations, special-attention items and financial assets as coroutines in
 * viewModelScope, so each public method returns before its save runs and pending work is cancelled
 * once the ViewModel is cleared.
 */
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
    /**
     * Built from the Application context, so it can outlive any single screen.
     */
    private val dbHelper = LyraDatabaseHelper(application)
    private val _uiState = MutableStateFlow(LyraUiState())

    /**
     * Returns at once; callers cannot wait for the save to finish.
     */
    fun saveWeatherLocation(location: TrackedWeatherLocation) {
        viewModelScope.launch { saveWeatherLocationInBackground(location) }
    }

    fun saveSpecialAttention(item: SpecialAttentionItem) {
        viewModelScope.launch { saveSpecialAttentionInBackground(item) }
    }

    fun saveFinancialAsset(asset: TrackedFinancialAsset) {
        viewModelScope.launch { saveFinancialAssetInBackground(asset) }
    }
}
