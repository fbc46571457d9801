/*
 * Weather report for one location, with temperature and forecast as preformatted text; outlook,
 * alerts and comment default to empty.
 */
package com.example.lyra.sidereal

data class LocationWeatherReport(
    val locationName: String,
    val identifier: String,
    val currentTemp: String, // "24.6°C"
    val forecastSummary: String, // "Sunny, Clear Horizons"
    val outlookSummary: String = "",
    val alerts: List<String> = emptyList(),
    val analystComment: String = ""
)
