/*
 * Pairs the domestic and international item lists built by getHomelandIntel.
 */
package com.example.lyra.sidereal

data class HomelandSnapshot(
    val domesticMatters: List<IntelItem>,
    val internationalMatters: List<IntelItem>
)
