/*
 * One person record exchanged with SBX, relationshipClass kept as text.
 */
package com.example.lyra.sync

data class SyncPerson(
    val id: Long,
    val displayName: String,
    val fullName: String?,
    val relationshipClass: String,
    val notes: String,
    val month: Int,
    val day: Int,
    val year: Int?
)
