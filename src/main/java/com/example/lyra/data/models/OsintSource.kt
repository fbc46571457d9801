/*
 * Enumerates the origins that a dispatch can be tagged with.
 */
package com.example.lyra.data.models

// ─────────────────────────────────────────────────────────────────
// OSINT SOURCE — dispatch origin classifications.
// ─────────────────────────────────────────────────────────────────

enum class OsintSource {
    /**
     * OsintDispatch uses this source when none is given.
     */
    S2_WIRE,
    SPACE_WEATHER,
    GEOHAZARD,
    NWS_REGIONAL_WX,
    CIVIL_EMERGENCY,
    COMMUNITY_INTEL,
    INTEL_BRIEF,
    TWITTER_X,
    CUSTOM
}
