/*
 * Lists the selectable AI backends, each with a label for display.
 */
package com.example.lyra.ai

enum class AiProvider(val displayName: String) {
    NONE("None (Deterministic Core)"),
    OPENAI("ChatGPT (OpenAI)"),
    GEMINI("Gemini (Google)"),
    CLAUDE("Claude (Anthropic)")
}
