/*
 * Maps each repository emission of strings to Success, turns an upstream exception into a final
 * Error, and starts as Loading.
 */
package com.example.lyra.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.lyra.data.DataRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainScreenViewModel(dataRepository: DataRepository) : ViewModel() {
    /**
     * Shared in viewModelScope; upstream collection stops five seconds after the last subscriber
     * leaves.
     */
    val uiState: StateFlow<MainScreenUiState> =
        dataRepository
            .data
            .map<List<String>, MainScreenUiState> { MainScreenUiState.Success(it) }
            .catch { emit(MainScreenUiState.Error(it)) }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = MainScreenUiState.Loading,
            )

}
