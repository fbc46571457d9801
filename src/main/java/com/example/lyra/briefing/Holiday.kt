package com.example.lyra.briefing

/**
 * Fields are stored as given, with no range check on month or day.
 */
data class Holiday(val month: Int, val day: Int, val name: String, val desc: String)
