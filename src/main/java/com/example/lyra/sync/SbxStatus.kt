/*
 * Holds a status report: text fields plus record counts; osintCount alone defaults to zero.
 */
package com.example.lyra.sync

data class SbxStatus(
    val status: String,
    val service: String,
    val serverTime: String,
    val host: String,
    val peopleCount: Int,
    val activeEventsCount: Int,
    val rentPaymentsCount: Int,
    val briefingsCount: Int,
    val osintCount: Int = 0
)
