/*
 * Holds one chat message; sender defaults to USER and createdAt to construction time.
 */
package com.example.lyra.data.models

data class AiChatMessage(
    val id: Long = 0,
    val sender: String = "USER",
    val content: String,
    val actionsJson: String? = null,
    val timestamp: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
