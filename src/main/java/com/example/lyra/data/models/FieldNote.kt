/*
 * Holds a titled note with a category, a tags string and a pin flag; only title and content lack
 * defaults.
 */
package com.example.lyra.data.models

data class FieldNote(
    val id: Long = 0,
    val timestamp: String = "",
    val date: String = "",
    val title: String,
    val content: String,
    val category: String = "GENERAL",
    val tags: String = "",
    val isPinned: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
