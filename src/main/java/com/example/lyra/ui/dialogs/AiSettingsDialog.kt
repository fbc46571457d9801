package com.example.lyra.ui.dialogs

import androidx.compose.runtime.MutableState

import com.example.lyra.ai.AiBriefingSynthesizer
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings

private suspend fun runConnectionTest(
    selectedProvider: MutableState<AiProvider>,
    apiKey: MutableState<String>,
    customModel: MutableState<String>,
    isTesting: MutableState<Boolean>,
    testStatus: MutableState<String>
) {
    // A blank model field is passed as null, not as an empty string.
    val modelParam = if (customModel.value.isBlank()) null else customModel.value
    // Built from unsaved dialog inputs with isEnabled forced true, for this test only.
    val tempSettings = AiSettings(
        isEnabled = true,
        provider = selectedProvider.value,
        apiKey = apiKey.value,
        customModel = modelParam
    )
    val result = AiBriefingSynthesizer.testConnection(tempSettings)
    isTesting.value = false
    testStatus.value = if (result.isSuccess) {
        "✓ ${result.getOrNull()}"
    } else {
        "⚠ ${result.exceptionOrNull()?.message?.take(60)}"
    }
}
