package com.example.lyra.theme

import androidx.compose.ui.graphics.Color

/**
 * ARGB hex literals: the leading FF byte makes every color fully opaque.
 */
val LyraBackground        = Color(0xFF0B0E14)  // Deep dark background
val LyraSurface           = Color(0xFF161B22)  // Card / panel surface
val LyraSurfaceVariant    = Color(0xFF21262D)  // Slightly lighter panel

/**
 * Accents pair with the dark on-colors in Theme.kt, so changing one may need its partner adjusted
 * for contrast.
 */
val LyraPrimaryGold       = Color(0xFFE5A93C)  // Gold — primary accent
val LyraSecondaryCyan     = Color(0xFF58A6FF)  // Secondary accent
val LyraTertiaryGreen     = Color(0xFF3FB950)  // Green — tertiary accent
val LyraAlertRed          = Color(0xFFF85149)  // Red — errors

val LyraTextPrimary       = Color(0xFFF0F6FC)  // Primary reading text
val LyraTextSecondary     = Color(0xFF8B949E)  // Muted secondary text
val LyraBorder            = Color(0xFF30363D)  // Subtle border lines
