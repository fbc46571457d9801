/*
 * Immutable value pairing a location or topic with its summary and analyst comment.
 */
package com.example.lyra.sidereal

data class IntelItem(
    val locationOrTopic: String,
    val summary: String,
    val analystComment: String
)
