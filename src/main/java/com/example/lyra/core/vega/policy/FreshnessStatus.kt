package com.example.lyra.core.vega.policy

/**
 * How recently a rate record was confirmed.
 */
enum class FreshnessStatus {
    RECENTLY_VERIFIED
}
