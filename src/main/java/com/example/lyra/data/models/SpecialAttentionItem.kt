/*
 * Room entity for a named item flagged for attention, with scope, category, optional date window
 * and exit condition, plus an isActive flag.
 */
package com.example.lyra.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only name lacks a default.
 */
@Entity(tableName = "special_attention_items")
data class SpecialAttentionItem(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val scope: AttentionScope = AttentionScope.BOTH,
    val category: AttentionCategory = AttentionCategory.TOPIC,
    val locationQuery: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val exitCondition: String? = null,
    val notes: String = "",
    val isActive: Boolean = true
)
