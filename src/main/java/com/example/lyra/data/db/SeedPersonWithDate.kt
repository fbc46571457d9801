package com.example.lyra.data.db

import com.example.lyra.data.models.RelationshipClass

/**
 * A seeded person with a birthday. The year may be unknown; birthDateNotes then says so and becomes the
 * person's notes and the birthday's description.
 */
data class SeedPersonWithDate(
    val displayName: String,
    val fullName: String?,
    val relationshipClass: RelationshipClass,
    val month: Int,
    val day: Int,
    val year: Int?,
    val birthDateNotes: String = ""
) {
    val notes: String get() = birthDateNotes
}
