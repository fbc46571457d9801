/*
 * Builds one weather report per tracked location by trying public weather sources in a fixed
 * order, falling back to a canned report when all of them fail. fetchAllWeather picks the
 * locations and fetches them one after another on the IO dispatcher. fetchWeatherForLocation runs
 * the chain: weather.gov forecast, then wttr.in by coordinates, then wttr.in by name, then a
 * static report. Each source method catches its own errors and returns null, and that null is the
 * only signal that moves the chain to its next step. Every report gets its comment text from
 * generateWeatherComment, and the object keeps no mutable state between calls.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.TrackedWeatherLocation
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Singleton holding only constants, so its methods can be called from any coroutine without
 * coordination.
 */
object WeatherService {
    /**
     * Sent with each weather.gov request (points, forecast and alerts); the wttr.in request sets
     * its own User-Agent instead.
     */
    private const val USER_AGENT = "LYRA-Assistant/1.0 (Android; contact: user@assistant.example)"

    /** The default Sector coordinates */
    val DEFAULT_LOCATIONS = listOf(
        TrackedWeatherLocation(
            name = "21122 (Pasadena, MD)",
            identifier = "HOME",
            latitude = 39.1173,
            longitude = -76.5169,
            notes = "Local Home Operational Base"
        ),
        TrackedWeatherLocation(
            name = "Silsbee, TX (Alex's home)",
            identifier = "SILSBEE",
            latitude = 30.3499,
            longitude = -94.1782,
            notes = "Alex's home"
        ),
        TrackedWeatherLocation(
            name = "Chillicothe, OH (Jordan Lee's home)",
            identifier = "CHILLICOTHE",
            latitude = 39.3331,
            longitude = -82.9824,
            notes = "Jordan Lee's home"
        ),
        TrackedWeatherLocation(
            name = "New Hampshire (Southern/Central)",
            identifier = "NH",
            latitude = 42.9956,
            longitude = -71.4548,
            notes = "New Hampshire general horizon"
        )
    )

    /** Fetches real-time weather reports for all configured defaults or specified custom locations */
    suspend fun fetchAllWeather(customLocations: List<TrackedWeatherLocation>? = null): List<LocationWeatherReport> = withContext(Dispatchers.IO) {
        // A null or empty argument means the four built-in locations are used as they are, with no
        // isActive filter applied to them.
        val targets = if (customLocations.isNullOrEmpty()) {
            DEFAULT_LOCATIONS
        } else {
            // If every custom location is inactive, targets is empty and the result is an empty
            // list rather than the defaults.
            customLocations.filter { it.isActive }
        }
        val reports = mutableListOf<LocationWeatherReport>()
        // Locations are fetched one at a time, so the total time is the sum of each location's
        // network attempts, and report order matches target order.
        for (loc in targets) {
            reports.add(fetchWeatherForLocation(loc))
        }
        reports
    }

    /**
     * Always returns a report, never null: the last step builds a static one when every network
     * source fails.
     */
    private suspend fun fetchWeatherForLocation(loc: TrackedWeatherLocation): LocationWeatherReport {
        // Resolve exact coordinates via geocoding fallback if 0,0
        var lat = loc.latitude
        var lon = loc.longitude
        // Only the exact pair (0.0, 0.0) counts as unset coordinates; if geocoding returns null,
        // the zeros stay and the coordinate-based steps below are skipped.
        if (lat == 0.0 && lon == 0.0) {
            val resolved = GeocodingService.resolveCoordinates(null, loc.name)
            if (resolved != null) {
                lat = resolved.first
                lon = resolved.second
            }
        }

        // Both values must be non-zero for the coordinate sources to run; otherwise control goes
        // straight to the name-based wttr.in lookup.
        if (lat != 0.0 && lon != 0.0) {
            // Step 1: Try the NWS API
            val nwsResult = tryNwsWeather(lat, lon, loc)
            if (nwsResult != null) {
                return nwsResult
            }
            // Step 2: Fallback to wttr.in global weather API using coordinates
            val globalResult = fetchGlobalWeather("$lat,$lon", loc)
            if (globalResult != null) {
                return globalResult
            }
        }

        // Step 3: Fallback directly to wttr.in global weather API using location name
        val nameResult = fetchGlobalWeather(loc.name, loc)
        // The name is passed through unchanged, so fetchGlobalWeather's query cleaning decides
        // what is actually sent.
        if (nameResult != null) {
            return nameResult
        }

        // Step 4: Static fallback report when every lookup fails
        val fallbackForecast = if (loc.notes.isNotBlank()) loc.notes else "Fair to partly cloudy conditions"
        // The fixed 70 is above the freezing and heat thresholds, so the comment can only be
        // non-empty if the notes text contains one of the forecast keywords.
        val fallbackTemp = 70
        return LocationWeatherReport(
            locationName = loc.name,
            identifier = loc.identifier,
            currentTemp = "${fallbackTemp}°F",
            forecastSummary = "TODAY: $fallbackForecast.",
            outlookSummary = "Atmospheric ridge persisting; conditions expected to remain steady with no notable storm fronts predicted over next 48-72h.",
            analystComment = generateWeatherComment(loc.name, fallbackTemp, fallbackForecast)
        )
    }

