/*
 * Room entity for the rent_payments table, one row per recorded rent payment, with status
 * defaulting to PAID.
 */
package com.example.lyra.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rent_payments")
data class RentPayment(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val year: Int,
    val month: Int,
    val paymentDate: String,
    val weekNumber: Int,
    val status: String = "PAID",
    val notes: String = ""
)
