/*
 * The settings are copied into local MutableState holders on first composition, and the controls
 * edit those copies. SAVE builds one AiSettings from them, then calls onUpdateSettings and then
 * onDismiss. TEST CONNECTION launches runConnectionTest, which receives the holders themselves and
 * writes isTesting and testStatus back when the probe finishes. A blank model field becomes null
 * both when saving and when testing.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.ai.AiBriefingSynthesizer
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import kotlinx.coroutines.launch

/**
 * Edits the AI analyst settings: on/off, provider, API key and an optional model name. The edits
 * stay in the dialog until SAVE hands them to onUpdateSettings; TEST CONNECTION probes the
 * provider with the unsaved inputs.
 */
@Composable
fun AiSettingsDialog(
    settings: AiSettings,
    onUpdateSettings: (AiSettings) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so if the settings argument changes while the dialog is open, the
    // fields keep their first values.
    val isEnabled = remember { mutableStateOf(settings.isEnabled) }
    val selectedProvider = remember { mutableStateOf(settings.provider) }
    val apiKey = remember { mutableStateOf(settings.apiKey) }
    // A null customModel shows as an empty field.
    val customModel = remember { mutableStateOf(settings.customModel ?: "") }
    val isTesting = remember { mutableStateOf(false) }
    // Empty means no status line is shown; runConnectionTest fills it with a ✓ or ⚠ message.
    val testStatus = remember { mutableStateOf("") }
    // Bound to the dialog's composition, so closing the dialog cancels a test still in progress
    // along with the scope.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = lyraSurface,
        title = {
            Text("AI ANALYST CONFIGURATION", style = MaterialTheme.typography.labelMedium, color = lyraPrimaryGold, fontWeight = FontWeight.ExtraBold)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Enable AI synthesis", color = lyraTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Switch(checked = isEnabled.value, onCheckedChange = { isEnabled.value = it })
                }
                Text("PROVIDER", color = lyraTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per AiProvider value, in declaration order. The chip matching
                    // selectedProvider shows as selected, and tapping another replaces it.
                    AiProvider.values().forEach { provider ->
                        FilterChip(
                            selected = selectedProvider.value == provider,
                            onClick = { selectedProvider.value = provider },
                            label = { Text(provider.displayName, fontSize = 11.sp) }
                        )
                    }
                }
                // PasswordVisualTransformation only masks the display; apiKey holds and saves the
                // plain text.
                OutlinedTextField(
                    value = apiKey.value,
                    onValueChange = { apiKey.value = it },
                    label = { Text("API Key") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                // Blank means the provider's default model (AiSettings.effectiveModel).
                OutlinedTextField(
                    value = customModel.value,
                    onValueChange = { customModel.value = it },
                    label = { Text("Model (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // isTesting is set and the old status wiped on the click itself, before the
                // coroutine starts, so the button disables at once; runConnectionTest clears
                // isTesting again.
                OutlinedButton(
                    onClick = {
                        isTesting.value = true
                        testStatus.value = ""
                        scope.launch { runConnectionTest(selectedProvider, apiKey, customModel, isTesting, testStatus) }
                    },
                    enabled = !isTesting.value
                ) {
                    Text(if (isTesting.value) "TESTING..." else "TEST CONNECTION", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                if (testStatus.value.isNotEmpty()) {
                    Text(testStatus.value, color = lyraTextSecondary, fontSize = 11.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onUpdateSettings(
                        AiSettings(
                            isEnabled = isEnabled.value,
                            provider = selectedProvider.value,
                            apiKey = apiKey.value,
                            customModel = if (customModel.value.isBlank()) null else customModel.value
                        )
                    )
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold, contentColor = Color.Black)
            ) { Text("SAVE", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("CANCEL", color = lyraTextSecondary) }
        }
    )
}

/**
 * Reads the holders' current values when it runs, so the probe uses whatever is typed, even if it
 * was never saved.
 */
private suspend fun runConnectionTest(
    selectedProvider: MutableState<AiProvider>,
    apiKey: MutableState<String>,
    customModel: MutableState<String>,
    isTesting: MutableState<Boolean>,
    testStatus: MutableState<String>
) {
    val modelParam = if (customModel.value.isBlank()) null else customModel.value
    // isEnabled is forced to true so a test runs even with the switch off; this object is never
    // saved.
    val tempSettings = AiSettings(
        isEnabled = true,
        provider = selectedProvider.value,
        apiKey = apiKey.value,
        customModel = modelParam
    )
    val result = AiBriefingSynthesizer.testConnection(tempSettings)
    isTesting.value = false
    // A successful Result shows its value after a check mark. A failure shows the exception
    // message cut to 60 characters, so a 200-character error shows only its first 60.
    testStatus.value = if (result.isSuccess) {
        "✓ ${result.getOrNull()}"
    } else {
        "⚠ ${result.exceptionOrNull()?.message?.take(60)}"
    }
}