    /** Attempt fetch using NWS weather.gov APIs (no API key required) */
    private fun tryNwsWeather(lat: Double, lon: Double, loc: TrackedWeatherLocation): LocationWeatherReport? {
        // Any exception, including a missing "properties", "forecast" or "periods" key (those use
        // get* rather than opt*), becomes null so the caller moves on to wttr.in.
        return try {
            // First fetch point metadata
            val pointUrl = URL("https://api.weather.gov/points/$lat,$lon")
            // First request: the points endpoint maps the coordinates to the forecast URL and
            // forecast zone used by the next two requests.
            val conn = pointUrl.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Accept", "application/geo+json")
            conn.connectTimeout = 3500
            conn.readTimeout = 3500

            // Any status other than 200 ends the NWS attempt here, before the alerts or forecast
            // requests are made.
            if (conn.responseCode != 200) return null

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val pointJson = JSONObject(response)
            val props = pointJson.getJSONObject("properties")
            val forecastUrlStr = props.getString("forecast")
            // The zone ID is the last path segment of the forecastZone URL; alert failures yield
            // an empty list and never abort the forecast.
            val alerts = fetchZoneAlerts(props.optString("forecastZone").substringAfterLast('/'))

            // Fetch actual detailed forecast
            val forecastUrl = URL(forecastUrlStr)
            val forecastConn = forecastUrl.openConnection() as HttpURLConnection
            forecastConn.requestMethod = "GET"
            forecastConn.setRequestProperty("User-Agent", USER_AGENT)
            forecastConn.setRequestProperty("Accept", "application/geo+json")
            forecastConn.connectTimeout = 3500
            forecastConn.readTimeout = 3500

            // Status is checked on the second connection too, so a valid point with an unavailable
            // forecast still falls back.
            if (forecastConn.responseCode != 200) return null

            val forecastText = forecastConn.inputStream.bufferedReader().use { it.readText() }
            val forecastJson = JSONObject(forecastText)
            val forecastProps = forecastJson.getJSONObject("properties")
            val periods = forecastProps.getJSONArray("periods")

            // Period 0 supplies the current temperature and detailed text; later periods only feed
            // the outlook.
            if (periods.length() > 0) {
                val firstPeriod = periods.getJSONObject(0)
                val name = firstPeriod.optString("name", "Today")
                val temp = firstPeriod.optInt("temperature", 70)
                val tempUnit = firstPeriod.optString("temperatureUnit", "F")
                val desc = firstPeriod.optString("detailedForecast", "")

                // Scan upcoming periods for notable events (precipitation, storms, wind)
                val upcomingNotables = mutableListOf<String>()
                // Matching is a case-insensitive substring test on each period's shortForecast, so
                // "Rain Showers Likely" matches both "rain" and "showers".
                val keywords = listOf("storm", "thunderstorm", "rain", "showers", "snow", "ice", "sleet", "freeze", "frost", "wind", "gust", "gale", "flood", "tornado", "hail")
                // Caps the scan at five periods. With 14 periods, maxPeriods is 5 and indices 1 to
                // 4 are checked; with a single period the loop does not run.
                var maxPeriods = minOf(periods.length(), 5)
                for (i in 1 until maxPeriods) {
                    val p = periods.getJSONObject(i)
                    val pName = p.optString("name", "")
                    val pShort = p.optString("shortForecast", "")
                    val pTemp = p.optInt("temperature", 70)
                    val pUnit = p.optString("temperatureUnit", "F")
                    
                    // One keyword is enough to list a period, and each period is listed at most
                    // once however many keywords it contains.
                    val hasKeyword = keywords.any { pShort.contains(it, ignoreCase = true) }
                    if (hasKeyword) {
                        upcomingNotables.add("$pName: $pShort ($pTemp°$pUnit)")
                    }
                }

                // Notables take priority; otherwise the steady outlook names the last scanned
                // period, e.g. index 4 when five or more periods exist.
                val outlook = if (upcomingNotables.isNotEmpty()) {
                    "Notable weather predicted ahead: ${upcomingNotables.joinToString("; ")}."
                } else {
                    // With only one period there is no later period to name, so the fixed phrase
                    // "coming days" is used.
                    val endPeriod = if (maxPeriods > 1) periods.getJSONObject(maxPeriods - 1).optString("name", "mid-week") else "coming days"
                    "Conditions expected to continue steady and seasonable through $endPeriod with no severe storms or precipitation fronts predicted."
                }

                LocationWeatherReport(
                    locationName = loc.name,
                    identifier = loc.identifier,
                    currentTemp = "$temp°$tempUnit",
                    forecastSummary = "$name: $desc",
                    outlookSummary = outlook,
                    alerts = alerts,
                    analystComment = generateWeatherComment(loc.name, temp, desc)
                )
            } else {
                null
            }
        } catch (e: Exception) {
            // Swallowing the error here is what lets fetchWeatherForLocation try the next source.
            null
        }
    }

