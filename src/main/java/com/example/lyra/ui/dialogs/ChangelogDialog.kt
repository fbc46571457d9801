/*
 * Shows a wide modal changelog for the app. The title bar carries the running version and build, a
 * compact update-check button and a close button. The footer repeats both actions as labelled
 * buttons. The scrolling body holds fixed change sections, then the release history. The dialog
 * keeps no state of its own: the caller owns isCheckingUpdates and sets it around onCheckUpdates,
 * and while it is true both update controls are disabled and show a spinner. ChangeItem renders
 * every change line, both for the fixed sections and for ChangelogReleaseCard, which turns one
 * ChangelogEntry into a header line, a title and one bulleted line per change.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.lyra.theme.lyraOutlineVariant
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraSurfaceVariant
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.version.ChangelogEntry
import com.example.lyra.version.LyraVersion

/**
 * With the defaults, onCheckUpdates is an empty lambda and isCheckingUpdates is false, so both
 * update buttons stay enabled but a tap on either does nothing.
 */
@Composable
fun ChangelogDialog(
    onDismiss: () -> Unit,
    onCheckUpdates: () -> Unit = {},
    isCheckingUpdates: Boolean = false
) {
    // A tap outside or back press (onDismissRequest), the footer CLOSE button and the title close
    // icon all call the same onDismiss. The caller must stop composing the dialog there, because
    // the dialog stays on screen as long as it is composed. Platform default width is turned off
    // so fillMaxWidth(0.95f) applies, so a 400dp-wide window gets a 380dp dialog. The text slot
    // scrolls vertically, so a long changelog stays inside the dialog rather than pushing the
    // buttons off screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button is disabled while isCheckingUpdates is true, so further taps cannot
                // call onCheckUpdates again until the caller reports that the check is over.
                Button(
                    onClick = onCheckUpdates,
                    enabled = !isCheckingUpdates,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = lyraSurfaceVariant,
                        contentColor = lyraPrimaryGold
                    ),
                    border = androidx.compose.foundation.BorderStroke(1.dp, lyraPrimaryGold.copy(alpha = 0.6f))
                ) {
                    // The spinner and the icon are both 14dp, so swapping one for the other keeps
                    // the button's size steady.
                    if (isCheckingUpdates) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = lyraPrimaryGold,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.SystemUpdate,
                            contentDescription = "Update",
                            modifier = Modifier.size(14.dp)
                        )
                    }
                    // This gap separates whichever of the spinner or icon is showing from the
                    // label.
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "CHECK FOR UPDATES",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // Gold fill with black content is the inverse of the update button's
                // gold-on-surface look, which sets the two actions apart.
                Button(
                    onClick = onDismiss,
                    colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold, contentColor = Color.Black),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    Text("CLOSE", fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, color = Color.Black)
                }
            }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The outer row's SpaceBetween keeps this icon and heading group at the left edge
                // and pushes the icon buttons at the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.History,
                        contentDescription = "Changelog",
                        modifier = Modifier.size(22.dp),
                        tint = lyraPrimaryGold
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Stacks the heading above the version line. For example, a VERSION_NAME of
                    // 1.5.42 and a VERSION_CODE of 142 produce "LYRA v1.5.42 // BUILD 142".
                    Column {
                        Text(
                            text = "SYSTEM CHANGELOG",
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = lyraPrimaryGold,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.5.sp
                            )
                        )
                        // The version and build come from LyraVersion, which is kept by hand along
                        // with its releases.
                        Text(
                            text = "LYRA v${LyraVersion.VERSION_NAME} // BUILD ${LyraVersion.VERSION_CODE}",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraSecondaryCyan,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 10.sp
                            )
                        )
                    }
                }
                
                // Compact copies of the footer actions. They use the same callbacks and the same
                // enabled rule, so a running check disables both update controls at once.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    androidx.compose.material3.IconButton(
                        onClick = onCheckUpdates,
                        modifier = Modifier.size(28.dp),
                        enabled = !isCheckingUpdates
                    ) {
                        // The 16dp spinner is slightly smaller than the 18dp icon it replaces, so
                        // it fits the 28dp button.
                        if (isCheckingUpdates) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = lyraPrimaryGold,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.SystemUpdate,
                                contentDescription = "Check Updates",
                                modifier = Modifier.size(18.dp),
                                tint = lyraPrimaryGold
                            )
                        }
                    }
                    // The close icon has no enabled condition, so closing stays available while an
                    // update check is running.
                    androidx.compose.material3.IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFFE53935) // High-contrast red
                        )
                    }
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Section 0: Hotfixes / Bugfixes (Grey)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(bottom = 8.dp)) {
                    // The grey header matches the grey items below it, setting fixes apart from
                    // the cyan feature sections.
                    Text(
                        text = "🛠️ HOTFIXES & BUGFIXES",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        color = Color.Gray
                    )
                    // With isGrey = true, ChangeItem uses Color.Gray instead of lyraTextPrimary.
                    // These strings include their own bullet, because ChangeItem adds none.
                    ChangeItem("• Force Close & Launch Delays: Resolved intermittent startup crashes and delays during the initialization phase, specifically related to the structural implementation of the animation system.", isGrey = true)
                    ChangeItem("• Slave PIN Alignment Correction: Fixed alignment of the unlock PIN keypad in slave units, ensuring the card layout is perfectly centered and fits all screens.", isGrey = true)
                }

                // At 20% alpha the divider is a faint rule between sections, not a strong border.
                HorizontalDivider(color = lyraOutlineVariant.copy(alpha=0.2f), modifier = Modifier.padding(vertical = 4.dp))

                // Section 1: Connectivity & Diagnostics (v1.5.42)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Feature sections use cyan headers, while the fix section uses a grey one.
                    Text(
                        text = "🌐 CONNECTIVITY & DIAGNOSTICS",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        color = lyraSecondaryCyan
                    )
                    // With isGrey left at its default of false, these lines render in
                    // lyraTextPrimary.
                    ChangeItem("• Online Diagnostics Log: Introduced a dedicated advanced diagnostic log viewer that captures internet, connectivity status, background WorkManager sync statuses, and runtime network errors.")
                    ChangeItem("• Restored Settings Cloud Options: Fully restored the Online Features settings menu (Cloudflare Token, D1 Database IDs, Machine Name, and Activation Binding) that was accidentally removed.")
                    ChangeItem("• Token Visibility Handling: Added a visibility toggle for the Cloudflare API Token to safely reveal or mask th password input directly in settings.")
                    ChangeItem("• Explicit WorkManager Initialization: Decoupled WorkManager from Application startup scope, completing exclusively inside the background sync component to eliminate typical cold-start Application hangs.")
                }

                HorizontalDivider(color = lyraOutlineVariant.copy(alpha=0.2f), modifier = Modifier.padding(vertical = 4.dp))

                // Section 2: Architectural Optimizations
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // This section follows the same pattern as the previous one: a cyan monospace
                    // header, then lines whose strings carry their own bullet.
                    Text(
                        text = "🚀 ARCHITECTURE & SYNC OPTIMIZATIONS",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        color = lyraSecondaryCyan
                    )
                    // These strings are fixed text compiled into the dialog. They are not read
                    // from LyraVersion, so changing them requires editing this function.
                    ChangeItem("• WorkManager Core Overhaul: Implemented formal periodic scheduling using WorkManager for self-healing background syncs.")
                    ChangeItem("• Hybrid Keep Alive Strategy: Ran adaptive background sync checks with a 1-minute target, achieving standard 3-min intervals while outsmarting Android limits.")
                    ChangeItem("• Exponential Backoff Engine: Activated an efficient retry matrix (starting from 1.5 min, doubling exponentially to 30 mins max).")
                    ChangeItem("• Dynamic Inhibitors: Setup condition listeners to pause background transactions on low batteries or when internet connectivity is severed.")
                    ChangeItem("• Asynchronous Optimization: Removed synchronous file processing chokepoints, optimizing decryption overhead via active background streaming.")
                    ChangeItem("• Concurrency Control: Migrated critical reader paths from synchronized blocks to ReentrantLocks, eliminating thread contention and ANR risks.")
                }

                // This last divider separates the fixed sections from the release history below
                // it.
                HorizontalDivider(color = lyraOutlineVariant.copy(alpha=0.2f), modifier = Modifier.padding(vertical = 4.dp))

                // Every release of LyraVersion.RELEASES, newest first
                ChangelogReleases()
            }
        },
        containerColor = lyraSurface,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier
            .fillMaxWidth(0.95f)
            .padding(vertical = 24.dp)
    )
}

