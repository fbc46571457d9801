/*
 * Wraps content in MaterialTheme with a fixed dark color scheme built from the Lyra palette and
 * the shared Typography.
 */
package com.example.lyra.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The on* entries color content drawn over the matching role, so changing a role's color may need
 * its on* partner changed too.
 */
private val LyraDarkColorScheme = darkColorScheme(
    primary          = LyraPrimaryGold,
    onPrimary        = Color(0xFF1E1500),
    secondary        = LyraSecondaryCyan,
    onSecondary      = Color(0xFF001D3D),
    tertiary         = LyraTertiaryGreen,
    onTertiary       = Color(0xFF002204),
    background       = LyraBackground,
    onBackground     = LyraTextPrimary,
    surface          = LyraSurface,
    onSurface        = LyraTextPrimary,
    surfaceVariant   = LyraSurfaceVariant,
    onSurfaceVariant = LyraTextSecondary,
    error            = LyraAlertRed,
    onError          = Color.White,
    outline          = LyraBorder
)

/**
 * Always applies the dark scheme; the system's light or dark setting is never checked.
 */
@Composable
fun LYRATheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LyraDarkColorScheme,
        typography  = Typography,
        content     = content
    )
}
