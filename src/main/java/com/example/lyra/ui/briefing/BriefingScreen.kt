/*
 * Renders one scrolling console screen around a compiled briefing: status cards for server sync,
 * the AI analyst, the voice narrator and the app version, a row of report actions, and the
 * briefing text itself. The caller supplies the briefing, sync, AI, voice and update state as
 * parameters and gets generate, sync, settings, speech and update requests back through callbacks;
 * only copy and share are handled here, directly through the platform. The only state held locally
 * is which dialog is open and the host text being edited. These live in remembered MutableState
 * objects that are handed to the private helper composables, so the helpers read and write the
 * same flags the screen checks. The report body is styled line by line in
 * buildReportAnnotatedString, while copy, share and read-aloud all use the briefing's unstyled
 * text.
 */
package com.example.lyra.ui.briefing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.sync.SbxSyncClient
import com.example.lyra.sync.SyncState
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraSurfaceVariant
import com.example.lyra.theme.lyraTertiaryGreen
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import com.example.lyra.ui.dialogs.AiSettingsDialog
import com.example.lyra.ui.dialogs.ChangelogDialog
import com.example.lyra.ui.dialogs.VoiceSettingsDialog
import com.example.lyra.version.LyraVersion
import com.example.lyra.voice.VoiceSettings

