/*
 * Ranks triage tiers by sortOrder, FLASH first at 1, each with a display label.
 */
package com.example.lyra.sidereal

enum class TriageTier(val label: String, val sortOrder: Int) {
    FLASH("CRITICAL // FLASH", 1),
    PRIORITY("TACTICAL PRIORITY", 2),
    ROUTINE("SITUATIONAL AWARENESS", 3)
}
