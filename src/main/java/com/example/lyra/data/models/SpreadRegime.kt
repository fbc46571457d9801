/*
 * Three spread regimes, each pairing a display label with a hex badge color string.
 */
package com.example.lyra.data.models

enum class SpreadRegime(val label: String, val badgeColorHex: String) {
    EXPANDED("SPREAD EXPANDED", "#00F0FF"),
    EQUILIBRIUM("EQUILIBRIUM", "#00FF66"),
    COMPRESSED("SPREAD COMPRESSED", "#FF3366")
}
