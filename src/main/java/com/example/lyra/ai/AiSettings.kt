/*
 * Holds the AI configuration. effectiveModel prefers a trimmed, non-blank custom model, then the
 * provider's built-in default, and returns an empty string for NONE.
 */
package com.example.lyra.ai

data class AiSettings(
    val isEnabled: Boolean = false,
    val provider: AiProvider = AiProvider.NONE,
    val apiKey: String = "",
    val customModel: String? = null
) {
    val effectiveModel: String
        get() = when {
            !customModel.isNullOrBlank() -> customModel.trim()
            provider == AiProvider.OPENAI -> "gpt-4o-mini"
            provider == AiProvider.GEMINI -> "gemini-3.5-flash"
            provider == AiProvider.CLAUDE -> "claude-3-5-haiku-20241022"
            else -> ""
        }
}