    /** NWS's active alerts for a forecast zone, one headline (or event name) each; none when the request fails. */
    private fun fetchZoneAlerts(zone: String): List<String> {
        // Returns headline strings only; an empty list means either no active alerts or a failed
        // request, and callers cannot tell which.
        return try {
            val conn = URL("https://api.weather.gov/alerts/active?zone=$zone").openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Accept", "application/geo+json")
            conn.connectTimeout = 3500
            conn.readTimeout = 3500
            // Non-200 responses give an empty list instead of null, so the forecast report is
            // still built.
            if (conn.responseCode != 200) return emptyList()
            // Features without a properties object are dropped by mapNotNull, so the list can be
            // shorter than the features array.
            val features = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getJSONArray("features")
            (0 until features.length()).mapNotNull { features.getJSONObject(it).optJSONObject("properties") }.map { alert ->
                // NWS sends "headline": null for some alerts; optString would give "null".
                (if (alert.isNull("headline")) "" else alert.optString("headline")).ifBlank { alert.optString("event", "Weather Alert") }
            }
        } catch (e: Exception) {
            // Any parse or network error is reported as no alerts.
            emptyList()
        }
    }

    /** Attempt fetch using wttr.in (no key, supports coordinates) */
    private fun fetchGlobalWeather(query: String, loc: TrackedWeatherLocation): LocationWeatherReport? {
        // Returns null on a non-200 status, a missing current_condition array, or any exception,
        // letting the caller move to its next step.
        return try {
            // Process query: if it's coordinates, use as-is; otherwise, extract location name from phrases like "on the potential weather for the coming days for Conway, Arkansas"
            val cleanQuery = if (query.contains(",")) {
                // Pure decimal pairs like "39.1173,-76.5169" (the form produced by "$lat,$lon")
                // are sent unchanged.
                val isCoords = query.matches(Regex("^-?\\d+(\\.\\d+)?,-?\\d+(\\.\\d+)?$"))
                if (isCoords) {
                    query
                } else {
                    // Removes one leading "on ...," clause, case-insensitively. Example: "on the
                    // weather for Conway, Arkansas" becomes "Arkansas", since the clause ends at
                    // the first comma; names without that prefix pass through unchanged.
                    query.replace(Regex("(?i)^on\\s+[^,]+,\\s*"), "").trim()
                }
            } else {
                query
            }

            // URL-encoding turns the comma into %2C and spaces into '+', keeping the query a
            // single path segment.
            val encodedQuery = URLEncoder.encode(cleanQuery, "UTF-8")
            // format=j1 asks wttr.in for its JSON report; its numeric fields come back as strings,
            // hence optString below.
            val url = URL("https://wttr.in/$encodedQuery?format=j1")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "curl/7.68.0")
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 4000
            conn.readTimeout = 4000

            // Non-200 responses return null without reading the body.
            if (conn.responseCode != 200) return null

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)

