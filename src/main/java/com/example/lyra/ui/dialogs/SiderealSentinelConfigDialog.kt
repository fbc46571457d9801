/*
 * Shows a modal dialog for editing the sentinel's polling intervals and alert toggles. The six
 * editable fields are copied from the incoming settings into local Compose state. Chips and
 * switches change only that local copy. A new settings object is built from it and handed to
 * onSave only when the save button is pressed. Cancelling or dismissing passes nothing back, so
 * those edits are dropped.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.window.Dialog
import com.example.lyra.sidereal.SiderealSentinelSettings
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraSurfaceVariant
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

/**
 * Neither button removes the dialog itself. The caller decides whether to stop showing it after
 * onDismiss or onSave fires. Until then, the dialog keeps its local edits on screen.
 */
@Composable
fun SiderealSentinelConfigDialog(
    currentSettings: SiderealSentinelSettings,
    onDismiss: () -> Unit,
    onSave: (SiderealSentinelSettings) -> Unit
) {
    // remember has no keys here, so each value is seeded from currentSettings once, when the
    // dialog enters composition. Recompositions keep the user's pending edits. If the caller
    // passes a different currentSettings while the dialog stays open, these values are not reset
    // to match it.
    var fgSeconds by remember { mutableStateOf(currentSettings.foregroundIntervalSeconds) }
    var bgMinutes by remember { mutableStateOf(currentSettings.backgroundIntervalMinutes) }
    // The four booleans below follow the same one-time seeding. Each one maps directly to one
    // Switch and to one field in the copy built on save.
    var notifyFlash by remember { mutableStateOf(currentSettings.notifyOnFlashDispatches) }
    var notifyWeather by remember { mutableStateOf(currentSettings.notifyOnSevereWeather) }
    var notifyMarket by remember { mutableStateOf(currentSettings.notifyOnMarketFlashCrash) }
    var voiceFg by remember { mutableStateOf(currentSettings.autoVoiceAnnounceInForeground) }

    // Each pair holds the interval in seconds and its chip label. 0L is the value stored when the
    // OFF chip is chosen. A chip is highlighted only when its value equals fgSeconds exactly. For
    // example, a stored value of 45 highlights no chip. Saving without tapping a chip keeps 45
    // unchanged, because the state is only rewritten by a tap.
    val fgOptions = listOf(
        30L to "30 SEC",
        60L to "60 SEC (STD)",
        120L to "2 MIN",
        300L to "5 MIN",
        0L to "OFF"
    )

    // Works the same as the foreground list, but the values are in minutes. 240L is the four-hour
    // chip and 0L is OFF. A stored value that isn't listed, such as 90, highlights no chip until
    // one is tapped.
    val bgOptions = listOf(
        15L to "15 MIN",
        30L to "30 MIN",
        60L to "60 MIN (STD)",
        120L to "2 HRS",
        240L to "4 HRS",
        0L to "OFF"
    )

    // Back presses and taps outside the dialog call the same onDismiss as the cancel button, so
    // they also drop any unsaved changes.
    Dialog(onDismissRequest = onDismiss) {
        // The border uses the same 12dp rounded shape as the card itself, so the gold outline
        // follows the card's corners instead of drawing a square frame.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraPrimaryGold, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // Scrolling lets the full form be reached when the dialog is taller than the window.
            // Because padding is applied before verticalScroll, the 20dp inset stays fixed around
            // the scrolling area.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Header section
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The content description is null because the title text beside the icon
                    // already says what the dialog is.
                    Icon(
                        imageVector = Icons.Default.Radar,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = lyraPrimaryGold
                    )
                    Column {
                        Text(
                            "SIDEREAL SENTINEL CONFIG",
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = lyraPrimaryGold,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.sp
                            )
                        )
                        Text(
                            "Automated surveillance & time-sensitive alerts",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = lyraTextSecondary,
                                fontSize = 11.sp
                            )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Foreground polling config
                Text(
                    "FOREGROUND LIVE POLLING (APP OPEN)",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = lyraSecondaryCyan,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                )
                Text(
                    "Refreshes live wire dispatches and asset tickers while working in Sidereal.",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = lyraTextSecondary,
                        fontSize = 10.sp
                    )
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Foreground chips
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each Pair is destructured into its value and label. The values in the list
                    // are distinct, so at most one chip matches fgSeconds. Tapping a chip writes
                    // its value into state, and the recomposition that follows moves the highlight
                    // to that chip.
                    fgOptions.forEach { (sec, label) ->
                        val isSelected = fgSeconds == sec
                        // The order of modifiers matters here. clip comes before background, so
                        // the fill gets rounded corners. The border is drawn after the fill, so it
                        // sits on top. clickable comes before padding, so the padded area is part
                        // of the tap target as well.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (isSelected) lyraPrimaryGold else lyraSurfaceVariant)
                                .border(1.dp, if (isSelected) lyraPrimaryGold else lyraBorder, RoundedCornerShape(6.dp))
                                .clickable { fgSeconds = sec }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // When a chip is selected, its label turns black with the heaviest
                            // weight on the gold fill. Otherwise it uses the primary text color
                            // and medium weight on the surface-variant fill.
                            Text(
                                text = label,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = if (isSelected) Color.Black else lyraTextPrimary,
                                    fontSize = 10.sp,
                                    fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium
                                )
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Background polling config
                Text(
                    "BACKGROUND SENTINEL (APP CLOSED)",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = lyraSecondaryCyan,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                )
                Text(
                    "Periodic background checks wake the device to detect critical events and fire alarms.",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = lyraTextSecondary,
                        fontSize = 10.sp
                    )
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Background chips
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Same selection logic as the foreground chips, but here the tap writes the
                    // minute value into bgMinutes. The two chip groups never share state.
                    bgOptions.forEach { (min, label) ->
                        val isSelected = bgMinutes == min
                        // This copies the foreground chip's modifier chain and order, so both
                        // groups look the same and have the same tap area.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (isSelected) lyraPrimaryGold else lyraSurfaceVariant)
                                .border(1.dp, if (isSelected) lyraPrimaryGold else lyraBorder, RoundedCornerShape(6.dp))
                                .clickable { bgMinutes = min }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = label,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = if (isSelected) Color.Black else lyraTextPrimary,
                                    fontSize = 10.sp,
                                    fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium
                                )
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Triggers section
                Text(
                    "TIME-SENSITIVE EVENT TRIGGERS",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = lyraSecondaryCyan,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Toggles
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all the width the switch doesn't use. Long
                    // descriptions wrap onto more lines instead of pushing the switch off the
                    // right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Notify on FLASH Wire Dispatches", color = lyraTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text("Immediate alarm on S2 Wire, NOAA, or USGS flash dispatches", color = lyraTextSecondary, fontSize = 10.sp)
                    }
                    // Toggling only changes notifyFlash locally. Nothing reaches the caller until
                    // save builds the new settings.
                    Switch(
                        checked = notifyFlash,
                        onCheckedChange = { notifyFlash = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = lyraAlertRed,
                            checkedTrackColor = lyraAlertRed.copy(alpha = 0.4f)
                        )
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This has the same layout as the row above, with weighted text on the left
                    // and the switch kept at the end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Notify on Severe Meteorological Warnings", color = lyraTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text("Tornado, hurricane, blizzard, or flash flood warnings", color = lyraTextSecondary, fontSize = 10.sp)
                    }
                    // This switch edits notifyWeather. Like the flash switch, it uses the red
                    // checked colors, with the track drawn at 40% alpha of the thumb color.
                    Switch(
                        checked = notifyWeather,
                        onCheckedChange = { notifyWeather = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = lyraAlertRed,
                            checkedTrackColor = lyraAlertRed.copy(alpha = 0.4f)
                        )
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted column keeps the market description from squeezing the switch,
                    // which has the same layout as the rows above.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Notify on Market Volatility / Flash Crashes", color = lyraTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text("Sudden macro liquidations and rapid asset volatility", color = lyraTextSecondary, fontSize = 10.sp)
                    }
                    // This switch edits only notifyMarket, which is written to
                    // notifyOnMarketFlashCrash on save.
                    Switch(
                        checked = notifyMarket,
                        onCheckedChange = { notifyMarket = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = lyraAlertRed,
                            checkedTrackColor = lyraAlertRed.copy(alpha = 0.4f)
                        )
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This row controls voiceFg, which is saved as autoVoiceAnnounceInForeground.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Voice Audio Readout in Foreground", color = lyraTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text("Automatically speaks newly arriving flash alerts when app is open", color = lyraTextSecondary, fontSize = 10.sp)
                    }
                    // Unlike the three notification switches, this one uses gold for its checked
                    // thumb and track instead of red.
                    Switch(
                        checked = voiceFg,
                        onCheckedChange = { voiceFg = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = lyraPrimaryGold,
                            checkedTrackColor = lyraPrimaryGold.copy(alpha = 0.4f)
                        )
                    )
                }

                Spacer(modifier = Modifier.height(22.dp))

                // Action controls
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel calls onDismiss directly, so pending chip and switch changes never
                    // reach onSave.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(6.dp)
                    ) { Text("CANCEL", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

                    // The state values are read when the button is clicked, so the most recent
                    // taps are included. Because copy is used, any settings fields not edited in
                    // this dialog keep their values from currentSettings. The six edited fields
                    // are replaced even if the user never changed them.
                    Button(
                        onClick = {
                            onSave(
                                currentSettings.copy(
                                    foregroundIntervalSeconds = fgSeconds,
                                    backgroundIntervalMinutes = bgMinutes,
                                    notifyOnFlashDispatches = notifyFlash,
                                    notifyOnSevereWeather = notifyWeather,
                                    notifyOnMarketFlashCrash = notifyMarket,
                                    autoVoiceAnnounceInForeground = voiceFg
                                )
                            )
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold)
                    ) {
                        // Black label text is set explicitly here because the button's container
                        // color is overridden to gold.
                        Text("SAVE CONFIG", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}