/**
 * Apart from the dialog flags and the host draft, nothing here changes on its own: the screen
 * shows new values only when the caller recomposes it after a callback. For example, FLASH REPORT
 * shows progress only once the caller sets isLoading, and shows the result once it passes a
 * briefing. Every parameter after onGenerateFlash has a default, so a caller passing only the
 * first four gets the local-mode sync text, default AI and voice settings, and no-op callbacks.
 */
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
    customSbxHost: String = SbxSyncClient.DEFAULT_HOST,
    onUpdateHost: (String) -> Unit = {},
    aiSettings: AiSettings = AiSettings(),
    onUpdateAiSettings: (AiSettings) -> Unit = {},
    voiceSettings: VoiceSettings = VoiceSettings(),
    isSpeaking: Boolean = false,
    onSpeakText: (text: String, isAlert: Boolean) -> Unit = { _, _ -> },
    onStopSpeaking: () -> Unit = {},
    onUpdateVoiceSettings: (VoiceSettings) -> Unit = {},
    onTestVoice: () -> Unit = {},
    onCheckUpdates: () -> Unit = {},
    isCheckingUpdates: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The copy and share handlers below need this context to reach the clipboard service and to
    // start the share chooser.
    val context = LocalContext.current
    // Remembered so the scroll offset survives the recompositions caused by new briefing or status
    // values.
    val scrollState = rememberScrollState()
    // Kept as the MutableState object, not only as a delegated var, because HostConfirmButton and
    // HostDismissButton receive this object and clear the same flag that the if-check below reads.
    val showHostDialogState = remember { mutableStateOf(false) }
    var showHostDialog by showHostDialogState
    // Seeded from customSbxHost only on first composition, since remember has no key here. A later
    // change to customSbxHost does not refresh this draft, and closing the dialog does not clear
    // it, so reopening shows the last typed text.
    val tempHostState = remember { mutableStateOf(customSbxHost) }
    // Passed to AiStatusCardContent so that its taps set the flag checked before AiSettingsDialog
    // is shown.
    val showAiDialogState = remember { mutableStateOf(false) }
    var showAiDialog by showAiDialogState
    // Passed to VoiceStatusCard for the same reason; this flag decides below whether
    // VoiceSettingsDialog is shown.
    val showVoiceDialogState = remember { mutableStateOf(false) }
    var showVoiceDialog by showVoiceDialogState
    // Only code in this function sets or clears the changelog flag, so a plain delegated var is
    // enough and no state object needs to be passed on.
    var showChangelogDialog by remember { mutableStateOf(false) }

    // Each dialog has its own flag, and each one closes only through the onDismiss lambda given
    // here, which clears that flag.
    if (showChangelogDialog) {
        // The update-check flag and callback are forwarded so the dialog can start a check and
        // show its progress while the caller runs it.
        ChangelogDialog(
            onDismiss = { showChangelogDialog = false },
            onCheckUpdates = onCheckUpdates,
            isCheckingUpdates = isCheckingUpdates
        )
    }

    // The dialog gets the current settings and reports edits through onUpdateAiSettings; new
    // values appear on this screen only after the caller passes them back as aiSettings.
    if (showAiDialog) {
        AiSettingsDialog(
            settings = aiSettings,
            onUpdateSettings = onUpdateAiSettings,
            onDismiss = { showAiDialog = false }
        )
    }

    // onTestVoice is forwarded unchanged, so playback and the stored voice settings stay with the
    // caller.
    if (showVoiceDialog) {
        VoiceSettingsDialog(
            settings = voiceSettings,
            onUpdateSettings = onUpdateVoiceSettings,
            onTestVoice = onTestVoice,
            onDismiss = { showVoiceDialog = false }
        )
    }

    // Three ways out: tapping outside or Cancel closes without calling onUpdateHost, and OK saves
    // the draft and closes. The update-check button in the body saves the draft and starts a check
    // but leaves the dialog open.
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
            text = { HostEntryColumn(isCheckingUpdates, onUpdateHost, onCheckUpdates, tempHostState) },
            confirmButton = { HostConfirmButton(onUpdateHost, tempHostState, showHostDialogState) },
            dismissButton = { HostDismissButton(showHostDialogState) }
        )
    }

    // Padding comes after verticalScroll, so it pads the scrolled content and scrolls with it; the
    // caller's modifier starts the chain.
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
            // Title block on the left. Its version badge is one of three tap targets that open the
            // changelog dialog.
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
                    // The clickable sits before the padding in the chain, so the whole badge,
                    // padding included, responds to taps, and the ripple is clipped to the rounded
                    // shape.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(lyraSurface)
                            .border(1.dp, lyraPrimaryGold.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                            .clickable { showChangelogDialog = true }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // Reads LyraVersion directly rather than a parameter, so the badge text
                        // does not depend on anything the caller passes.
                        Text(
                            text = "v${LyraVersion.VERSION_NAME}",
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
                // nextScheduledRoutine is shown exactly as given after the NEXT: prefix; any
                // formatting is up to the caller.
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
            // Sets the status dot color. The three named states get theme colors; every other
            // state, including the IDLE default, gets the fixed color literal in the else branch.
            SyncState.SYNCED -> lyraTertiaryGreen
            SyncState.SYNCING -> lyraSecondaryCyan // Cyan
            SyncState.ERROR -> lyraAlertRed // Red
            else -> Color(0xFFD29922)
        }

        // The border modifier uses the same 8 dp radius as the card shape, so the outline follows
        // the rounded corners; the cards below repeat this pattern.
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
                // The status area and the edit icon both open the host dialog, so either one works
                // as a tap target.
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
                        // The second line appears only when the caller has a timestamp; a null
                        // leaves the card with the status line alone.
                        if (lastSyncTimestamp != null) {
                            // take(19) keeps at most the first 19 characters. A 30-character value
                            // shows its first 19, and a 12-character value is shown whole.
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
                        // The button is disabled for exactly the SYNCING state in which the
                        // spinner replaces the icon, so the spinner and the disabled state always
                        // change together, and onSyncNow cannot fire again while a sync is
                        // running.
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
        // isAiActive needs all three conditions: enabled, a provider other than NONE, and a
        // non-blank key. For example, enabled with a provider chosen but a key of only spaces
        // gives the OFF text and the secondary dot color.
        val aiTheme = if (isAiActive) lyraPrimaryGold else lyraTextSecondary
        // Only the ACTIVE wording names a model, using effectiveModel as provided.
        val aiStatusText = if (isAiActive) "AI ANALYST: ACTIVE (${aiSettings.effectiveModel})" else "AI ANALYST: OFF (LOCAL DETERMINISTIC CORE)"

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // The Card's content lambda runs in ColumnScope, which AiStatusCardContent needs as
            // its receiver. The state object is passed so that its taps open AiSettingsDialog
            // above.
            AiStatusCardContent(aiSettings, aiStatusText, aiTheme, showAiDialogState)
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Voice Narrator Status Row
        val isVoiceActive = voiceSettings.isEnabled
        val voiceTheme = if (isVoiceActive) lyraSecondaryCyan else lyraTextSecondary

        // This when is used as an expression with no else branch, so the compiler requires one
        // branch per VoicePersona constant. Adding a persona fails compilation until it gets a
        // display name here.
        val personaDisplayName = when(voiceSettings.persona) {
            com.example.lyra.voice.VoicePersona.PORTAL_ANNOUNCER -> "PORTAL 2 ANNOUNCER"
            com.example.lyra.voice.VoicePersona.TACTICAL_AI -> "TACTICAL OPERATIONAL AI"
            com.example.lyra.voice.VoicePersona.SYSTEM_DEFAULT -> "SYSTEM DEFAULT TTS"
        }
        // The DISABLED wording invites a tap, which VoiceStatusCard turns into opening the voice
        // dialog.
        val voiceStatusText = if (isVoiceActive) "VOICE NARRATOR: ACTIVE ($personaDisplayName)" else "VOICE NARRATOR: DISABLED (TAP TO CONFIGURE)"

        // Unlike the AI status content, which is placed into a Card here, VoiceStatusCard builds
        // its own Card, border included.
        VoiceStatusCard(voiceSettings, voiceStatusText, voiceTheme, showVoiceDialogState)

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
                // weight(1f) gives the tap area all the width the info button leaves, so most of
                // the card opens the changelog.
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
                            text = "LYRA SYSTEM // v${LyraVersion.VERSION_NAME} (BUILD ${LyraVersion.VERSION_CODE})",
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = lyraPrimaryGold,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            text = "Codename: ${LyraVersion.CODENAME} \u2022 Tap to inspect change log",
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
            // While isLoading is true, the button is disabled and shows a spinner with COMPILING,
            // so onGenerateFlash cannot fire again until the caller clears the flag.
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
                        // The null check around this is needed even though the button is disabled
                        // without a briefing: it narrows briefing to non-null inside the lambda,
                        // so fullMarkdownText can be read.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Copies the unstyled report text, markers included, not the colored feed;
                        // the first argument is only the clip's label.
                        val clip = ClipData.newPlainText("LYRA Briefing", briefing.fullMarkdownText)
                        clipboard.setPrimaryClip(clip)
                        // The toast is the only feedback and is shown after setPrimaryClip
                        // returns.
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
                        // ACTION_SEND with a text/plain type and EXTRA_TEXT lets any app that
                        // accepts plain text receive the same unstyled report that COPY uses.
                        val intent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, briefing.fullMarkdownText)
                            type = "text/plain"
                        }
                        // createChooser asks the user to pick a target on every share instead of
                        // reusing a default app.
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
            // isSpeaking is checked before briefing, so while narration runs this stop bar
            // replaces the read buttons even when a briefing exists; they come back once the
            // caller clears isSpeaking.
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
                    // The bar stays until the caller reports isSpeaking as false; the tap only
                    // calls onStopSpeaking.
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
            // Reached only when nothing is being spoken and a briefing exists, so both read
            // buttons always have a non-null briefing to pass. The voice enabled flag changes only
            // their colors: both buttons call onSpeakText whether or not narration is enabled,
            // leaving that choice to the caller.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Read Bottom Line Up Front (BLUF) aloud
                OutlinedButton(
                    onClick = { speakBluf(onSpeakText, briefing) },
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

                // READ FULL sends the raw report text, so markers such as //REPORT// reach
                // onSpeakText as they are.
                OutlinedButton(
                    onClick = { speakFullMarkdown(onSpeakText, briefing) },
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
            // Summary card: a header with an optional AI badge and the precedence tag, an optional
            // AI error banner, then the selectable BLUF text.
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
                        // SpaceBetween pushes this left group and the precedence tag to opposite
                        // edges of the header.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "BOTTOM LINE UP FRONT (BLUF)",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = lyraPrimaryGold,
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 1.5.sp
                                )
                            )
                            // The badge needs isAiEnhanced; when aiModel is null it reads "AI:
                            // Active".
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
                        // Only the exact string FLASH turns the tag red. "flash" or IMMEDIATE show
                        // in cyan here, even though the report feed colors a whole //IMMEDIATE//
                        // line red.
                        Text(
                            text = "//${briefing.precedence}//",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (briefing.precedence == "FLASH") lyraAlertRed else lyraSecondaryCyan,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                    // Any non-null aiError shows the banner. The BLUF below is still shown either
                    // way.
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
                    // SelectionContainer lets the user select parts of the BLUF, whereas the COPY
                    // button always takes the whole report.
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
                // The whole if-block, this card and its trailing spacer, is skipped when the
                // comments are empty or only whitespace, so no blank card or double gap appears.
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
                            // A fixed tag, unlike the BLUF card, whose tag comes from precedence.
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

                // Inside the if, so this gap is added only together with the assessment card.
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
                        // The annotated string carries per-line span colors, while this style sets
                        // the monospaced font, size and line height for every line of the feed.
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
                // Shown whenever briefing is null, including while the first compile is loading,
                // because isLoading does not affect this branch.
                Text(
                    text = "NO BRIEFING AVAILABLE. Tap FLASH REPORT to compile.",
                    modifier = Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodySmall.copy(color = lyraTextSecondary)
                )
            }
        }
    }
}