            // Without at least one current_condition entry there is no current reading, so the
            // whole attempt returns null.
            val currentCondition = json.optJSONArray("current_condition")
            if (currentCondition != null && currentCondition.length() > 0) {
                val current = currentCondition.getJSONObject(0)
                // Fallback defaults fill in missing fields, and feels-like falls back to the
                // actual temperature.
                val tempF = current.optString("temp_F", "70")
                val feelsLikeF = current.optString("FeelsLikeF", tempF)
                val humidity = current.optString("humidity", "50")
                val windMph = current.optString("windspeedMiles", "5")
                val weatherDescArr = current.optJSONArray("weatherDesc")
                val desc = if (weatherDescArr != null) {
                    weatherDescArr.getJSONObject(0).optString("value", "Clear")
                } else {
                    "Fair"
                }

                // Get daily forecasts
                var highLow = ""
                // Stays at this default when the weather array is missing or has only one day,
                // since the scan below needs a second entry.
                var outlook = "Conditions expected to persist steady with seasonal temperatures over the next 48 hours."

                val weatherJsonArray = json.optJSONArray("weather")
                // Entry 0 is today and gives only the high/low; entries 1 and 2 are scanned for
                // the outlook.
                if (weatherJsonArray != null && weatherJsonArray.length() > 0) {
                    val todayWeather = weatherJsonArray.getJSONObject(0)
                    val maxF = todayWeather.optString("maxtempF", tempF)
                    val minF = todayWeather.optString("mintempF", tempF)

                    highLow = " High ${maxF}°F, Low ${minF}°F."

                    // Scan the next 2 days of forecasts for precipitation, rain, snow, storms
                    if (weatherJsonArray.length() > 1) {
                        val futureNotables = mutableListOf<String>()
                        // Scans at most two future days: indices 1 and 2 when three or more days
                        // exist, only index 1 when exactly two do.
                        for (dayIdx in 1 until minOf(weatherJsonArray.length(), 3)) {
                            val dayObj = weatherJsonArray.getJSONObject(dayIdx)
                            val dayLabel = if (dayIdx == 1) "Tomorrow" else "Day after tomorrow"
                            val dayMax = dayObj.optString("maxtempF", "")
                            val dayMin = dayObj.optString("mintempF", "")

                            // Look through hourly forecasts for this day to find max chance of rain, snow, or thunder
                            val hourly = dayObj.optJSONArray("hourly")
                            // Per-day accumulators, reset for each day.
                            var maxPrecip = 0
                            var isThunder = false
                            var dayDesc = ""
                            if (hourly != null) {
                                for (h in 0 until hourly.length()) {
                                    val hObj = hourly.getJSONObject(h)
                                    // Missing or non-numeric chances count as 0 rather than
                                    // failing the parse.
                                    val rainChance = hObj.optString("chanceofrain", "0").toIntOrNull() ?: 0
                                    val thunderChance = hObj.optString("chanceofthunder", "0").toIntOrNull() ?: 0
                                    val snowChance = hObj.optString("chanceofsnow", "0").toIntOrNull() ?: 0
                                    
                                    // Takes the largest of the three chances for each hour.
                                    // Example: rain 10, 45, 30 across three hours with no thunder
                                    // or snow gives maxPrecip 45.
                                    val highestChance = maxOf(rainChance, maxOf(thunderChance, snowChance))
                                    if (highestChance > maxPrecip) maxPrecip = highestChance
                                    // A thunder chance over 20 marks the day notable even when
                                    // maxPrecip stays under 40.
                                    if (thunderChance > 20) isThunder = true

                                    val hWeatherDescArr = hObj.optJSONArray("weatherDesc")
                                    val hDesc = if (hWeatherDescArr != null) {
                                        hWeatherDescArr.getJSONObject(0).optString("value", "")
                                    } else {
                                        ""
                                    }
                                    // Keeps the first non-blank hourly description, but any later
                                    // hour whose highest chance exceeds 40 replaces it, so the
                                    // last such hour's text wins.
                                    if (hDesc.isNotBlank() && (dayDesc.isBlank() || highestChance > 40)) {
                                        dayDesc = hDesc
                                    }
                                }
                            }

                            // Determine if there are notable events (>= 40% chance of precipitation/storms, or thunder)
                            val hasNotable = maxPrecip >= 40 || isThunder
                            // Days without a notable event are left out; a notable day with no
                            // description is labelled "Precipitation".
                            if (hasNotable) {
                                val displayDesc = if (dayDesc.isNotBlank()) dayDesc else "Precipitation"
                                futureNotables.add("$dayLabel: $displayDesc ($maxPrecip% chance, High $dayMax°F / Low $dayMin°F)")
                            }
                        }

                        // The steady message falls back to tomorrow's range, defaulting to 60°F to
                        // 75°F when those fields are missing.
                        outlook = if (futureNotables.isNotEmpty()) {
                            "Notable weather predicted ahead: ${futureNotables.joinToString("; ")}."
                        } else {
                            val tomorrowMax = weatherJsonArray.getJSONObject(1).optString("maxtempF", "75")
                            val tomorrowMin = weatherJsonArray.getJSONObject(1).optString("mintempF", "60")
                            "Conditions expected to continue steady with temperatures between ${tomorrowMin}°F and ${tomorrowMax}°F and dry skies over next 48-72 hours."
                        }
                    }
                }

                // highLow is empty or begins with a space, so the sentence reads correctly whether
                // or not daily data was present.
                val forecastSummary = "CURRENT: $desc (Feels like ${feelsLikeF}°F).$highLow Wind ${windMph}mph, Humidity ${humidity}%."

                // A non-numeric temp_F is treated as 70 for the comment only; the displayed
                // temperature keeps the raw string.
                LocationWeatherReport(
                    locationName = loc.name,
                    identifier = loc.identifier,
                    currentTemp = "${tempF}°F",
                    forecastSummary = forecastSummary,
                    outlookSummary = outlook,
                    analystComment = generateWeatherComment(loc.name, tempF.toIntOrNull() ?: 70, desc)
                )
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns an empty string when nothing notable applies. Because the forecast-text checks come
     * first, a matching forecast always overrides the temperature checks.
     */
    private fun generateWeatherComment(location: String, temp: Int, forecast: String): String {
        // The first matching branch wins. Example: "Heavy Snow" at 20 degrees gives the
        // adverse-front message, not the sub-freezing one.
        return when {
            forecast.contains("warning", ignoreCase = true) ||
            forecast.contains("tornado", ignoreCase = true) ||
            forecast.contains("flood", ignoreCase = true) -> 
                "Severe weather warning in effect for sector; monitor emergency channels."
            forecast.contains("storm", ignoreCase = true) ||
            forecast.contains("heavy rain", ignoreCase = true) ||
            forecast.contains("ice", ignoreCase = true) ||
            forecast.contains("snow", ignoreCase = true) ->
                "Adverse weather front active; travel and outdoor operations may be impacted."
            // Thresholds are plain numbers applied to whatever unit the temperature arrived in;
            // the fixed 70 fallback triggers neither.
            temp <= 32 -> "Sub-freezing temperatures recorded; monitor heating systems and vehicle readiness."
            temp >= 100 -> "Extreme heat conditions recorded; hydration and heat mitigation protocol advised."
            else -> ""
        }
    }
}
