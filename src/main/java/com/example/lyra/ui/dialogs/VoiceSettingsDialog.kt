/*
 * Each voice setting is mirrored into its own remembered state value, and every control reads and
 * writes only that value. SAVE merges all nine values into the incoming settings with copy, so any
 * field not named there keeps its incoming value. It then calls onUpdateSettings before onDismiss.
 * CANCEL, a tap outside the dialog and the back gesture all reach onDismiss alone, so the edits
 * are dropped. VoiceSwitchRow is the shared label-and-switch row for every on/off setting.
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
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import com.example.lyra.voice.VoicePersona
import com.example.lyra.voice.VoiceSettings

/**
 * Edits the voice narrator settings. The edits stay in the dialog until SAVE hands a copy of
 * settings to onUpdateSettings; TEST VOICE speaks with the settings already saved.
 */
@Composable
fun VoiceSettingsDialog(
    settings: VoiceSettings,
    onUpdateSettings: (VoiceSettings) -> Unit,
    onTestVoice: () -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so these values are read from settings once, when the dialog enters
    // composition; a new settings object passed while the dialog stays open does not reset them.
    var isEnabled by remember { mutableStateOf(settings.isEnabled) }
    var persona by remember { mutableStateOf(settings.persona) }
    var pitch by remember { mutableStateOf(settings.speechPitch) }
    var rate by remember { mutableStateOf(settings.speechRate) }
    var chime by remember { mutableStateOf(settings.playIntroChime) }
    var speakBluf by remember { mutableStateOf(settings.speakBriefingBluf) }
    var speakSidereal by remember { mutableStateOf(settings.speakSiderealAlerts) }
    var speakReminders by remember { mutableStateOf(settings.speakReminders) }
    var alertPrefix by remember { mutableStateOf(settings.customSiderealAlertPrefix) }

    // The text slot scrolls vertically, so every control stays reachable on a short screen;
    // containerColor replaces the default dialog surface.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = lyraSurface,
        title = {
            Text("VOICE NARRATOR", style = MaterialTheme.typography.labelMedium, color = lyraPrimaryGold, fontWeight = FontWeight.ExtraBold)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The master switch only changes the saved flag; every control below stays
                // editable while it is off.
                VoiceSwitchRow("Voice narrator enabled", isEnabled) { isEnabled = it }
                Text("PERSONA", color = lyraTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is one chip per VoicePersona constant, in declaration order, labelled
                    // with the raw enum name; selection is single because each chip compares
                    // against the one persona value.
                    VoicePersona.values().forEach { choice ->
                        FilterChip(
                            selected = persona == choice,
                            onClick = { persona = choice },
                            label = { Text(choice.name, fontSize = 11.sp) }
                        )
                    }
                }
                // The factor shows as a truncated percentage: 0.5 reads 50%, 1.0 reads 100%, and
                // 1.237 reads 123%, because toInt drops the fraction.
                Text("Pitch: ${(pitch * 100).toInt()}%", color = lyraTextPrimary, fontSize = 12.sp)
                // Both sliders are continuous, with no steps, over 0.5 to 1.5, so any float in
                // that range can be saved.
                Slider(value = pitch, onValueChange = { pitch = it }, valueRange = 0.5f..1.5f)
                Text("Rate: ${(rate * 100).toInt()}%", color = lyraTextPrimary, fontSize = 12.sp)
                Slider(value = rate, onValueChange = { rate = it }, valueRange = 0.5f..1.5f)
                VoiceSwitchRow("Intro chime", chime) { chime = it }
                VoiceSwitchRow("Speak briefing BLUF", speakBluf) { speakBluf = it }
                VoiceSwitchRow("Speak Sidereal alerts", speakSidereal) { speakSidereal = it }
                VoiceSwitchRow("Speak reminders", speakReminders) { speakReminders = it }
                // The prefix is stored exactly as typed, with no trimming, so an empty or
                // space-only value is saved as it is.
                OutlinedTextField(
                    value = alertPrefix,
                    onValueChange = { alertPrefix = it },
                    label = { Text("Sidereal alert prefix") },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedButton(onClick = onTestVoice) {
                    Text("TEST VOICE", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onUpdateSettings(
                        settings.copy(
                            isEnabled = isEnabled,
                            persona = persona,
                            speechPitch = pitch,
                            speechRate = rate,
                            playIntroChime = chime,
                            speakBriefingBluf = speakBluf,
                            speakSiderealAlerts = speakSidereal,
                            speakReminders = speakReminders,
                            customSiderealAlertPrefix = alertPrefix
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
 * Puts the label at the start and the switch at the end of a full-width row. The switch keeps no
 * state of its own and only reflects checked, so the caller's lambda must write the new value back
 * before the toggle shows.
 */
@Composable
private fun VoiceSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = lyraTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
