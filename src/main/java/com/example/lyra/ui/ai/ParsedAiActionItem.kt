/*
 * Immutable holder for one parsed item: type, title, optional date and time strings, and display
 * text.
 */
package com.example.lyra.ui.ai

data class ParsedAiActionItem(
    val type: String,
    val title: String,
    val date: String?,
    val startDate: String?,
    val endDate: String?,
    val time: String?,
    val displayText: String
)
