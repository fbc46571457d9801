/*
 * Stand-ins for the weather services WeatherService calls:
 *   NWS (api.weather.gov)  GET /points/{lat},{lon} -> properties.{gridId, gridX, gridY, forecast (URL), forecastZone,
 *        relativeLocation} of the place in the data nearest the point (within half a degree), else 404 problem;
 *        GET /gridpoints/{office}/{x},{y}/forecast -> properties.periods[] {number, name, startTime, endTime,
 *        isDaytime, temperature, temperatureUnit, windSpeed, shortForecast, detailedForecast}, named from the
 *        "asOf" day (Today, Tonight, then weekdays). The same host's /alerts and /products go to IntelStandIns.
 *   wttr.in                GET /{lat,lon or place name}?format=j1 -> current_condition[0], weather[0..2] (dates from
 *        "asOf", hourly[] every 3 hours shaped from the day's high/low and chances), nearest_area, request;
 *        a place not in the data -> 404 "Unknown location".
 * Data ("weather" in stubs/data/standins.json): places with names, coordinates, NWS office/grid/zone, forecast
 * periods (day, night, ...), current conditions and three days.
 */
package stubs

import java.net.URLDecoder
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object WeatherStandIns {
    private const val NWS = "https://api.weather.gov"

    fun install() {
        StandIns.register("api.weather.gov", ::nws)
        StandIns.register("wttr.in", ::wttr)
    }

    private fun places(): List<JSONObject> = StandIns.data.optJSONObject("weather")?.optJSONArray("places")
        ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

    private fun near(lat: Double, lon: Double) = places()
        .filter { abs(it.getDouble("lat") - lat) <= 0.5 && abs(it.getDouble("lon") - lon) <= 0.5 }
        .minByOrNull { abs(it.getDouble("lat") - lat) + abs(it.getDouble("lon") - lon) }

    /** The problem+json NWS answers errors with. */
    fun problem(status: Int, title: String, detail: String) = StandIns.Response(
        status,
        JSONObject().put("type", "https://api.weather.gov/problems/$title".replace(" ", ""))
            .put("title", title).put("status", status).put("detail", detail).toString(),
        "application/problem+json"
    )

    private fun nws(req: StandIns.Request): StandIns.Response {
        val path = req.path
        if (path.startsWith("/alerts") || path.startsWith("/products")) return IntelStandIns.nws(req)
        // Unlike the real NWS /points endpoint, which answers for any point it covers, this one
        // answers only for a place in the data within half a degree of both coordinates, picking
        // the one with the smallest summed difference, and gives a 404 problem for any other
        // point.
        Regex("/points/(-?[0-9.]+),(-?[0-9.]+)").matchEntire(path)?.let { m ->
            val place = near(m.groupValues[1].toDouble(), m.groupValues[2].toDouble())
                ?: return problem(404, "Invalid Point", "Unable to provide data for requested point ${m.groupValues[1]},${m.groupValues[2]}")
            return StandIns.json(point(place))
        }
        Regex("/gridpoints/([A-Z]{3})/(\\d+),(\\d+)/forecast").matchEntire(path)?.let { m ->
            val place = places().firstOrNull {
                it.getString("office") == m.groupValues[1] && it.getJSONArray("grid").let { g ->
                    g.getInt(0) == m.groupValues[2].toInt() && g.getInt(1) == m.groupValues[3].toInt()
                }
            } ?: return problem(404, "Not Found", "Grid point ${m.groupValues[1]}/${m.groupValues[2]},${m.groupValues[3]} has no forecast")
            return StandIns.json(forecast(place))
        }
        return problem(404, "Not Found", "No route for $path")
    }

    private fun point(place: JSONObject): JSONObject {
        val office = place.getString("office")
        val grid = place.getJSONArray("grid")
        return JSONObject()
            .put("id", "$NWS/points/${place.getDouble("lat")},${place.getDouble("lon")}")
            .put("properties", JSONObject()
                .put("gridId", office).put("gridX", grid.getInt(0)).put("gridY", grid.getInt(1))
                .put("forecast", "$NWS/gridpoints/$office/${grid.getInt(0)},${grid.getInt(1)}/forecast")
                .put("forecastHourly", "$NWS/gridpoints/$office/${grid.getInt(0)},${grid.getInt(1)}/forecast/hourly")
                .put("forecastZone", "$NWS/zones/forecast/${place.getString("zone")}")
                .put("timeZone", place.getString("tz"))
                .put("relativeLocation", JSONObject().put("properties",
                    JSONObject().put("city", place.getString("city")).put("state", place.getString("state")))))
    }

    private fun forecast(place: JSONObject): JSONObject {
        val zone = ZoneId.of(place.getString("tz"))
        val today = StandIns.asOf.atZone(zone).toLocalDate()
        val data = place.getJSONArray("periods")
        val periods = JSONArray()
        for (i in 0 until data.length()) {
            val p = data.getJSONObject(i)
            val day = today.plusDays((i / 2).toLong())
            val isDaytime = i % 2 == 0
            val weekday = day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)
            // The real NWS names its first periods by the time of day (for example "This
            // Afternoon" or "Overnight") and starts the first one at the current time; here the
            // names are always Today, Tonight, then weekday and "weekday Night", and each period
            // starts at 06:00 or 18:00 local time and runs 12 hours.
            val name = when {
                i == 0 -> "Today"
                i == 1 -> "Tonight"
                isDaytime -> weekday
                else -> "$weekday Night"
            }
            val start = if (isDaytime) day.atTime(6, 0).atZone(zone) else day.atTime(18, 0).atZone(zone)
            periods.put(JSONObject()
                .put("number", i + 1).put("name", name)
                .put("startTime", start.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                .put("endTime", start.plusHours(12).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                .put("isDaytime", isDaytime)
                .put("temperature", p.getInt("temp")).put("temperatureUnit", "F")
                .put("windSpeed", p.optString("wind", "5 mph"))
                .put("shortForecast", p.getString("short"))
                .put("detailedForecast", p.getString("detail")))
        }
        return JSONObject().put("properties", JSONObject()
            .put("updated", StandIns.asOf.toString()).put("units", "us").put("periods", periods))
    }

    private fun wttr(req: StandIns.Request): StandIns.Response {
        val query = URLDecoder.decode(req.path.removePrefix("/"), "UTF-8").trim()
        val coords = Regex("(-?[0-9.]+),(-?[0-9.]+)").matchEntire(query)
        val place = if (coords != null) {
            near(coords.groupValues[1].toDouble(), coords.groupValues[2].toDouble())
        } else {
            places().firstOrNull { p ->
                val names = p.getJSONArray("names")
                query.isNotEmpty() && (0 until names.length()).map { names.getString(it) }
                    .any { query.contains(it, ignoreCase = true) || it.contains(query, ignoreCase = true) }
            }
        }
        // wttr.in answers requests without format=j1 in text formats, but here any such request
        // gets this 404, even for a known place.
        if (place == null || req.query["format"] != "j1") {
            return StandIns.Response(404, "Unknown location; please try ~$query\n", "text/plain")
        }
        val now = place.getJSONObject("current")
        val current = JSONObject()
            .put("temp_F", now.getInt("tempF").toString()).put("temp_C", celsius(now.getInt("tempF")))
            .put("FeelsLikeF", now.getInt("feelsF").toString()).put("FeelsLikeC", celsius(now.getInt("feelsF")))
            .put("humidity", now.getInt("humidity").toString())
            .put("windspeedMiles", now.getInt("windMph").toString())
            .put("windspeedKmph", (now.getInt("windMph") * 1.609).roundToInt().toString())
            .put("weatherDesc", desc(now.getString("desc")))
        val today = StandIns.asOf.atZone(ZoneId.of(place.getString("tz"))).toLocalDate()
        val days = place.getJSONArray("days")
        val weather = JSONArray()
        // Share of the day's range (temperature) and of its top chance (rain, thunder, snow) at 00:00, 03:00 ... 21:00.
        val warmth = listOf(0.15, 0.0, 0.1, 0.5, 0.85, 1.0, 0.7, 0.35)
        val showers = listOf(0.3, 0.2, 0.3, 0.6, 0.9, 1.0, 0.8, 0.5)
        for (d in 0 until days.length()) {
            val day = days.getJSONObject(d)
            val max = day.getInt("maxF")
            val min = day.getInt("minF")
            val hourly = JSONArray()
            for (h in 0 until 8) {
                fun chance(key: String) = (day.optInt(key, 0) * showers[h]).roundToInt().toString()
                val tempF = (min + (max - min) * warmth[h]).roundToInt()
                hourly.put(JSONObject()
                    .put("time", (h * 300).toString()).put("tempF", tempF.toString()).put("tempC", celsius(tempF))
                    .put("chanceofrain", chance("rain")).put("chanceofthunder", chance("thunder")).put("chanceofsnow", chance("snow"))
                    .put("weatherDesc", desc(if (showers[h] >= 0.6) day.getString("desc") else "Partly cloudy")))
            }
            weather.put(JSONObject()
                .put("date", today.plusDays(d.toLong()).toString())
                .put("maxtempF", max.toString()).put("maxtempC", celsius(max))
                .put("mintempF", min.toString()).put("mintempC", celsius(min))
                .put("avgtempF", ((max + min) / 2).toString())
                .put("hourly", hourly))
        }
        val area = JSONObject()
            .put("areaName", desc(place.getString("city"))).put("region", desc(place.getString("state")))
            .put("country", desc("United States of America"))
            .put("latitude", place.getDouble("lat").toString()).put("longitude", place.getDouble("lon").toString())
        return StandIns.json(JSONObject()
            .put("current_condition", JSONArray().put(current))
            .put("nearest_area", JSONArray().put(area))
            .put("request", JSONArray().put(JSONObject().put("query", query).put("type", if (coords != null) "LatLon" else "City")))
            .put("weather", weather))
    }

    private fun celsius(f: Int) = ((f - 32) * 5.0 / 9.0).roundToInt().toString()

    private fun desc(text: String) = JSONArray().put(JSONObject().put("value", text))
}
