/*
 * Runs OsintCollector.fetchAll against the StandIns feed responses and checks how each of the five
 * sources becomes OsintDispatch rows: IDs, precedence, titles, BLUF text, tags and links. fetchAll
 * returns one flat list, which the test groups by source. A second test fails two hosts and
 * expects the other sources to arrive anyway, so one failing feed must not abort the whole
 * collection.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.OsintPriority.FLASH
import com.example.lyra.data.models.OsintPriority.PRIORITY
import com.example.lyra.data.models.OsintPriority.ROUTINE
import com.example.lyra.data.models.OsintSource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

/** The five feeds against their stand-ins (stubs/data/standins.json, as of 2026-10-10T20:00Z). */
@RunWith(RobolectricTestRunner::class)
class OsintCollectorTest {
    @After
    fun resetStandIns() = StandIns.reset()

    @Test
    fun everyFeedBecomesDispatches() = runBlocking {
        // groupBy keeps each source's dispatches in the order fetchAll produced them, and the
        // ordered assertions below depend on that.
        val bySource = OsintCollector.fetchAll().groupBy { it.source }
        assertEquals(
            setOf(OsintSource.S2_WIRE, OsintSource.SPACE_WEATHER, OsintSource.GEOHAZARD, OsintSource.NWS_REGIONAL_WX, OsintSource.CIVIL_EMERGENCY),
            bySource.keys
        )

        // S2: a two-part report is stitched, HTML is unescaped, markers and keywords set the precedence.
        val wire = bySource.getValue(OsintSource.S2_WIRE)
        // Three dispatches in ascending post order; the stitched report checked below is wire[0],
        // the one with ID 3101.
        assertEquals(listOf("S2undergroundWire/3101", "S2undergroundWire/3103", "S2undergroundWire/3104"), wire.map { it.dispatchId })
        assertEquals(listOf(FLASH, PRIORITY, ROUTINE), wire.map { it.precedence })
        val report = wire[0]
        // bluf is compared in full, upper case and punctuation included.
        assertEquals("MISSILE STRIKE REPORTED ON OIL TERMINAL NEAR YANBU; RED SEA TANKER TRAFFIC HALTED.", report.bluf)
        // "AT&T" checks that an escaped ampersand is decoded, and the closing marker shows the
        // text runs to the end of the stitched report.
        assertTrue(report.fullText, report.fullText.contains("AT&T") && report.fullText.endsWith("//END REPORT//"))
        assertTrue(report.tags, report.tags.contains("ENERGY_CRISIS") && report.tags.contains("KINETIC"))
        // The link is built from the channel path in dispatchId.
        assertEquals("https://t.me/S2undergroundWire/3101", report.sourceUrl)
        // Quotation marks and apostrophes must be unescaped too, not only ampersands.
        assertTrue(wire[1].fullText.contains("\"by morning\"") && wire[2].fullText.contains("it's"))

        // NOAA SWPC, newest first.
        val space = bySource.getValue(OsintSource.SPACE_WEATHER)
        // Precedence follows each product's content, not its position, and the newest item is
        // FLASH.
        assertEquals(listOf(FLASH, ROUTINE, PRIORITY), space.map { it.precedence })
        assertEquals("NOAA SWPC: WATCH: Geomagnetic Storm Category G4 Predicted", space[0].title)
        // publishedAt keeps the feed's UTC timestamp with milliseconds, as given.
        assertEquals("2026-10-10T12:05:31.417Z", space[0].publishedAt)

        // USGS significant month: a tsunami flag is FLASH; the small and the older quake are not in the feed.
        val quakes = bySource.getValue(OsintSource.GEOHAZARD)
        // IDs are the event IDs with a USGS_ prefix, and only three events come through.
        assertEquals(listOf("USGS_us7000q1a2", "USGS_us7000q0zx", "USGS_us7000pz5k"), quakes.map { it.dispatchId })
        assertEquals(listOf(FLASH, PRIORITY, ROUTINE), quakes.map { it.precedence })
        // The tsunami flag also shows up as a TSUNAMI tag.
        assertTrue(quakes[0].tags.contains("TSUNAMI"))

        // NWS AFD: the newest discussion, its key messages as the BLUF.
        val afd = bySource.getValue(OsintSource.NWS_REGIONAL_WX).single()
        assertEquals("NWS Baltimore/DC: Area Forecast Discussion (2026-10-10 19:12Z)", afd.title)
        // The BLUF runs from the first numbered key message to the end of the key-message text.
        assertTrue(afd.bluf, afd.bluf.startsWith("1) Scattered strong to severe thunderstorms") && afd.bluf.endsWith("Chesapeake Bay."))
        assertEquals(PRIORITY, afd.precedence)

        // NWS alerts for MDZ014: the expired statement is gone; an alert without instructions has no directive.
        val alerts = bySource.getValue(OsintSource.CIVIL_EMERGENCY)
        // Only two alerts remain once the expired one is dropped, with the FLASH one first.
        assertEquals(listOf(FLASH, PRIORITY), alerts.map { it.precedence })
        // An alert with instructions gets them appended after "Directive:".
        assertTrue(alerts[0].bluf, alerts[0].bluf.endsWith("Directive: For your protection move to an interior room on the lowest floor of a building."))
        assertEquals(alerts[1].title, "NWS Alert: Coastal Flood Advisory (Anne Arundel / 21122)")
        // The title names the alert event and the place.
        assertTrue(alerts[1].bluf, alerts[1].bluf.startsWith("Coastal Flood Advisory issued") && !alerts[1].bluf.contains("Directive"))
    }

    @Test
    fun failingSourcesLeaveTheOthers() = runBlocking {
        // Fail the S2_WIRE and earthquake hosts; fetchAll must still return dispatches from the
        // other three sources.
        StandIns.failHost("t.me")
        StandIns.failHost("earthquake.usgs.gov")
        val sources = OsintCollector.fetchAll().map { it.source }.toSet()
        assertEquals(setOf(OsintSource.SPACE_WEATHER, OsintSource.NWS_REGIONAL_WX, OsintSource.CIVIL_EMERGENCY), sources)
    }
}
