/*
 * Holds one stored briefing; only id has a default.
 */
package com.example.lyra.data.models

data class BriefingRecord(
    val id: Long = 0,
    val timestamp: String,
    val precedence: String,
    val bluf: String,
    val fullText: String
)