// Pieces of the briefing screen's host dialog: the host-entry column with the
// repo update check button, and the dialog's confirm and dismiss buttons.

@Composable
private fun HostEntryColumn(
    isCheckingUpdates: Boolean,
    onUpdateHost: (String) -> Unit,
    onCheckUpdates: () -> Unit,
    tempHostState: MutableState<String>
) {
    // Delegates to the state object owned by BriefingScreen, so each keystroke updates the same
    // draft that HostConfirmButton reads on OK.
    var tempHost by tempHostState
    Column {
        Text(
            text = "Specify IP or hostname of the SBX server hosting lyra-hub on port 8443:",
            style = MaterialTheme.typography.bodySmall.copy(color = lyraTextSecondary)
        )

        Spacer(Modifier.height(12.dp))
        // singleLine keeps Enter from adding a newline. The text goes to onUpdateHost as typed,
        // with no trimming or checking here.
        OutlinedTextField(
            value = tempHost, onValueChange = { tempHost = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Host") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = lyraTextPrimary, unfocusedTextColor = lyraTextPrimary,
                focusedBorderColor = lyraPrimaryGold, unfocusedBorderColor = lyraBorder
            )
        )

        Spacer(Modifier.height(14.dp))
        // Saves the draft through onUpdateHost before calling onCheckUpdates, and leaves the
        // dialog open so progress shows here. While isCheckingUpdates is true the button is
        // disabled, so this button cannot start a second check.
        Button(
            onClick = {
                onUpdateHost(tempHost)
                // Request a fresh remote-update check using the chosen SBX server.
                onCheckUpdates()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isCheckingUpdates,
            colors = ButtonDefaults.buttonColors(
                containerColor = lyraSecondaryCyan, contentColor = Color.Black
            )
        ) {
            // The spinner follows the caller's isCheckingUpdates value as passed down from
            // BriefingScreen.
            if (isCheckingUpdates) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.Black,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "CHECKING SBX...",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            } else {
                Icon(
                    Icons.Default.Refresh, contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "CHECK FOR REPO UPDATES",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun HostConfirmButton(
    onUpdateHost: (String) -> Unit,
    tempHostState: MutableState<String>,
    showHostDialogState: MutableState<Boolean>
) {
    // A local delegated val calls getValue on every access, so the onClick below reads the field's
    // text at tap time, not the value from the last composition.
    val tempHost by tempHostState
    // Setting this to false closes the host dialog, because BriefingScreen checks the same state
    // object.
    var showHostDialog by showHostDialogState
    // onUpdateHost runs before the flag is cleared, both in the same click handler.
    Button(
        onClick = { onUpdateHost(tempHost); showHostDialog = false },
        colors = ButtonDefaults.buttonColors(
            containerColor = lyraPrimaryGold, contentColor = Color.Black
        )
    ) { Text("OK") }
}

/**
 * Closes the host dialog without calling onUpdateHost; the draft in tempHostState stays as typed.
 */
@Composable
private fun HostDismissButton(showHostDialogState: MutableState<Boolean>) {
    var showHostDialog by showHostDialogState
    OutlinedButton(
        onClick = { showHostDialog = false },
        border = BorderStroke(1.dp, lyraBorder)
    ) { Text("Cancel") }
}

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
    // The ColumnScope receiver limits calls to column content such as a Card's content lambda. The
    // body writes showAiDialog.value directly instead of delegating to it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) makes the clickable status area fill the space left of the settings button.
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
                // The text color and the hint below key off isEnabled alone, not the stricter
                // active check used for aiStatusText and aiDotColor. So an enabled setup with a
                // blank key shows the OFF wording in gold, followed by the provider hint.
                Text(
                    text = aiStatusText,
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = if (aiSettings.isEnabled) lyraPrimaryGold else lyraTextPrimary,
                        fontWeight = FontWeight.Bold
                    )
                )
                // The provider name appears only when enabled; otherwise the hint invites setting
                // up a key.
                Text(
                    text = if (aiSettings.isEnabled) {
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
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "Configure AI Key",
                tint = if (aiSettings.isEnabled) lyraPrimaryGold else lyraTextSecondary,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

/**
 * Takes ready-made status text and dot color from BriefingScreen but reads voiceSettings itself
 * for the border, the text colors and the details line.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun VoiceStatusCard(
    voiceSettings: VoiceSettings,
    voiceStatusText: String,
    voiceDotColor: Color,
    showVoiceDialogState: MutableState<Boolean>
) {
    // The flag is the screen's, which shows the voice dialog while it is set.
    var showVoiceDialog by showVoiceDialogState

    // Voice narrator status card; tapping the status or the icon opens the voice dialog
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, if (voiceSettings.isEnabled) lyraSecondaryCyan.copy(alpha = 0.4f) else lyraBorder, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = lyraSurface)
    ) {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .weight(1f)
                    .clickable { showVoiceDialog = true }
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(voiceDotColor)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text(
                        text = voiceStatusText,
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = if (voiceSettings.isEnabled) LyraSecondaryCyan else LyraTextPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // Pitch shows as a whole percentage, truncated toward zero by toInt: 1.25
                    // gives 125%, 0.5 gives 50%, and 1.257 gives 125%. The chime flag prints ON or
                    // OFF.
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
 * Speaks only the BLUF and always passes false for isAlert.
 */
private fun speakBluf(onSpeakText: (String, Boolean) -> Unit, briefing: CompiledBriefing) {
    onSpeakText(briefing.bluf, false)
}

/**
 * Passes the whole report text unchanged, markers included; nothing is stripped before speaking.
 */
private fun speakFullMarkdown(onSpeakText: (String, Boolean) -> Unit, briefing: CompiledBriefing) {
    onSpeakText(briefing.fullMarkdownText, false)
}

/**
 * Turns the report text into styled annotated text, choosing each line's
 * style from the marker it starts with.
 */
private fun buildReportAnnotatedString(text: String): androidx.compose.ui.text.AnnotatedString {
    // Each line is tested against the branches in order, and the first match wins, so a line
    // starting with //BLUF: is never tested as a bullet. A line that matches nothing is appended
    // in the primary text color.
    return androidx.compose.ui.text.buildAnnotatedString {
        // lines() splits on \n, \r\n and \r, so any of these breaks comes out as \n. A trailing
        // break yields a final empty entry.
        val lines = text.lines()
        lines.forEachIndexed { index, line ->
            when {
                // A header needs both ends: "---> TODAY <---" is gold. A line that only starts
                // with ---> falls through, and if it contains a colon it is styled later as a
                // bullet.
                line.startsWith("--->") && line.endsWith("<---") -> {
                    withStyle(SpanStyle(color = lyraPrimaryGold, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp)) {
                        append(line)
                    }
                }
                // Matched by prefix, so any text after //REPORT// on the same line shares this
                // style.
                line.startsWith("//REPORT//") -> {
                    withStyle(SpanStyle(color = lyraSecondaryCyan, fontWeight = FontWeight.Bold)) {
                        append(line)
                    }
                }
                // Exact match only: "//ROUTINE// x" skips this branch and, since it also has no
                // colon, ends up plain.
                line == "//ROUTINE//" -> {
                    withStyle(SpanStyle(color = lyraSecondaryCyan, fontWeight = FontWeight.Medium)) {
                        append(line)
                    }
                }
                // Both precedence markers must make up the whole line to be colored red.
                line == "//FLASH//" || line == "//IMMEDIATE//" -> {
                    withStyle(SpanStyle(color = lyraAlertRed, fontWeight = FontWeight.Black)) {
                        append(line)
                    }
                }
                // Splits the line into two spans: "//BLUF: Go now" shows "//BLUF:" in gold and "
                // Go now" in the primary color. removePrefix removes only the leading marker.
                line.startsWith("//BLUF:") -> {
                    withStyle(SpanStyle(color = lyraPrimaryGold, fontWeight = FontWeight.ExtraBold)) {
                        append("//BLUF:")
                    }
                    withStyle(SpanStyle(color = lyraTextPrimary)) {
                        append(line.removePrefix("//BLUF:"))
                    }
                }
                // Matched by prefix, so any text after either tear-line marker takes the same
                // fixed color. These lines start with dashes, but this branch comes before the
                // bullet check.
                line.startsWith("-------BEGIN TEARLINE-------") || line.startsWith("-------END TEARLINE-------") -> {
                    withStyle(SpanStyle(color = Color(0xFF6E7681), fontWeight = FontWeight.Bold, letterSpacing = 1.sp)) {
                        append(line)
                    }
                }
                // Headings are matched by prefix, some with a colon and some without. "THIS WEEK
                // (3)" and "TODAY: 2 items" both take the heading style for the whole line, and
                // the second never reaches the bullet branch.
                line.startsWith("NEXT BIRTHDAY") ||
                line.startsWith("TODAY:") ||
                line.startsWith("THIS WEEK") ||
                line.startsWith("BEYOND THIS WEEK") ||
                line.startsWith("NEXT 30 DAYS:") -> {
                    withStyle(SpanStyle(color = Color(0xFF79C0FF), fontWeight = FontWeight.Bold)) {
                        append(line)
                    }
                }
                // The leading > means the quoted form below never matches this prefix, so the two
                // forms get different colors.
                line.startsWith("ANALYST COMMENTS:") -> {
                    withStyle(SpanStyle(color = Color(0xFFD29922), fontWeight = FontWeight.Bold)) {
                        append("ANALYST COMMENTS:")
                    }
                    // The rest keeps its leading space: "ANALYST COMMENTS: none" appends " none"
                    // after the marker.
                    withStyle(SpanStyle(color = Color(0xFF9CA3AF))) {
                        append(line.removePrefix("ANALYST COMMENTS:"))
                    }
                }
                line.startsWith(">ANALYST COMMENTS:") -> {
                    withStyle(SpanStyle(color = lyraPrimaryGold, fontWeight = FontWeight.Bold)) {
                        append(">ANALYST COMMENTS:")
                    }
                    withStyle(SpanStyle(color = Color(0xFFD1D5DB))) {
                        append(line.removePrefix(">ANALYST COMMENTS:"))
                    }
                }
                // A bullet needs a leading "-" and a colon anywhere, and it splits at the first
                // colon. "- Weather: clear" has colonIndex 9, giving the label "- Weather:" and
                // the value " clear"; "- Time: 10:30" keeps " 10:30" whole as the value. A dash
                // line with no colon goes to the else branch.
                line.startsWith("-") && line.contains(":") -> {
                    // Bullet points
                    val colonIndex = line.indexOf(':')
                    val label = line.substring(0, colonIndex + 1)
                    val value = line.substring(colonIndex + 1)
                    withStyle(SpanStyle(color = Color(0xFF79C0FF), fontWeight = FontWeight.Bold)) {
                        append(label)
                    }
                    withStyle(SpanStyle(color = lyraTextPrimary)) {
                        append(value)
                    }
                }
                else -> {
                    // All other lines, blank ones included, keep the primary text color.
                    withStyle(SpanStyle(color = lyraTextPrimary)) {
                        append(line)
                    }
                }
            }
            // Retain newline except for the very last line to preserve exact spacing without double breaks
            if (index < lines.size - 1) {
                // With N entries this adds N-1 breaks. "A\nB\n" splits into A, B and an empty
                // entry and is rebuilt as "A\nB\n", so a trailing newline survives.
                append("\n")
            }
        }
    }
}
