package com.example.lyra.ui.briefing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.ai.AiSettings
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

// AI status card content: a clickable status row with a colored dot, a status line and a
// provider hint, followed by a settings icon button. Both the row and the button open the
// AI dialog.
@Composable
private fun ColumnScope.AiStatusCardContent(
    aiSettings: com.example.lyra.ai.AiSettings,
    aiStatusText: String,
    aiDotColor: Color,
    showAiDialog: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .weight(1f)
                .clickable { showAiDialog.value = true }
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(aiDotColor)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column {
                Text(
                    text = aiStatusText,
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = if (aiSettings.isEnabled()) lyraPrimaryGold else lyraTextPrimary,
                        fontWeight = FontWeight.Bold
                    )
                )
                // When disabled there is no provider worth naming, so the hint invites setup
                // instead of showing provider.displayName.
                Text(
                    text = if (aiSettings.isEnabled()) {
                        "Provider: ${aiSettings.provider.displayName}"
                    } else {
                        "Tap to configure optional Gemini, Claude, or OpenAI key"
                    },
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = lyraTextSecondary,
                        fontSize = 10.sp
                    )
                )
            }
        }

        IconButton(
            onClick = { showAiDialog.value = true },
            modifier = Modifier.size(32.dp)
        ) {
            // The 16dp icon sits inside a 32dp button, keeping a larger touch area than the glyph
            // itself.
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "Configure AI Key",
                tint = if (aiSettings.isEnabled()) lyraPrimaryGold else lyraTextSecondary,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}
