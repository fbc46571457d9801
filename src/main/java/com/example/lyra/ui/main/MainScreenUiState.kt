/*
 * Three screen states: loading, failure holding its Throwable, or a string list.
 */
package com.example.lyra.ui.main

sealed interface MainScreenUiState {
    object Loading : MainScreenUiState
    data class Error(val throwable: Throwable) : MainScreenUiState
    data class Success(val data: List<String>) : MainScreenUiState
}
