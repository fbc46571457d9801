/*
 * Immutable news record; as a data class it gets value equality, copy and toString.
 */
package com.example.lyra.core.vega.model

data class GoldbackNewsItem(
    val id: Long,
    val timestamp: String,
    val category: String,
    val headline: String,
    val body: String,
    val isGoldbackSpecific: Boolean
)