/** One changelog line; hotfix entries pass isGrey = true and show in grey. */
@Composable
private fun ChangeItem(text: String, isGrey: Boolean = false) {
    // The 15sp line height on 11sp text keeps even spacing when a long entry wraps across several
    // lines. Callers decide the bullet, so the text is drawn exactly as passed.
    Text(
        text = text,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 15.sp,
        color = if (isGrey) Color.Gray else lyraTextPrimary
    )
}

/** One release of LyraVersion.RELEASES: version, type and date, its title, then each change. */
@Composable
internal fun ChangelogReleaseCard(release: ChangelogEntry) {
    // The background is applied before the padding, so the rounded surface covers the card's full
    // width and the 10dp padding insets the content inside it. With the order reversed, the
    // padding would sit outside the filled area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(lyraSurfaceVariant, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Joins version, type and date with " // ". A non-null migrationVersion of 7 appends " //
        // DB v7", while null falls through the elvis operator to an empty string, so the header
        // then ends at the date.
        Text(
            text = "v${release.version} // ${release.type} // ${release.date}" +
                (release.migrationVersion?.let { " // DB v$it" } ?: ""),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            color = lyraSecondaryCyan
        )
        // The gold bold title matches the dialog's heading color, so each release reads as a
        // sub-heading.
        Text(text = release.title, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = lyraPrimaryGold)
        // Each change gets its "• " prefix here, whereas the fixed sections pass strings that
        // already start with one. An empty changes list leaves only the header line and the title.
        release.changes.forEach { ChangeItem("• $it") }
    }
}
