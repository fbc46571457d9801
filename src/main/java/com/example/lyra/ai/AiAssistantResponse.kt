package com.example.lyra.ai

/**
 * Response yielded by the AI assistant engine containing the assistant message and executed actions.
 */
data class AiAssistantResponse(
    val reply: String,
    val executedActions: List<ExecutedAiAction>,
    val rawJson: String? = null
)
