package com.example.lyra.perigee

import java.time.LocalTime

/**
 * MedicineState holds the scheduled medicine time compared against the current time.
 */
data class MedicineState(
    val scheduledTime: LocalTime = LocalTime.of(1, 30), // 01:30 AM
    val currentTime: LocalTime,
    val isApproachingOrDue: Boolean,
    val summaryDisplay: String
)
