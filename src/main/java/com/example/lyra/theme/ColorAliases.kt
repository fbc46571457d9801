package com.example.lyra.theme

/**
 * Names the ui/ files import, each mapped onto the palette of Color.kt (a file of its own: the
 * lowercase names would clash with Color.kt's getters on the JVM).
 */
val lyraBackground        = LyraBackground
val lyraSurface           = LyraSurface
val lyraSurfaceVariant    = LyraSurfaceVariant
val lyraPrimaryGold       = LyraPrimaryGold
val lyraSecondaryCyan     = LyraSecondaryCyan
val lyraTertiaryGreen     = LyraTertiaryGreen
val lyraAlertRed          = LyraAlertRed
val lyraTextPrimary       = LyraTextPrimary
val lyraTextSecondary     = LyraTextSecondary
val lyraBorder            = LyraBorder

val lyraAccent            = LyraPrimaryGold
val lyraAccentGreen       = LyraTertiaryGreen
val lyraError             = LyraAlertRed
val lyraErrorRed          = LyraAlertRed
val lyraOutline           = LyraBorder
val lyraOutlineVariant    = LyraSurfaceVariant
val lyraOnSurfaceMuted    = LyraTextSecondary
val lyraMutedLabel        = LyraTextSecondary
val LyraOnSurfaceVariant  = LyraTextSecondary
val LyraCyanSuccess       = LyraSecondaryCyan
val LyraQuantumPurple     = LyraTertiaryGreen
