/*
 * Room row for a person with a required display name and relationship class; other fields are
 * optional.
 */
package com.example.lyra.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "persons")
data class Person(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val displayName: String,
    val fullName: String? = null,
    val relationshipClass: RelationshipClass,
    val notes: String = ""
)
