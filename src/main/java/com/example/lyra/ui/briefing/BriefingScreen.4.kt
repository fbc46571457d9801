package com.example.lyra.ui.briefing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import com.example.lyra.voice.VoiceSettings

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun BriefingScreen(
    voiceSettings: VoiceSettings,
    voiceStatusText: String,
    voiceDotColor: Color,
    onSpeakText: (String, Boolean) -> Unit
) {
    // This flag is only ever set to true here, and remember keeps it only while this composable
    // stays in the composition.
    var showVoiceDialog by remember { mutableStateOf(false) }

    // Voice narrator status card; tapping the status or the icon opens the voice dialog
    Card {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // weight(1f) makes this row take all the width the icon button leaves, so the whole
            // status area is a tap target while the button stays at its fixed 32dp.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .weight(1f)
                    .clickable { showVoiceDialog = true }
            ) {
                // This is a 10dp dot whose colour is voiceDotColor from the caller, so the screen
                // itself never decides what the colour means.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(voiceDotColor)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    // The status line turns cyan only when voice is enabled, and it uses the same
                    // condition as the icon tint so the two always agree.
                    Text(
                        text = voiceStatusText,
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = if (voiceSettings.isEnabled) LyraSecondaryCyan else LyraTextPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // Pitch is shown as a whole percentage and the fraction is cut off, not
                    // rounded: a speechPitch of 1.0 reads "Pitch: 100%", and 0.955 reads "95%".
                    val detailsText = if (voiceSettings.isEnabled) {
                        "Pitch: ${(voiceSettings.speechPitch * 100).toInt()}% • Chime: ${if (voiceSettings.playIntroChime) "ON" else "OFF"}"
                    } else {
                        "Tap to enable Portal 2 announcer persona & audio alerts"
                    }
                    Text(
                        text = detailsText,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = LyraTextSecondary,
                            fontSize = 10.sp
                        )
                    )
                }
            }

            // Quick Settings Customizer icon trigger
            IconButton(
                onClick = { showVoiceDialog = true },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.RecordVoiceOver,
                    contentDescription = "Configure Voice Narrator",
                    modifier = Modifier.size(16.dp),
                    tint = if (voiceSettings.isEnabled) LyraSecondaryCyan else LyraTextSecondary
                )
            }
        }
    }
}

/**
 * Speaks only the bluf text of the briefing. It always passes false as the second argument of
 * onSpeakText.
 */
private fun SpeakBluf(onSpeakText: (String, Boolean) -> Unit, briefing: CompiledBriefing) {
    onSpeakText(briefing.bluf, false)
}

/**
 * Speaks the whole fullMarkdownText as it is, so any markdown characters in it are passed to
 * onSpeakText unchanged, with false as the second argument.
 */
private fun SpeakFullMarkdown(onSpeakText: (String, Boolean) -> Unit, briefing: CompiledBriefing) {
    onSpeakText(briefing.fullMarkdownText, false)
}
