/*
 * Exercises WeatherService.fetchAllWeather with its default places and with a hand-made list. The
 * default places go through the NWS forecast responses, and the hand-made list goes through the
 * fallback service once that host fails. The fallback looks a place up by coordinates when they
 * are known and by name otherwise. A place neither service knows gets a static report built from
 * its notes.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.TrackedWeatherLocation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

/** Weather reports from the NWS stand-in, and from wttr.in's when NWS fails (as of Saturday 2026-10-10). */
@RunWith(RobolectricTestRunner::class)
class WeatherServiceTest {
    @After
    fun resetStandIns() = StandIns.reset()

    @Test
    fun nwsForecastReports() = runBlocking {
        // associateBy keeps insertion order, so the key list below also checks that reports follow
        // the default place order.
        val reports = WeatherService.fetchAllWeather().associateBy { it.identifier }
        assertEquals(listOf("HOME", "SILSBEE", "CHILLICOTHE", "NH"), reports.keys.toList())
        val home = reports.getValue("HOME")
        assertEquals("68°F", home.currentTemp)
        // forecastSummary is the first forecast period's name and text.
        assertEquals("Today: Mostly sunny, with a high near 68. Northwest wind 5 to 10 mph.", home.forecastSummary)
        // With no stormy periods ahead, the outlook uses the steady wording.
        assertEquals(
            "Conditions expected to continue steady and seasonable through Monday with no severe storms or precipitation fronts predicted.",
            home.outlookSummary
        )
        // Stormy periods are listed with title-cased names and their temperatures in parentheses.
        assertEquals(
            "Notable weather predicted ahead: Tonight: Chance Showers And Thunderstorms (71°F); " +
                "Sunday: Showers And Thunderstorms Likely (83°F); Sunday Night: Chance Showers And Thunderstorms (68°F).",
            reports.getValue("SILSBEE").outlookSummary
        )
    }

    @Test
    fun wttrByCoordinatesAndByNameWhenNwsFails() = runBlocking {
        StandIns.failHost("api.weather.gov")
        // The default place keeps real coordinates, so it is looked up by position; the other two
        // have zero coordinates, so only their names can find them.
        val places = listOf(
            WeatherService.DEFAULT_LOCATIONS[0],
            TrackedWeatherLocation(name = "Silsbee, TX", identifier = "S", latitude = 0.0, longitude = 0.0),
            TrackedWeatherLocation(name = "Atlantis", identifier = "A", latitude = 0.0, longitude = 0.0, notes = "Sunken")
        )
        // Destructuring relies on reports coming back in input order.
        val (home, silsbee, unknown) = WeatherService.fetchAllWeather(places)
        assertEquals("61°F", home.currentTemp)
        // The fallback forecast line combines current conditions, feels-like, high and low, wind
        // and humidity.
        assertEquals("CURRENT: Partly cloudy (Feels like 60°F). High 68°F, Low 52°F. Wind 6mph, Humidity 72%.", home.forecastSummary)
        assertEquals(
            "Conditions expected to continue steady with temperatures between 55°F and 71°F and dry skies over next 48-72 hours.",
            home.outlookSummary
        )
        assertEquals("84°F", silsbee.currentTemp)
        assertEquals(
            "Notable weather predicted ahead: Tomorrow: Thundery outbreaks possible (70% chance, High 83°F / Low 68°F).",
            silsbee.outlookSummary
        )
        // Neither service knows the place: the static report.
        assertEquals("70°F", unknown.currentTemp)
        // notes become the forecast text.
        assertEquals("TODAY: Sunken.", unknown.forecastSummary)
    }
}
