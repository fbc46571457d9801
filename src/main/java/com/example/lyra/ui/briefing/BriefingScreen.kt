package com.example.lyra.ui.briefing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.sync.SyncState
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraSurfaceVariant
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import com.example.lyra.ui.dialogs.AiSettingsDialog
import com.example.lyra.ui.dialogs.ChangelogDialog
import com.example.lyra.ui.dialogs.VoiceSettingsDialog
import com.example.lyra.voice.VoiceSettings

@Composable
fun BriefingScreen(
    briefing: CompiledBriefing?,
    isLoading: Boolean,
    nextScheduledRoutine: String,
    onGenerateFlash: () -> Unit,
    syncState: SyncState = SyncState.IDLE,
    syncStatusText: String = "SBX: LOCAL MODE",
    lastSyncTimestamp: String? = null,
    onSyncNow: () -> Unit = {},
    customSbxHost: String = "10.0.0.62",
    onUpdateHost: (String) -> Unit = {},
    aiSettings: AiSettings = AiSettings(),
    onUpdateAiSettings: (AiSettings) -> Unit = {},
    voiceSettings: VoiceSettings = VoiceSettings(),
    isSpeaking: Boolean = false,
    onSpeakText: (text: String, isBluf: Boolean) -> Unit = { _, _ -> },
    onStopSpeaking: () -> Unit = {},
    onUpdateVoiceSettings: (VoiceSettings) -> Unit = {},
    onTestVoice: () -> Unit = {},
    onCheckUpdates: () -> Unit = {},
    isCheckingUpdates: Boolean = false,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    var showHostDialog by remember { mutableStateOf(false) }
    // Seeded from customSbxHost only on first composition, because remember has no key. A later
    // change to customSbxHost does not refresh this field. CANCEL does not reset it either, so
    // reopening the dialog shows whatever was last typed.
    var tempHost by remember { mutableStateOf(customSbxHost) }
    var showAiDialog by remember { mutableStateOf(false) }
    var showVoiceDialog by remember { mutableStateOf(false) }
    var showChangelogDialog by remember { mutableStateOf(false) }

    // Each dialog is driven by its own flag, so more than one can be open at once. Each one clears
    // only its own flag on dismiss.
    if (showChangelogDialog) {
        ChangelogDialog(
            onDismiss = { showChangelogDialog = false },
            onCheckUpdates = onCheckUpdates,
            isCheckingUpdates = isCheckingUpdates
        )
    }

    if (showAiDialog) {
        AiSettingsDialog(
            settings = aiSettings,
            onUpdateSettings = onUpdateAiSettings,
            onDismiss = { showAiDialog = false }
        )
    }

    if (showVoiceDialog) {
        VoiceSettingsDialog(
            settings = voiceSettings,
            onUpdateSettings = onUpdateVoiceSettings,
            onTestVoice = onTestVoice,
            onDismiss = { showVoiceDialog = false }
        )
    }

    if (showHostDialog) {
        AlertDialog(
            onDismissRequest = { showHostDialog = false },
            containerColor = lyraSurface,
            title = {
                Text(
                    text = "CUSTOMIZE SPARKLE DOCK (SBX)",
                    style = MaterialTheme.typography.labelMedium,
                    color = lyraPrimaryGold,
                    fontWeight = FontWeight.ExtraBold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "Enter your Sparkle Dock IP address to pull live SQLite records for adjudication.",
                        style = MaterialTheme.typography.bodySmall,
                        color = lyraTextSecondary
                    )
                    
                    OutlinedTextField(
                        value = tempHost,
                        onValueChange = { tempHost = it },
                        singleLine = true,
                        shape = RoundedCornerShape(8.dp),
                        textStyle = LocalTextStyle.current.copy(
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        label = { Text("SBX LOCAL IP (e.g. 10.0.0.62)", fontSize = 11.sp) },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder,
                            cursorColor = lyraPrimaryGold
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // This button fires onCheckUpdates directly from the host dialog, without
                        // saving or closing it. It is disabled while a check is running.
                        Button(
                            onClick = onCheckUpdates,
                            enabled = !isCheckingUpdates,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = lyraPrimaryGold.copy(alpha = 0.12f),
                                contentColor = lyraPrimaryGold
                            ),
                            border = androidx.compose.foundation.BorderStroke(0.5.dp, lyraPrimaryGold),
                            shape = RoundedCornerShape(6.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                            modifier = Modifier.height(28.dp)
                        ) {
                            Text(
                                text = if (isCheckingUpdates) "CHECKING GITHUB RELEASE..." else "CHECK FOR UPDATES",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        onUpdateHost(tempHost)
                        showHostDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = lyraPrimaryGold,
                        contentColor = Color.Black
                    ),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    Text("SAVE HOST", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showHostDialog = false }) {
                    Text("CANCEL", color = lyraTextSecondary)
                }
            }
        )
    }

    // The whole screen scrolls as one column, so every card below, including the long report feed,
    // is laid out in full rather than lazily.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp)
    ) {
        // Header Row showing context / routine scheduling
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "LYRA CONSOLE",
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = lyraPrimaryGold,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 2.sp
                        )
                    )
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(lyraSurface)
                            .border(1.dp, lyraPrimaryGold.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                            .clickable { showChangelogDialog = true }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "v1.5.42",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraPrimaryGold,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                }
                Text(
                    text = "Situational Awareness & Horizon Briefing",
                    style = MaterialTheme.typography.bodySmall.copy(color = lyraTextSecondary)
                )
            }
            
            // Color-themed Schedule label
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(lyraSurfaceVariant)
                    .border(1.dp, lyraBorder, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "NEXT: $nextScheduledRoutine",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = lyraSecondaryCyan,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // SBX Sync Indicator Card
        val syncTheme = when (syncState) {
            SyncState.SYNCED -> Color(0xFF3FB950) // Green
            SyncState.SYNCING -> lyraSecondaryCyan // Cyan
            SyncState.ERROR -> lyraAlertRed // Red
            else -> Color(0xFFD29922)
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both this row and the edit icon open the host dialog. The sync icon is the only
                // control on this card that does something else.
                Row(
                    modifier = Modifier.clickable { showHostDialog = true },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Sync status dot
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(syncTheme)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(
                            text = syncStatusText,
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = lyraTextPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        if (lastSyncTimestamp != null) {
                            Text(
                                text = "Synced: ${lastSyncTimestamp.take(19)}",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = lyraTextSecondary,
                                    fontSize = 10.sp
                                )
                            )
                        }
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = { showHostDialog = true },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Edit,
                            contentDescription = "Edit SBX Host",
                            tint = lyraTextSecondary,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))

                    // Manual Force Sync Button
                    IconButton(
                        onClick = onSyncNow,
                        modifier = Modifier.size(32.dp),
                        enabled = syncState != SyncState.SYNCING
                    ) {
                        if (syncState == SyncState.SYNCING) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = lyraPrimaryGold,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Filled.Sync,
                                contentDescription = "Sync with SBX",
                                tint = lyraPrimaryGold,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // AI Synthetic Core Status
        val isAiActive = aiSettings.isEnabled && aiSettings.provider != AiProvider.NONE && aiSettings.apiKey.isNotBlank()
        val aiTheme = if (isAiActive) Color(0xFFE5A93C) else lyraTextSecondary
        val aiStatusText = if (isAiActive) "AI ANALYST: ACTIVE (${aiSettings.effectiveModel})" else "AI ANALYST: OFF (LOCAL DETERMINISTIC CORE)"

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showAiDialog = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(aiTheme)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = aiStatusText,
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = aiTheme,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Voice Narrator Status Row
        val isVoiceActive = voiceSettings.isEnabled
        val voiceTheme = if (isVoiceActive) lyraSecondaryCyan else lyraTextSecondary

        // This when has no else branch, so it must cover every VoicePersona value. Adding a
        // persona will not compile until a display name is added here.
        val personaDisplayName = when(voiceSettings.persona) {
            com.example.lyra.voice.VoicePersona.PORTAL_ANNOUNCER -> "PORTAL 2 ANNOUNCER"
            com.example.lyra.voice.VoicePersona.TACTICAL_AI -> "TACTICAL OPERATIONAL AI"
            com.example.lyra.voice.VoicePersona.SYSTEM_DEFAULT -> "SYSTEM DEFAULT TTS"
        }
        val voiceStatusText = if (isVoiceActive) "VOICE NARRATOR: ACTIVE ($personaDisplayName)" else "VOICE NARRATOR: DISABLED (TAP TO CONFIGURE)"

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, if (isVoiceActive) lyraSecondaryCyan.copy(alpha = 0.4f) else lyraBorder, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showVoiceDialog = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.VolumeUp,
                    contentDescription = null,
                    tint = voiceTheme,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = voiceStatusText,
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = voiceTheme,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Changelog card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the text column take the remaining width. The info icon
                // therefore stays visible at the right edge however long the codename line is.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { showChangelogDialog = true },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(lyraPrimaryGold)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(
                            text = "LYRA SYSTEM // v1.5.42 (BUILD 56)",
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = lyraPrimaryGold,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            text = "Codename: SOVEREIGN BIRTHDAY RECOVERY & TOMBSTONE SYNCHRONIZATION \u2022 Tap to inspect change log",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = lyraTextSecondary,
                                fontSize = 10.sp
                            )
                        )
                    }
                }
                IconButton(
                    onClick = { showChangelogDialog = true },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = "Change log",
                        tint = lyraPrimaryGold,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }


        Spacer(modifier = Modifier.height(14.dp))

        // Triggering Flash Report Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = onGenerateFlash,
                modifier = Modifier.weight(1f),
                enabled = !isLoading,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = lyraPrimaryGold,
                    contentColor = Color.Black
                )
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.Black,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("COMPILING...", fontWeight = FontWeight.Bold)
                } else {
                    Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Flash Brief", modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("FLASH REPORT", fontWeight = FontWeight.Bold)
                }
            }

            // Copy Report Button
            OutlinedButton(
                onClick = {
                    if (briefing != null) {
                        // The button is already disabled when briefing is null. The check is still
                        // needed so that briefing is smart-cast to non-null when reading
                        // fullMarkdownText.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("LYRA Briefing", briefing.fullMarkdownText)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(context, "Briefing copied to clipboard", Toast.LENGTH_SHORT).show()
                    }
                },
                enabled = briefing != null,
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("COPY", fontWeight = FontWeight.Bold)
            }

            // Share Report Button
            OutlinedButton(
                onClick = {
                    if (briefing != null) {
                        // This plain-text ACTION_SEND carries the same text as COPY. It goes
                        // through a chooser, so the user picks the target app.
                        val intent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, briefing.fullMarkdownText)
                            type = "text/plain"
                        }
                        context.startActivity(Intent.createChooser(intent, "Share LYRA Briefing"))
                    }
                },
                enabled = briefing != null,
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("SHARE", fontWeight = FontWeight.Bold)
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // --- INTERACTIVE VOICE NARRATION CONSOLE BUTTONS ---
        if (isSpeaking) {
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, lyraSecondaryCyan, RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = lyraSurfaceVariant)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.VolumeUp,
                            contentDescription = null,
                            tint = lyraSecondaryCyan,
                            modifier = Modifier.size(20.dp)
                        )
                        Text(
                            text = "NARRATING IN PROGRESS...",
                            color = lyraSecondaryCyan,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    Button(
                        onClick = onStopSpeaking,
                        modifier = Modifier.height(30.dp),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = lyraAlertRed, contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        Text("STOP", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        } else if (briefing != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Read Bottom Line Up Front (BLUF) aloud
                OutlinedButton(
                    onClick = { onSpeakText(briefing.bluf, true) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = if (voiceSettings.isEnabled) lyraSecondaryCyan else lyraTextPrimary
                    ),
                    border = androidx.compose.foundation.BorderStroke(1.dp, if (voiceSettings.isEnabled) lyraSecondaryCyan else lyraBorder)
                ) {
                    Icon(
                        imageVector = Icons.Filled.VolumeUp,
                        contentDescription = null,
                        tint = if (voiceSettings.isEnabled) lyraSecondaryCyan else lyraTextSecondary,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "READ BLUF ALOUD",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                OutlinedButton(
                    onClick = { onSpeakText(briefing.fullMarkdownText, false) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraTextSecondary),
                    border = androidx.compose.foundation.BorderStroke(1.dp, lyraBorder)
                ) {
                    Text(
                        text = "READ FULL",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // SITREP TERMINAL CARD
        if (briefing != null) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, lyraPrimaryGold.copy(alpha = 0.6f), RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = lyraSurface)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "BOTTOM LINE UP FRONT (BLUF)",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = lyraPrimaryGold,
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 1.5.sp
                                )
                            )
                            if (briefing.isAiEnhanced) {
                                Spacer(modifier = Modifier.width(8.dp))
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(lyraPrimaryGold.copy(alpha = 0.2f))
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = "AI: ${briefing.aiModel ?: "Active"}",
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            color = lyraPrimaryGold,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 9.sp
                                        )
                                    )
                                }
                            }
                        }
                        Text(
                            text = "//${briefing.precedence}//",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (briefing.precedence == "FLASH") lyraAlertRed else lyraSecondaryCyan,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                    // An AI error is shown above the BLUF, not in place of it. The BLUF text below
                    // is still displayed.
                    if (briefing.aiError != null) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(4.dp))
                                .background(lyraAlertRed.copy(alpha = 0.15f))
                                .border(1.dp, lyraAlertRed.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text(
                                text = "⚠ AI Synthesis Alert: ${briefing.aiError} (Deterministic core active)",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = lyraAlertRed,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    SelectionContainer {
                        Text(
                            text = briefing.bluf,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = lyraTextPrimary,
                                lineHeight = 20.sp
                            )
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Overall analyst assessment
            if (briefing.finalAnalystComments.isNotBlank()) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, lyraPrimaryGold.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = lyraSurface)
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "OVERALL ANALYST ASSESSMENT",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = lyraPrimaryGold,
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 1.5.sp
                                )
                            )
                            Text(
                                text = "//ASSESSMENT//",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = lyraSecondaryCyan,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        SelectionContainer {
                            Text(
                                text = briefing.finalAnalystComments,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = lyraTextPrimary,
                                    lineHeight = 20.sp
                                )
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
            }

            // Full report feed
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF07090E))
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(
                        text = "REPORT FEED",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraTextSecondary,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    SelectionContainer {
                        Text(
                            text = buildReportAnnotatedString(briefing.fullMarkdownText),
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontSize = 12.5.sp,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = 19.sp
                            )
                        )
                    }
                }
            }
        } else {
            // Empty state
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = lyraSurface)
            ) {
                Text(
                    text = "NO BRIEFING AVAILABLE. Tap FLASH REPORT to compile.",
                    modifier = Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodySmall.copy(color = lyraTextSecondary)
                )
            }
        }
    }
}
