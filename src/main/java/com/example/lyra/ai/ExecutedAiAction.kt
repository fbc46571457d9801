package com.example.lyra.ai

/**
 * Action carried out by the AI assistant while interpreting chat commands.
 */
data class ExecutedAiAction(
    val type: String,
    val title: String,
    val details: String
)
