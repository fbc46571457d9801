package com.example.lyra.core.vega.policy

/**
 * Which kind of price a rate record holds.
 */
enum class PriceType {
    OFFICIAL_ALPINE_RATE
}
