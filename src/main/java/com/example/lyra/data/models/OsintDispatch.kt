/*
 * Stores one received dispatch as a row in the osint_dispatches table, tagged with its source and
 * precedence, and tracks read and starred state.
 */
package com.example.lyra.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room assigns the id on insert while it is 0, and createdAt defaults to the clock when the object
 * is built.
 */
@Entity(tableName = "osint_dispatches")
data class OsintDispatch(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: OsintSource = OsintSource.S2_WIRE,
    val dispatchId: String,       // source-local ID
    val title: String,
    val publishedAt: String,
    val precedence: OsintPriority = OsintPriority.ROUTINE,
    val bluf: String = "",        // Bottom Line Up Front
    val fullText: String = "",    // full dispatch body text
    val sourceUrl: String? = null,
    val tags: String = "",
    val isRead: Boolean = false,
    val isStarred: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
