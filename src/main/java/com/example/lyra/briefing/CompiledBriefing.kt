/*
 * Immutable record of one compiled briefing; timestamp, precedence, bluf and Markdown text are
 * required, and AI fields default to unenhanced.
 */
package com.example.lyra.briefing

import com.example.lyra.ai.AiProvider

data class CompiledBriefing(
    val timestampFormatted: String,
    val precedence: String,
    val bluf: String,
    val fullMarkdownText: String, 
    val finalAnalystComments: String = "",
    val isAiEnhanced: Boolean = false,
    val aiProvider: AiProvider = AiProvider.NONE,
    val aiModel: String? = null,
    val aiError: String? = null
)
