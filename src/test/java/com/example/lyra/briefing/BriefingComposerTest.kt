/*
 * Checks that BriefingComposer turns a PerigeeEngine snapshot and a hand-made SiderealSnapshot
 * into a briefing, first for precedence and then for text. The PerigeeEngine snapshot is built
 * from a real LyraDatabaseHelper. Every call passes overrideZonedDateTime, so the header, weekday
 * and day-count wording depend only on that fixed instant. The sidereal side carries only weather,
 * markets and the wire, so rent, birthdays and holidays can only reach the text through the
 * perigee snapshot.
 */
package com.example.lyra.briefing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.sidereal.HomelandSnapshot
import com.example.lyra.sidereal.LocationWeatherReport
import com.example.lyra.sidereal.MarketSummary
import com.example.lyra.sidereal.SiderealSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class BriefingComposerTest {
    private val db = LyraDatabaseHelper(ApplicationProvider.getApplicationContext<Application>())
    private val zone = ZoneId.of("America/New_York")
    /**
     * This baseline has no flash-crash alerts and no wire dispatches, so any raised precedence
     * comes from the one field a test changes with copy.
     */
    private val quiet = SiderealSnapshot(
        weatherReports = listOf(LocationWeatherReport("Home Base", "HOME", "61°F", "Clear")),
        marketSummary = MarketSummary(emptyList(), 85.0, emptyList(), ""),
        homelandSnapshot = HomelandSnapshot(emptyList(), emptyList())
    )
    private val flash = OsintDispatch(dispatchId = "f1", title = "Grid failure reported", publishedAt = "2026-10-29T08:00:00Z",
        precedence = OsintPriority.FLASH, bluf = "Regional grid down")

    /**
     * Splits the zoned instant into the local date and time the engine takes, so the perigee
     * snapshot and the composer's override describe the same moment.
     */
    private fun perigeeOn(time: ZonedDateTime) =
        PerigeeEngine(db).generateSnapshot(time.toLocalDate(), time.toLocalTime())

    @Test
    fun precedenceFollowsFlagAlertsAndUnreadFlashWire() {
        val now = ZonedDateTime.of(2026, 10, 29, 9, 0, 0, 0, zone)
        val perigee = perigeeOn(now)
        // The precedence ranking is ROUTINE when nothing is flagged and FLASH when the caller
        // passes isFlash. It is IMMEDIATE for a market flash-crash alert or for an unread FLASH
        // wire item.
        assertEquals("ROUTINE", BriefingComposer.composeBriefing(perigee, quiet, overrideZonedDateTime = now).precedence)
        assertEquals("FLASH", BriefingComposer.composeBriefing(perigee, quiet, isFlash = true, overrideZonedDateTime = now).precedence)
        val crash = quiet.copy(marketSummary = quiet.marketSummary.copy(flashCrashAlerts = listOf("SLV -9%")))
        assertEquals("IMMEDIATE", BriefingComposer.composeBriefing(perigee, crash, overrideZonedDateTime = now).precedence)

        // An unread FLASH dispatch also puts its title into the BLUF as a strategic alert and into
        // the full text under a [FLASH] wire line.
        val wire = BriefingComposer.composeBriefing(perigee, quiet.copy(tacticalWire = listOf(flash)), overrideZonedDateTime = now)
        assertEquals("IMMEDIATE", wire.precedence)
        assertTrue(wire.bluf.contains("STRATEGIC ALERT: Grid failure reported."))
        assertTrue(wire.fullMarkdownText.contains("-[FLASH] THE WIRE: Grid failure reported"))
        val read = quiet.copy(tacticalWire = listOf(flash.copy(isRead = true)))
        // The same dispatch marked read no longer raises precedence.
        assertEquals("ROUTINE", BriefingComposer.composeBriefing(perigee, read, overrideZonedDateTime = now).precedence)
    }

    @Test
    fun briefingContentFromSnapshots() {
        // The birthday falls on the briefing date, and 2026 minus 1990 gives the TURNS 36 line
        // asserted below.
        db.insertPersonWithDate(Person(displayName = "Zz Ada", relationshipClass = RelationshipClass.FAMILY),
            SignificantDate(month = 10, day = 29, year = 1990))
        val thursday = ZonedDateTime.of(2026, 10, 29, 9, 0, 0, 0, zone)
        val brief = BriefingComposer.composeBriefing(perigeeOn(thursday), quiet, overrideZonedDateTime = thursday)

        // The timestamp is year.month.day-HHmm in the given zone. The header says EDT because New
        // York is still on daylight time on 29 October 2026.
        assertEquals("2026.10.29-0900", brief.timestampFormatted)
        assertTrue(brief.fullMarkdownText.startsWith("//REPORT//2026.10.29-0900(EDT)//\n//ROUTINE//\n//BLUF: "))
        // Extracting the BLUF and the final comments back out of the full text must return exactly
        // the fields the composer set.
        assertEquals(brief.bluf, BriefingComposer.extractBluf(brief.fullMarkdownText, ""))
        // 29 October 2026 is a Thursday, the weekly rent day, so the BLUF reports rent due today.
        assertTrue(brief.bluf.contains("Weekly rent payment due today"))
        assertTrue(brief.bluf.contains("Local weather in 00000 is 61°F."))
        assertTrue(brief.fullMarkdownText.contains("-Zz Ada: TURNS 36"))
        assertTrue(brief.fullMarkdownText.contains("-RENT STATUS: RENT: DUE TODAY (Weekly Thursday schedule)"))
        assertEquals(brief.finalAnalystComments, BriefingComposer.extractFinalAnalystComments(brief.fullMarkdownText))

        // Two days before Thursday the final comments name the next rent day.
        val tuesday = thursday.minusDays(2)
        // Tuesday 27 October is two days before that Thursday, which gives "in 2 days on Thursday,
        // Oct 29".
        val early = BriefingComposer.composeBriefing(perigeeOn(tuesday), quiet, overrideZonedDateTime = tuesday)
        assertTrue(early.finalAnalystComments, early.finalAnalystComments.contains("Next weekly rent due in 2 days on Thursday, Oct 29."))

        // A floating holiday falls on its weekday that year: Thanksgiving 2027 is the fourth Thursday, Nov 25.
        val nextYear = ZonedDateTime.of(2027, 11, 20, 9, 0, 0, 0, zone)
        // 1 November 2027 is a Monday, so that month's Thursdays are the 4th, 11th, 18th and 25th.
        // The line for the fourth one already appears on 20 November.
        assertTrue(BriefingComposer.composeBriefing(perigeeOn(nextYear), quiet, overrideZonedDateTime = nextYear).fullMarkdownText.contains("-Nov 25/Thanksgiving Day"))
    }
}
