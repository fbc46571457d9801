/*
 * Six submenus, each with a title string; SOUND_MONEY is a second name for VEGA, not a seventh
 * entry.
 */
package com.example.lyra.ui.sidereal

enum class SiderealSubmenu(val title: String) {
    TRIAGE("⚡ PRIORITY TRIAGE"),
    FULL("FULL HORIZON"),
    WIRE("OSINT WIRE"),
    WEATHER("WEATHER"),
    MARKETS("FINANCIAL"),
    VEGA("⭐ VEGA // SPECIE MATRIX");

    @Suppress("ktlint:standard:property-naming")
    companion object {
        val SOUND_MONEY = VEGA
    }
}
