/*
 * Room entity for a recurring month and day, optionally tied to a Person and a year, typed by a
 * dateType string that defaults to BIRTHDAY.
 */
package com.example.lyra.data.models

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SET_NULL keeps the date when its Person row is deleted and clears personId; the index on
 * personId supports that check.
 */
@Entity(
    tableName = "significant_dates",
    foreignKeys = [
        ForeignKey(
            entity = Person::class,
            parentColumns = ["id"],
            childColumns = ["personId"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [Index("personId")]
)
data class SignificantDate(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val personId: Long? = null,
    val dateType: String = "BIRTHDAY",
    val month: Int,
    val day: Int,
    val year: Int? = null, // optional
    val description: String = ""
)
