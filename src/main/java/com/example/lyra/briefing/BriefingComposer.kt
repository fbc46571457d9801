/*
 * Builds a plain-text daily briefing from a PerigeeSnapshot of personal data and a
 * SiderealSnapshot of outside feeds, and can replace parts of it with AI-written text.
 * composeBriefing writes the sections in a fixed order into one StringBuilder, using helpers that
 * produce the BLUF sentence, obligation notices, event and holiday horizons, metals figures and
 * the closing comments. composeWithOptionalAi always runs composeBriefing first, then optionally
 * asks AiBriefingSynthesizer for a rewrite. The extract functions parse the BLUF line and the
 * closing analyst comments back out of that rewrite, so they depend on the marker lines that
 * composeBriefing emits.
 */
package com.example.lyra.briefing

import android.util.Log
import com.example.lyra.ai.AiBriefingSynthesizer
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.core.vega.math.CopperAnalyticsEngine
import com.example.lyra.core.vega.math.NickelAnalyticsEngine
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.OsintSource
import com.example.lyra.data.models.PermitStatus
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.SubscriptionStatus
import com.example.lyra.perigee.EventHorizons
import com.example.lyra.perigee.PerigeeSnapshot
import com.example.lyra.sidereal.SiderealSnapshot
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Holds no mutable state, so every function is a pure transformation of its arguments plus the
 * clock read in composeBriefing.
 */
object BriefingComposer {
    /**
     * Used both to read the current time and to decide between the EDT and EST labels in the
     * report header.
     */
    private val easternZone = ZoneId.of("America/New_York")

    /**
     * Returns the BLUF paragraph from free text, or fallback when no BLUF line exists or the
     * extracted text is blank. For example, a line "//BLUF: Markets calm." followed by "Rates
     * flat." and then a blank line yields "Markets calm. Rates flat.".
     */
    fun extractBluf(text: String, fallback: String): String {
        val lines = text.lines()
        var startIdx = -1
        for (i in lines.indices) {
            // Only one leading '#' is stripped before matching, so a line such as "# BLUF: x" is
            // recognised.
            val clean = lines[i].trim().removePrefix("#").trim()
            // Matching ignores case, so "bluf:" and "//Bluf:" also start the paragraph; only the
            // first matching line is used.
            if (clean.startsWith("//BLUF:", ignoreCase = true) ||
                clean.startsWith("**//BLUF:", ignoreCase = true) ||
                clean.startsWith("// BLUF:", ignoreCase = true) ||
                clean.startsWith("BLUF:", ignoreCase = true) ||
                clean.startsWith("**BLUF:", ignoreCase = true)
            ) {
                startIdx = i
                break
            }
        }
        if (startIdx == -1) return fallback
        
        val startLine = lines[startIdx].trim()
        // Anchored at the start, so it removes only the leading run of '#', '*', '/' and
        // whitespace, the word BLUF, an optional colon and one optional '*'. It leaves any BLUF
        // text later in the line alone.
        val regex = Regex("^[#*\\s/]*BLUF\\s*:?\\s*\\*?", RegexOption.IGNORE_CASE)
        val firstPart = startLine.replace(regex, "").trim()
        // Removes at most one surrounding '*' on each side, left over from bold markup around the
        // sentence.
        val cleanFirstPart = firstPart.removePrefix("*").removeSuffix("*").trim()
        
        val result = StringBuilder(cleanFirstPart)
        // Continuation lines are joined with single spaces until a blank line, a rule ("---"), a
        // "//" marker, a quote ('>') or a heading ('#'). This means a BLUF ends at the first
        // paragraph break.
        for (i in startIdx + 1 until lines.size) {
            val next = lines[i].trim()
            if (next.isEmpty() || 
                next.startsWith("---") || 
                next.startsWith("//") || 
                next.startsWith(">") || 
                next.startsWith("#")
            ) {
                break
            }
            // Avoids a leading space when the BLUF line itself held no text after the marker.
            if (result.isNotEmpty()) result.append(" ")
            result.append(next)
        }
        
        return result.toString().trim().ifBlank { fallback }
    }

    /**
     * Reads the closing ">ANALYST COMMENTS:" block written at the end of composeBriefing, or an AI
     * version of it, returning fallback when none is found or the text is blank.
     */
    fun extractFinalAnalystComments(text: String, fallback: String = ""): String {
        val lines = text.lines()
        val endTearlineIdx = lines.indexOfLast { it.contains("END TEARLINE") }
        val startIdx = if (endTearlineIdx >= 0) endTearlineIdx + 1 else 0
        
        var commentsIdx = -1
        for (i in startIdx until lines.size) {
            // Upper-casing lets "> analyst comments:" match as well; the original line, not the
            // upper-cased copy, is used for the text.
            val l = lines[i].trim().uppercase()
            if (l.startsWith(">ANALYST COMMENTS:") || l.startsWith("> ANALYST COMMENTS:") || l.startsWith("ANALYST COMMENTS:")) {
                commentsIdx = i
                break
            }
        }
        
        if (commentsIdx == -1) return fallback
        
        // substringAfter takes everything after the first colon, which is the one following
        // COMMENTS. An empty default means a line with no colon contributes nothing.
        val result = StringBuilder(lines[commentsIdx].substringAfter(":", "").trim())
        for (i in commentsIdx + 1 until lines.size) {
            val next = lines[i].trim()
            // Unlike extractBluf, blank lines do not end the block; they are skipped, so
            // multi-paragraph comments are merged into one line until a "//", "---" or '#' line.
            if (next.startsWith("//") || next.startsWith("---") || next.startsWith("#")) {
                break
            }
            if (next.isNotEmpty()) {
                if (result.isNotEmpty()) result.append(" ")
                result.append(next)
            }
        }
        
        return result.toString().trim().ifBlank { fallback }
    }

    /**
     * Pulls the analyst comments out of a wire dispatch's full text, returning an empty string
     * when the text is blank or has neither marker.
     */
    fun extractWireAnalystComments(text: String): String {
        if (text.isBlank()) return ""
        val marker = "Analyst Comments:"
        // Uses the first occurrence, case-insensitively; the dashed "-Analyst Comments-" form is
        // only tried when the colon form is absent anywhere in the text.
        val markerIdx = text.indexOf(marker, ignoreCase = true)
        var startIdx = -1
        if (markerIdx >= 0) {
            startIdx = markerIdx + marker.length
        } else {
            val fallbackMarker = "-Analyst Comments-"
            val fMarkerIdx = text.indexOf(fallbackMarker, ignoreCase = true)
            if (fMarkerIdx >= 0) {
                startIdx = fMarkerIdx + fallbackMarker.length
            }
        }
        if (startIdx == -1) return ""
        
        val remaining = text.substring(startIdx).trim()
        // Cut the comments at the earliest stop marker
        val terminators = listOf(
            "Analyst:",
            "//END REPORT//",
            "-----END TEARLINE-----",
            "Research:",
            "NomadNet:",
            "Disclaimer:"
        )
        // Starts at the full length so that, with no terminator present, everything after the
        // marker is kept.
        var endIdx = remaining.length
        for (term in terminators) {
            val tIdx = remaining.indexOf(term, ignoreCase = true)
            // Keeps the smallest index across all terminators, so the list order does not matter;
            // a terminator at index 0 yields an empty result.
            if (tIdx >= 0 && tIdx < endIdx) {
                endIdx = tIdx
            }
        }
        
        var resultText = remaining.substring(0, endIdx).trim()
        // Caps the result at 1200 characters: 1197 characters plus "..." is exactly 1200, or fewer
        // when trimEnd removes trailing spaces. A 1500-character comment therefore becomes 1200
        // characters ending in "...".
        if (resultText.length > 1200) {
            resultText = resultText.take(1197).trimEnd() + "..."
        }
        return resultText
    }

    /**
     * Returns the AI-rewritten briefing when AI is configured and succeeds, otherwise the
     * deterministic one. Both failure paths keep the deterministic text and record the provider,
     * the model and an error message.
     */
    suspend fun composeWithOptionalAi(
        perigee: PerigeeSnapshot,
        sidereal: SiderealSnapshot,
        aiSettings: AiSettings?,
        isFlash: Boolean = false,
        overrideZonedDateTime: ZonedDateTime? = null
    ): CompiledBriefing {
        // Built unconditionally because it is both the AI input and the fallback for every field
        // the AI text lacks.
        val deterministic = composeBriefing(perigee, sidereal, isFlash, overrideZonedDateTime)
        // Any one of these short-circuits AI use: no settings, disabled, provider NONE, or a blank
        // API key; in that case aiProvider and aiError stay at the CompiledBriefing defaults.
        if (aiSettings == null || !aiSettings.isEnabled || aiSettings.provider == AiProvider.NONE || aiSettings.apiKey.isBlank()) {
            return deterministic
        }

        return try {
            // The deterministic markdown is passed as source material along with both snapshots
            // and the flash flag.
            val result = AiBriefingSynthesizer.synthesizeBriefing(deterministic.fullMarkdownText, perigee, sidereal, aiSettings, isFlash)
            if (result.isSuccess) {
                val aiText = result.getOrThrow()
                // Falls back to the deterministic BLUF and closing comments field by field, so an
                // AI text missing either marker still yields non-empty values. timestampFormatted
                // and precedence always come from the deterministic briefing.
                val bluf = extractBluf(aiText, deterministic.bluf)
                val finalComments = extractFinalAnalystComments(aiText, deterministic.finalAnalystComments)
                deterministic.copy(
                    bluf = bluf,
                    fullMarkdownText = aiText,
                    finalAnalystComments = finalComments,
                    isAiEnhanced = true,
                    aiProvider = aiSettings.provider,
                    aiModel = aiSettings.effectiveModel,
                    aiError = null
                )
            } else {
                // A failed Result without an exception still produces a readable message for
                // aiError.
                val errMsg = result.exceptionOrNull()?.message ?: "Unknown AI error"
                Log.e("LYRA_AI", "AI synthesis failed: $errMsg")
                deterministic.copy(
                    isAiEnhanced = false,
                    aiProvider = aiSettings.provider,
                    aiModel = aiSettings.effectiveModel,
                    aiError = errMsg
                )
            }
        } catch (e: Exception) {
            // Thrown exceptions are turned into the same shape as a failed Result, using the class
            // name when the exception has no message.
            val errMsg = e.message ?: "Exception: ${e.javaClass.simpleName}"
            Log.e("LYRA_AI", "AI synthesis exception", e)
            deterministic.copy(
                isAiEnhanced = false,
                aiProvider = aiSettings.provider,
                aiModel = aiSettings.effectiveModel,
                aiError = errMsg
            )
        }
    }

    /**
     * Renders the whole briefing as text. It emits the header, the precedence line and the
     * "//BLUF:" line, then the sections between BEGIN and END TEARLINE lines, then the closing
     * ">ANALYST COMMENTS:" line. The extract functions look for that marker layout.
     */
    fun composeBriefing(
        perigee: PerigeeSnapshot,
        sidereal: SiderealSnapshot,
        isFlash: Boolean = false,
        overrideZonedDateTime: ZonedDateTime? = null
    ): CompiledBriefing {
        // overrideZonedDateTime lets callers render for a chosen instant; it is used as given,
        // without conversion to easternZone.
        val now = overrideZonedDateTime ?: ZonedDateTime.now(easternZone)
        
        // The DST label always follows easternZone's rules at that instant, while dateStr prints
        // the fields of now in whatever zone it carries.
        val isDst = easternZone.rules.isDaylightSavings(now.toInstant())
        val tzAbbr = if (isDst) "EDT" else "EST"
        
        // At 09:05 in standard time this gives a header ending in "-0905(EST)//".
        val dateStr = now.format(DateTimeFormatter.ofPattern("yyyy.MM.dd-HHmm"))
        val reportHeader = "//REPORT//${dateStr}(${tzAbbr})//"
        
        // isFlash forces FLASH. Otherwise any severe weather alert, any flash-crash alert, any
        // unread FLASH dispatch, or any unread PRIORITY dispatch tagged ENERGY_CRISIS or
        // STRATEGIC_ALERT makes it IMMEDIATE, and everything else is ROUTINE.
        val precedence = if (isFlash) {
            "FLASH"
        } else {
            val hasSevereAlerts = sidereal.weatherReports.any { it.alerts.isNotEmpty() }
            val hasCapitalMarketsFlash = sidereal.marketSummary.flashCrashAlerts.isNotEmpty()
            val hasOsintFlash = sidereal.tacticalWire.any { it.precedence == OsintPriority.FLASH && !it.isRead }
            val hasEnergyPriority = sidereal.tacticalWire.any { 
                it.precedence == OsintPriority.PRIORITY && 
                (it.tags.contains("ENERGY_CRISIS") || it.tags.contains("STRATEGIC_ALERT")) && 
                !it.isRead 
            }
            if (hasSevereAlerts || hasCapitalMarketsFlash || hasOsintFlash || hasEnergyPriority) {
                "IMMEDIATE"
            } else {
                "ROUTINE"
            }
        }
        
        // Computed before the body so it can be placed on the third line; it also runs
        // buildObligationsAwareness.
        val bluf = generateBluf(perigee, sidereal, now)
        
        val sb = StringBuilder()
        sb.appendLine(reportHeader)
        sb.appendLine("//$precedence//")
        // The "//BLUF: " prefix is one of the forms extractBluf recognises.
        sb.appendLine("//BLUF: $bluf")
        sb.appendLine()
        sb.appendLine("-------BEGIN TEARLINE-------")
        sb.appendLine()
        
        // SECTION 1: BIRTHDAYS + AGE
        sb.appendLine("--->BIRTHDAYS<---")
        sb.appendLine()

        // All entries are joined on one line with " ; ", and a null turningAge prints as "[AGE
        // UNAVAILABLE]" rather than failing.
        val nextBdays = perigee.birthdayHorizons.nextBirthdaysExcludingToday
        if (nextBdays.isNotEmpty()) {
            val nextStrings = nextBdays.map {
                val ageStr = it.turningAge?.toString() ?: "[AGE UNAVAILABLE]"
                val fmtDate = it.nextDate.format(DateTimeFormatter.ofPattern("MMMM d"))
                "${it.person.displayName}: TURNS $ageStr ON $fmtDate"
            }.joinToString(" ; ")
            sb.appendLine("NEXT BIRTHDAY (EXCLUDING TODAY): $nextStrings")
        } else {
            sb.appendLine("NEXT BIRTHDAY (EXCLUDING TODAY): NONE RECORDED")
        }
        sb.appendLine()

        // The fixed comment line is written only when at least one birthday falls today.
        if (perigee.birthdayHorizons.today.isNotEmpty()) {
            sb.appendLine("TODAY:")
            perigee.birthdayHorizons.today.forEach {
                val ageStr = it.turningAge?.toString() ?: "[AGE UNAVAILABLE]"
                sb.appendLine("-${it.person.displayName}: TURNS $ageStr")
            }
            sb.appendLine("ANALYST COMMENTS: Immediate personal milestone today. Acknowledge and deliver timely felicitations to maintain core social bonds.")
            sb.appendLine()
        }

        val thisWeekBdays = perigee.birthdayHorizons.thisWeek
        if (thisWeekBdays.isNotEmpty()) {
            sb.appendLine("THIS WEEK (7-DAY HORIZON):")
            thisWeekBdays.forEach {
                val ageStr = it.turningAge?.toString() ?: "[AGE UNAVAILABLE]"
                val fmtDate = it.nextDate.format(DateTimeFormatter.ofPattern("MMM d"))
                sb.appendLine("-$fmtDate/${it.person.displayName}: TURNS $ageStr")
            }
            sb.appendLine()
        }

        // People already listed under THIS WEEK are removed from the 30-day list by person id, so
        // nobody is printed twice.
        val thisWeekIds = thisWeekBdays.map { it.person.id }.toSet()
        val beyondWeekBdays = perigee.birthdayHorizons.next30Days.filter { it.person.id !in thisWeekIds }
        if (beyondWeekBdays.isNotEmpty()) {
            // The header says "BEYOND THIS WEEK" only when a THIS WEEK block was printed above it.
            val header = if (thisWeekBdays.isNotEmpty()) "BEYOND THIS WEEK (NEXT 30 DAYS):" else "NEXT 30 DAYS:"
            sb.appendLine(header)
            beyondWeekBdays.forEach {
                val ageStr = it.turningAge?.toString() ?: "[AGE UNAVAILABLE]"
                val fmtDate = it.nextDate.format(DateTimeFormatter.ofPattern("MMM d"))
                sb.appendLine("-$fmtDate/${it.person.displayName}: TURNS $ageStr")
            }
            sb.appendLine()
        } else if (thisWeekBdays.isEmpty() && perigee.birthdayHorizons.today.isEmpty()) {
            sb.appendLine("30-day horizon remains clear of upcoming birthdays.")
            sb.appendLine()
        }
        
        // SECTION 2: UPCOMING EVENTS
        sb.appendLine("--->UPCOMING EVENTS<---")
        // The local date of now is used for events, checklist due dates and completion checks
        // alike.
        val today = now.toLocalDate()
        appendUpcomingEvents(sb, today, perigee.eventHorizons)
        sb.appendLine()
        
        // SECTION 3: WEATHER
        sb.appendLine("--->WEATHER<---")
        sb.appendLine()
        // Prints nothing, not even a placeholder, when there are no weather reports; outlook and
        // comment lines are skipped when blank.
        sidereal.weatherReports.forEach { report ->
            sb.appendLine("-${report.locationName}: ${report.forecastSummary}")
            if (report.outlookSummary.isNotBlank()) {
                sb.appendLine("  OUTLOOK / FORWARD PREDICTION: ${report.outlookSummary}")
            }
            if (report.analystComment.isNotBlank()) {
                sb.appendLine("ANALYST COMMENTS: ${report.analystComment}")
            }
            sb.appendLine()
        }
        
        // SECTION 4: TODOS
        sb.appendLine("--->TODOS & CHECKLIST<---")
        sb.appendLine()
        
        // 4.1 Weekly Rent
        sb.appendLine("-RENT STATUS: ${perigee.rentState.summaryDisplay}")
        sb.appendLine("ANALYST COMMENTS: ${perigee.rentState.articulatedLogic}")
        sb.appendLine()
        
        // 4.2 Other active checklist items due TODAY
        val dueTodayItems = perigee.checklistItems.filter { it.isDueOn(today) }
        
        if (dueTodayItems.isNotEmpty()) {
            sb.appendLine("ACTIVE TODOS DUE TODAY:")
            var pendingCount = 0
            for (item in dueTodayItems) {
                val status = if (item.isCompletedOn(today)) "[COMPLETED]" else "[PENDING]"
                if (!item.isCompletedOn(today)) pendingCount++
                val timing = if (!item.timeOfDay.isNullOrBlank()) " (${item.timeOfDay})" else ""
                val notes = if (item.notes.isNotBlank()) " - ${item.notes}" else ""
                sb.appendLine("-$status ${item.title}$timing [${item.category}]$notes")
            }
            val comment = if (pendingCount > 0) {
                "$pendingCount todo(s) pending execution for current cycle."
            } else {
                "All scheduled todos for current cycle verified complete."
            }
            sb.appendLine("ANALYST COMMENTS: $comment")
            sb.appendLine()
        } else {
            sb.appendLine("No active todos scheduled for current cycle.")
            sb.appendLine()
        }
        
        // SECTION 5: DOMESTIC HOMELAND MATTERS
        sb.appendLine("--->DOMESTIC HOMELAND MATTERS<---")
        sb.appendLine()
        // The domestic and international blocks print each matter with its comment and print only
        // their headers when the lists are empty.
        sidereal.homelandSnapshot.domesticMatters.forEach { matter ->
            sb.appendLine("-${matter.locationOrTopic}: ${matter.summary}")
            sb.appendLine("ANALYST COMMENTS: ${matter.analystComment}")
            sb.appendLine()
        }
        
        // SECTION 6: INTERNATIONAL MATTERS
        sb.appendLine("--->INTERNATIONAL MATTERS<---")
        sb.appendLine()
        sidereal.homelandSnapshot.internationalMatters.forEach { matter ->
            sb.appendLine("-${matter.locationOrTopic}: ${matter.summary}")
            sb.appendLine("ANALYST COMMENTS: ${matter.analystComment}")
            sb.appendLine()
        }

        // SECTION 6.1: TACTICAL WIRE (OSINT)
        if (sidereal.tacticalWire.isNotEmpty()) {
            sb.appendLine("--->TACTICAL WIRE (OSINT)<---")
            sb.appendLine()
            // Only the first four dispatches in list order are shown, however many exist or
            // whatever their precedence.
            sidereal.tacticalWire.take(4).forEach { dispatch ->
                val prec = "[${dispatch.precedence.name}]"
                // The else branch keeps any other source readable by printing its enum constant
                // name.
                val sourceName = when (dispatch.source) {
                    OsintSource.S2_WIRE -> "THE WIRE"
                    OsintSource.SPACE_WEATHER -> "SPACE WX"
                    OsintSource.GEOHAZARD -> "GEOHAZARD"
                    OsintSource.NWS_REGIONAL_WX -> "NWS FORECAST"
                    OsintSource.CIVIL_EMERGENCY -> "CIVIL EMERGENCY"
                    OsintSource.COMMUNITY_INTEL -> "COMMUNITY INTEL"
                    OsintSource.TWITTER_X -> "INTEL/X"
                    else -> dispatch.source.name
                }
                sb.appendLine("-$prec $sourceName: ${dispatch.title}")
                if (dispatch.bluf.isNotBlank()) {
                    sb.appendLine("  BLUF: ${dispatch.bluf}")
                }
                // Only the comments portion of fullText is shown, cut by
                // extractWireAnalystComments to at most 1200 characters.
                val wireComments = extractWireAnalystComments(dispatch.fullText)
                if (wireComments.isNotBlank()) {
                    sb.appendLine("  WIRE ANALYST COMMENTS: $wireComments")
                }
                sb.appendLine()
            }
        }

        // SECTION 7: STRATEGIC SPECIE WATCH (VEGA FEED)
        sb.appendLine("--->SOUND MONEY & STRATEGIC SPECIE (VEGA)<---")
        sb.appendLine()
        appendSpecieIntelligence(sb, sidereal)
        sb.appendLine()
        
        // Must stay before the closing comments, because extractFinalAnalystComments starts
        // reading after the last END TEARLINE line.
        sb.appendLine("-------END TEARLINE-------")
        sb.appendLine()
        
        // SECTION 8: FINAL ANALYST COMMENTS
        val finalComments = generateFinalAnalystComments(perigee, sidereal, now)
        // The ">ANALYST COMMENTS:" prefix matches what extractFinalAnalystComments looks for.
        sb.appendLine(">ANALYST COMMENTS: $finalComments")
        
        // timestampFormatted reuses dateStr, so it matches the header's date text.
        return CompiledBriefing(
            timestampFormatted = dateStr,
            precedence = precedence,
            bluf = bluf,
            fullMarkdownText = sb.toString(),
            finalAnalystComments = finalComments
        )
    }

    /**
     * Produces the obligations part of the BLUF as one string of announcements in a fixed order:
     * resumed, overdue and non-daily checklist items, then rent, permits and subscriptions. With
     * no announcement it falls back to a routine-task count.
     */
    fun buildObligationsAwareness(perigee: PerigeeSnapshot, today: LocalDate): String {
        val dueToday = perigee.checklistItems.filter { it.isDueOn(today) }

        // An item counts as resumed when its snoozedUntilDate string equals today's ISO date
        // (yyyy-MM-dd) and it is not yet completed.
        val resumedTasks = dueToday.filter { item ->
            item.snoozedUntilDate == today.toString() && !item.isCompletedOn(today)
        }
        
        // An item counts as overdue when it is uncompleted and its snooze date parses to a day
        // before today. An unparseable date is treated as not overdue instead of throwing.
        val overdueTasks = dueToday.filter { item ->
            val isOriginalAndOverdue = !item.isCompletedOn(today) && 
                                       item.snoozedUntilDate != today.toString() && 
                                       item.snoozedUntilDate != null && 
                                       try { LocalDate.parse(item.snoozedUntilDate) < today } catch (_: Exception) { false }
            isOriginalAndOverdue
        }
        
        // Excludes items already named as resumed or overdue, so each uncompleted item is
        // announced at most once among these three groups.
        val nonDailyDue = dueToday.filter { item ->
            !item.isCompletedOn(today) && item !in resumedTasks && item !in overdueTasks && isNonDaily(item)
        }

        // Checked in order: due on a Thursday, paid on a Thursday, then due with one day until the
        // next Thursday. Only the first match is announced.
        val rentAlert = when {
            perigee.rentState.isThursdayToday && perigee.rentState.isPaymentDue ->
                "Weekly rent payment due today (${perigee.rentState.articulatedLogic})."
            perigee.rentState.isThursdayToday && perigee.rentState.isPaidToday ->
                "Weekly rent payment recorded for today."
            perigee.rentState.getDaysUntilNextThursday() == 1L && perigee.rentState.isPaymentDue ->
                "Weekly rent due tomorrow."
            else -> null
        }

        val alertPermits = perigee.permitsLicenses.filter { permit ->
            val status = permit.status(today)
            status == PermitStatus.EXPIRED || status == PermitStatus.EXPIRING_SOON
        }
        // Expired permits take precedence: when any has zero or fewer days left, only those are
        // named and the expiring-soon ones are left out of this briefing.
        val permitAlert = if (alertPermits.isNotEmpty()) {
            val expiredPermits = alertPermits.filter { it.daysUntilExpiration(today) <= 0 }
            val expiringPermits = alertPermits.filter { it.daysUntilExpiration(today) > 0 }
            when {
                expiredPermits.isNotEmpty() -> {
                    val names = expiredPermits.joinToString { it.title }
                    "Credential alert: $names expired."
                }
                expiringPermits.isNotEmpty() -> {
                    // Each expiring permit shows its remaining days, for example "Boat License
                    // (12d remaining)".
                    val details = expiringPermits.joinToString { "${it.title} (${it.daysUntilExpiration(today)}d remaining)" }
                    "Credential notice: $details."
                }
                else -> null
            }
        } else null

        val announcements = mutableListOf<String>()
        
        if (resumedTasks.isNotEmpty()) {
            val names = resumedTasks.joinToString("; ") { it.title }
            announcements.add("Postponed obligation resumed today: $names.")
        }

        if (overdueTasks.isNotEmpty()) {
            val names = overdueTasks.joinToString("; ") { it.title }
            announcements.add("Overdue obligation requires attention: $names.")
        }

        if (nonDailyDue.isNotEmpty()) {
            val names = nonDailyDue.joinToString("; ") { it.title }
            announcements.add("Non-daily obligation active today: $names.")
        }

        if (rentAlert != null) {
            announcements.add(rentAlert)
        }

        if (permitAlert != null) {
            announcements.add(permitAlert)
        }

        // Only active subscriptions are considered; status is re-evaluated for each filter against
        // the same date.
        val activeSubscriptions = perigee.subscriptions.filter { it.isActive }
        val urgentSubs = activeSubscriptions.filter { 
            it.status(today) == SubscriptionStatus.DUE_TODAY || 
            it.status(today) == SubscriptionStatus.RENEWING_SOON || 
            it.status(today) == SubscriptionStatus.PAST_DUE 
        }
        if (urgentSubs.isNotEmpty()) {
            // This dueToday is local to the block and refers to subscriptions; the checklist list
            // of the same name is used again after the block.
            val dueToday = urgentSubs.filter { it.status(today) == SubscriptionStatus.DUE_TODAY }
            val renewingSoon = urgentSubs.filter { it.status(today) == SubscriptionStatus.RENEWING_SOON }
            // Past-due entries are announced only for subscriptions without autoRenew.
            val pastDue = urgentSubs.filter { !it.autoRenew && it.status(today) == SubscriptionStatus.PAST_DUE }
            
            if (pastDue.isNotEmpty()) {
                // Costs use Locale.US with two decimals, so a cost of 9.5 in currency USD prints
                // as "USD 9.50" regardless of device locale.
                val details = pastDue.joinToString { "${it.title} billing overdue (${it.currency} ${String.format(Locale.US, "%.2f", it.cost)})" }
                announcements.add("Subscription alert: $details.")
            }
            if (dueToday.isNotEmpty()) {
                // Due-today subscriptions are split so manual payments and auto-pay are announced
                // as separate sentences.
                val manualDueToday = dueToday.filter { !it.autoRenew }
                val autoDueToday = dueToday.filter { it.autoRenew }
                if (manualDueToday.isNotEmpty()) {
                    val details = manualDueToday.joinToString { "${it.title} (${it.currency} ${String.format(Locale.US, "%.2f", it.cost)})" }
                    announcements.add("Subscription payment due today: $details.")
                }
                if (autoDueToday.isNotEmpty()) {
                    val details = autoDueToday.joinToString { "${it.title} (${it.currency} ${String.format(Locale.US, "%.2f", it.cost)})" }
                    announcements.add("Auto-pay scheduled today: $details.")
                }
            }
            if (renewingSoon.isNotEmpty()) {
                val details = renewingSoon.joinToString { "${it.title} in ${it.daysUntilBilling(today)}d (${it.currency} ${String.format(Locale.US, "%.2f", it.cost)})" }
                announcements.add("Upcoming renewals: $details.")
            }
        }

        // Announcements are joined with single spaces; each already ends with a period.
        if (announcements.isNotEmpty()) {
            return announcements.joinToString(" ")
        }

        // Uses the checklist dueToday from the top; for example three uncompleted items and no
        // announcements give "3 routine daily task(s) scheduled for today.".
        val pendingDaily = dueToday.filter { !it.isCompletedOn(today) }
        return when {
            pendingDaily.isNotEmpty() -> "${pendingDaily.size} routine daily task(s) scheduled for today."
            dueToday.isNotEmpty() -> "All scheduled daily obligations verified complete."
            else -> "Recurring obligations nominal; no pending tasks."
        }
    }

    /**
     * Decides whether a due item deserves its own mention because it does not recur every day.
     */
    private fun isNonDaily(item: ChecklistItem): Boolean {
        // This when has no else branch, so it must cover every RecurrenceType; adding a constant
        // needs a branch here.
        return when (item.recurrenceType) {
            RecurrenceType.DAILY,
            RecurrenceType.WEEKDAY,
            RecurrenceType.WEEKEND -> false

            // A null interval is treated as 1, meaning every day, so it is not reported as
            // non-daily.
            RecurrenceType.EVERY_N_DAYS -> (item.intervalDays ?: 1) > 1

            RecurrenceType.DAYS_OF_WEEK -> {
                // A null or empty day list gives size 0 and counts as non-daily; "MON,WED" gives
                // 2, also non-daily, while all seven days make it daily.
                val days = item.daysOfWeek?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
                days.size < 7
            }

            RecurrenceType.DAY_OF_MONTH,
            RecurrenceType.SPECIFIC_DATE -> true

            RecurrenceType.ROLLING_AFTER_COMPLETION -> (item.intervalDays ?: 1) > 1
        }
    }

    /**
     * Builds the BLUF as sentences joined by spaces in this order: birthdays, an optional active
     * event, obligations, weather and infrastructure.
     */
    private fun generateBluf(perigee: PerigeeSnapshot, sidereal: SiderealSnapshot, now: ZonedDateTime): String {
        val bdayAlert = if (perigee.birthdayHorizons.today.isNotEmpty()) {
            // Only the first person with a birthday today is named, even when several share the
            // day.
            val bday = perigee.birthdayHorizons.today.first()
            "Personal milestone today: ${bday.person.displayName}'s birthday."
        } else if (perigee.birthdayHorizons.thisWeek.isNotEmpty()) {
            "Personal horizon active with ${perigee.birthdayHorizons.thisWeek.size} birthdays approaching this week."
        } else {
            "Personal schedule and milestone horizons are stable."
        }

        val activeEvents = perigee.eventHorizons.activeToday
        val eventAlert = if (activeEvents.isNotEmpty()) {
            // Only the first active event is summarised here; generateFinalAnalystComments lists
            // all of them.
            val event = activeEvents.first()
            "Active event in progress: ${event.event.title} (Day ${event.currentDay} of ${event.totalDays})."
        } else ""

        val today = now.toLocalDate()
        val obligationsAwareness = buildObligationsAwareness(perigee, today)

        // Looks for the report whose identifier is exactly "HOME"; without one a generic
        // monitoring sentence is used.
        val homeWeather = sidereal.weatherReports.find { it.identifier == "HOME" }
        val weatherAlert = if (homeWeather != null) {
            val outlookFragment = if (homeWeather.outlookSummary.isNotBlank()) " Outlook: ${homeWeather.outlookSummary}" else ""
            "Local weather in 00000 is ${homeWeather.currentTemp}.$outlookFragment"
        } else {
            "Weather monitoring active."
        }

        // The energy test takes precedence over any FLASH dispatch; the FLASH check here ignores
        // the isRead flag.
        val energyWire = sidereal.tacticalWire.firstOrNull { dispatch ->
            isEnergyDispatch(dispatch)
        }
        val strategicWire = sidereal.tacticalWire.firstOrNull { it.precedence == OsintPriority.FLASH }

        val infraAlert = when {
            energyWire != null -> "STRATEGIC ALERT: Energy crisis escalating with oil executives warning of sharp, imminent fuel price hikes and refinery strains."
            strategicWire != null -> "STRATEGIC ALERT: ${strategicWire.title}."
            // The topic match is case-sensitive and looks for the substring "CRITICAL ENERGY"
            // anywhere in locationOrTopic.
            sidereal.homelandSnapshot.domesticMatters.any { it.locationOrTopic.contains("CRITICAL ENERGY") } -> {
                "STRATEGIC ALERT: Critical fuel and energy crisis watch active across transportation corridors."
            }
            else -> "Domestic infrastructure and security baseline nominal with no strategic flash alerts active."
        }

        // eventAlert is inserted only when non-blank, so no double space appears when no event is
        // active.
        return "$bdayAlert${if (eventAlert.isNotBlank()) " $eventAlert" else ""} $obligationsAwareness $weatherAlert $infraAlert"
    }

    /**
     * Flags a dispatch as energy-related from keywords in its title, BLUF and the string form of
     * its tags, or from an ENERGY_CRISIS tag.
     */
    private fun isEnergyDispatch(dispatch: OsintDispatch): Boolean {
        // Upper-casing the combined text makes the keyword checks case-insensitive.
        val content = (dispatch.title + " " + dispatch.bluf + " " + dispatch.tags).uppercase()
        return content.contains("FUEL CRISIS") || 
               content.contains("OIL EXECUTIVES") || 
               content.contains("PRICE HIKE") || 
               content.contains("GASOLINE") || 
               content.contains("DIESEL") ||
               dispatch.tags.contains("ENERGY_CRISIS")
    }

    /**
     * Builds the closing comments paragraph: next birthday, active events, rent, metals, then
     * infrastructure, with the event and rent sentences left out when blank.
     */
    private fun generateFinalAnalystComments(perigee: PerigeeSnapshot, sidereal: SiderealSnapshot, now: ZonedDateTime): String {
        // Uses only the nearest upcoming birthday outside today.
        val nextBday = perigee.birthdayHorizons.nextBirthdaysExcludingToday.firstOrNull()
        val bdayContext = if (nextBday != null) {
            "In the inner orbit, primary milestone focus centers on ${nextBday.person.displayName}'s birthday approaching on ${nextBday.formattedDate}."
        } else {
            "Inner orbit horizons indicate a calm interval for milestone dates."
        }

        val activeEv = perigee.eventHorizons.activeToday
        val eventContext = if (activeEv.isNotEmpty()) {
            "Ongoing operations/travel: ${activeEv.joinToString("; ") { "${it.event.title} (Day ${it.currentDay}/${it.totalDays})" }}."
        } else ""

        // isPaymentDue wins regardless of weekday; otherwise a reminder appears only when the next
        // Thursday is at most 3 days away, for example "due in 2 days".
        val rentContext = when {
            perigee.rentState.isPaymentDue -> "Weekly rent due today."
            perigee.rentState.getDaysUntilNextThursday() <= 3 -> "Next weekly rent due in ${perigee.rentState.getDaysUntilNextThursday()} days on Thursday, ${perigee.rentState.getNextThursdayFormatted()}."
            else -> ""
        }

        val sm = sidereal.marketSummary
        val gsr = sm.goldSilverRatio
        val upma = sm.upmaRate
        // "%+.2f" always prints a sign, so a spread of 1.5 appears as "+1.50" and -0.4 as "-0.40".
        val moneyContext = if (upma != null) {
            "Externally, VEGA sound-money telemetry reflects COMEX GSR at ${"%.2f".format(Locale.US, gsr)}, UPMA GeSeR at ${"%.2f".format(Locale.US, upma.upmaGeser)} (Δ ${"%+.2f".format(Locale.US, upma.spread)}), and Goldback circulating spend boost at +3.69%. Strategic asset zones indicate generational Platinum compression (~0.41x Au) and asymmetric base-metal optionality in pre-1982 copper cents (2.7x melt) and 5¢ nickels (\$0.05 currency floor), warranting multi-asset specie accumulation against systemic fiat debasement."
        } else {
            "Externally, VEGA sound-money metrics sustain disciplined multi-asset posture: Silver accumulation under elevated GSR (>80:1), transactional Goldback circulation (+3.69% spend arbitrage), compressed Platinum revaluation exposure (~0.41x Au), and sovereign base-metal hoarding (pre-1982 copper cents and nickels under 31 CFR Part 82)."
        }

        val hasEnergyWire = sidereal.tacticalWire.any { dispatch ->
            isEnergyDispatch(dispatch)
        }
        // Uses the same energy and "CRITICAL ENERGY" tests as generateBluf, but here any match
        // switches the text to the fuel-readiness directive.
        val infraContext = if (hasEnergyWire || sidereal.homelandSnapshot.domesticMatters.any { it.locationOrTopic.contains("CRITICAL ENERGY") }) {
            "Operational directive: Imminent fuel price hikes and refinery strains require proactive logistical readiness. Top off primary and auxiliary fuel reserves immediately, verify generator run-readiness and fuel stabilization, and optimize transit logistics prior to anticipated retail price shocks."
        } else {
            "Domestic public safety and critical infrastructure grids demonstrate operational resilience across primary monitored corridors."
        }

        val fullComments = StringBuilder()
        fullComments.append("$bdayContext")
        if (eventContext.isNotBlank()) fullComments.append(" $eventContext")
        if (rentContext.isNotBlank()) fullComments.append(" $rentContext")
        fullComments.append(" $moneyContext")
        fullComments.append(" $infraContext")

        return fullComments.toString()
    }

    /**
     * Builds categorized upcoming event + holiday horizon text:
     * - TODAY: items active/starting today or statutory holiday today
     * - THIS WEEK: multi-day events in days 1-7
     * - BEYOND THIS WEEK: multi-day events in days 8-30, then long-range holidays
     */
    private fun appendUpcomingEvents(sb: StringBuilder, refDate: LocalDate, eventHorizons: EventHorizons) {
        // Known statutory US Federal Holidays
        val holidays = listOf(
            Holiday(1, 1, "New Year's Day", "Federal & State Holiday"),
            Holiday(1, 3, "Martin Luther King Jr. Day", "Federal & State Holiday", DayOfWeek.MONDAY),
            Holiday(2, 3, "Presidents' Day", "Federal Holiday", DayOfWeek.MONDAY),
            Holiday(5, -1, "Memorial Day", "National Day of Remembrance", DayOfWeek.MONDAY),
            Holiday(6, 19, "Juneteenth", "Federal & State Holiday"),
            Holiday(7, 4, "Independence Day", "National Holiday"),
            Holiday(9, 1, "Labor Day", "Federal Holiday - Labor & Industry", DayOfWeek.MONDAY),
            Holiday(10, 2, "Columbus Day / Indigenous Peoples' Day", "Federal Holiday", DayOfWeek.MONDAY),
            Holiday(11, 11, "Veterans Day", "Honoring Military Veterans"),
            Holiday(11, 4, "Thanksgiving Day", "National Day of Thanksgiving", DayOfWeek.THURSDAY),
            Holiday(12, 25, "Christmas Day", "Federal Holiday")
        )

        // Holidays beyond 30 days away are dropped by the filters below; only day differences 0,
        // 1–7 and 8–30 are shown.
        val currentYear = refDate.year
        // Each holiday falls on its date for this year, or its date next year once that date has
        // passed. The day differences are therefore never negative. The list is sorted by days
        // away.
        val upcomingHolidays = holidays.map { h ->
            var hDate = h.dateIn(currentYear)
            if (hDate.isBefore(refDate)) {
                hDate = h.dateIn(currentYear + 1)
            }
            val daysDiff = ChronoUnit.DAYS.between(refDate, hDate)
            Triple(h, hDate, daysDiff)
        }.sortedBy { it.third }

        // A holiday exactly on refDate has difference 0 and goes to TODAY rather than THIS WEEK.
        val todayHolidays = upcomingHolidays.filter { it.third == 0L }
        val weekHolidays  = upcomingHolidays.filter { it.third in 1..7 }
        val monthHolidays = upcomingHolidays.filter { it.third in 8..30 }

        val fmtDate = DateTimeFormatter.ofPattern("MMM d")

        // TODAY section
        val hasToday = eventHorizons.activeToday.isNotEmpty() || todayHolidays.isNotEmpty()
        // The TODAY block appears when either an event is active or a holiday is today.
        if (hasToday) {
            sb.appendLine("TODAY:")
            eventHorizons.activeToday.forEach { ev ->
                val endStr = ev.endDate.format(fmtDate)
                sb.appendLine("-${ev.event.title}: DAY ${ev.currentDay} OF ${ev.totalDays} (through $endStr)")
            }
            todayHolidays.forEach { (h, _, _) ->
                sb.appendLine("-${h.name}: ${h.desc}")
            }
            // The comment line is added only for active events, not for a holiday alone.
            if (eventHorizons.activeToday.isNotEmpty()) {
                sb.appendLine("ANALYST COMMENTS: Active travel or temporary situation in progress. Maintain schedule awareness and monitor location conditions.")
            }
            sb.appendLine()
        }

        // THIS WEEK section (days 1-7: multi-day event starts + near holidays)
        val hasThisWeek = eventHorizons.thisWeek.isNotEmpty() || weekHolidays.isNotEmpty()
        if (hasThisWeek) {
            sb.appendLine("THIS WEEK (7-DAY HORIZON):")
            eventHorizons.thisWeek.forEach { ev ->
                sb.appendLine("-${ev.startDate.format(fmtDate)}/${ev.event.title}: Starts ${ev.startDate.format(fmtDate)} (${ev.totalDays}d through ${ev.endDate.format(fmtDate)})")
            }
            weekHolidays.forEach { (h, hDate, _) ->
                sb.appendLine("-${hDate.format(fmtDate)}/${h.name}: ${h.desc}")
            }
            sb.appendLine()
        }

        // BEYOND THIS WEEK section (days 8-30: longer-range events and holidays)
        val thisWeekEventIds = eventHorizons.thisWeek.map { it.event.id }.toSet()
        val beyondWeekEvents = eventHorizons.next30Days.filter { it.event.id !in thisWeekEventIds }
        val hasBeyondWeek = beyondWeekEvents.isNotEmpty() || monthHolidays.isNotEmpty()
        if (hasBeyondWeek) {
            // As with birthdays, the header wording depends on whether a THIS WEEK block was
            // printed.
            val beyondHeader = if (hasThisWeek) "BEYOND THIS WEEK (NEXT 30 DAYS):" else "NEXT 30 DAYS:"
            sb.appendLine(beyondHeader)
            beyondWeekEvents.forEach { ev ->
                sb.appendLine("-${ev.startDate.format(fmtDate)}/${ev.event.title}: ${ev.startDate.format(fmtDate)} - ${ev.endDate.format(fmtDate)} (${ev.event.category.name})")
            }
            monthHolidays.forEach { (h, hDate, _) ->
                sb.appendLine("-${hDate.format(fmtDate)}/${h.name}: ${h.desc}")
            }
            sb.appendLine()
        }

        // The fallback sentence appears only when all three blocks were skipped.
        if (!hasToday && !hasThisWeek && !hasBeyondWeek) {
            sb.appendLine("No scheduled multi-day travel or statutory holidays in the 30-day horizon.")
            sb.appendLine()
        }
    }

    /**
     * Writes the metals section: gold and silver with two ratios, then the second rate pair,
     * platinum, copper and nickel, and a closing comment line. When marketSummary.upmaRate is
     * null, figures come from fixed values in this method.
     */
    private fun appendSpecieIntelligence(sb: StringBuilder, sidereal: SiderealSnapshot) {
        val upma = sidereal.marketSummary.upmaRate
        val goldSpot = upma?.goldSpot ?: 4356.50
        val silverSpot = upma?.silverSpot ?: 48.20
        val gsr = sidereal.marketSummary.goldSilverRatio
        // Without upmaRate the second ratio is derived from spot prices; for gold 2000 and silver
        // 25 it is 2060 / 30.55, about 67.43. The constant is used only when silver is not
        // positive.
        val geser = upma?.upmaGeser ?: (if (silverSpot > 0) (1.03 * goldSpot) / (1.222 * silverSpot) else 76.19)
        // The spread is gsr minus that ratio; with gsr 80 and the 67.43 above it prints as
        // "+12.57".
        val spread = upma?.spread ?: (gsr - geser)

        // "%,.2f" adds thousands separators, so 4356.5 prints as "4,356.50".
        sb.appendLine("-PRECIOUS SPECIE (Au/Ag): COMEX Spot Gold \$${"%,.2f".format(Locale.US, goldSpot)}/oz | Silver \$${"%,.2f".format(Locale.US, silverSpot)}/oz")
        
        // The Eagle rate line needs the premium fields and is written only when upmaRate exists.
        if (upma != null) {
            sb.appendLine("  UPMA EAGLE RATE: 1 oz Gold Eagle \$${"%,.2f".format(Locale.US, upma.goldOunceRate)} (+${"%.1f".format(Locale.US, upma.goldOuncePremiumPercent)}%) | Silver Dollar \$${"%,.2f".format(Locale.US, upma.silverRate)} (+${"%.1f".format(Locale.US, upma.silverDollarPremiumPercent)}%)")
        }
        sb.appendLine("  DUAL-RATIO ARBITRAGE: Spot GSR ${"%.2f".format(Locale.US, gsr)}:1 vs GeSeR ${"%.2f".format(Locale.US, geser)}:1 (Arbitrage Δ: ${"%+.2f".format(Locale.US, spread)} pts)")
        sb.appendLine()

        val gbRate = upma?.goldbackRate ?: 8.4
        val gbOfficial = upma?.goldbackOfficialPrice ?: 8.71
        // The boost is the percentage by which the official price exceeds the member rate; 8.71 /
        // 8.4 - 1 ≈ 0.0369, printed as "3.69". A zero or negative rate uses the fixed value
        // instead of dividing.
        val gbBoost = if (gbRate > 0) (gbOfficial / gbRate - 1.0) * 100.0 else 3.69
        
        sb.appendLine("-GOLDBACK® ECOSYSTEM: Member Rate \$${"%.2f".format(Locale.US, gbRate)} | Official AER \$${"%.2f".format(Locale.US, gbOfficial)}/GB")
        sb.appendLine("  COMMERCE DIRECTIVE: +${"%.2f".format(Locale.US, gbBoost)}% spend boost over cash when acquired at member rate and spent at merchant AER.")
        sb.appendLine()

        sb.appendLine("-STRATEGIC PLATINUM & BASE METALS:")
        val platinumSpot = 1780.0
        // With gold at 4356.50 this gives 1780 / 4356.50 ≈ 0.409; the fixed ratio is used only
        // when gold is not positive.
        val platinumAuRatio = if (goldSpot > 0) platinumSpot / goldSpot else 0.408
        sb.appendLine("  PLATINUM (Pt): \$${"%,.2f".format(Locale.US, platinumSpot)}/oz | Pt/Au Ratio: ${"%.3f".format(Locale.US, platinumAuRatio)}x Au (Generational dislocation vs 1.25x-1.80x historical norm; +144% reversion potential to parity)")

        val copperSpot = 4.85
        // Melt value and its multiple come from CopperAnalyticsEngine, using the copper spot fixed
        // in this method rather than a market feed.
        val pennyMelt = CopperAnalyticsEngine.calculatePennyMeltValue(copperSpot)
        val pennyMeltMultiple = CopperAnalyticsEngine.calculatePennyMeltMultiple(pennyMelt)
        sb.appendLine("  COPPER (Cu): COMEX \$${"%.2f".format(Locale.US, copperSpot)}/lb | Pre-1982 Penny: \$${"%.4f".format(Locale.US, pennyMelt)} melt (${"%.1f".format(Locale.US, pennyMeltMultiple)}x face value; \$25 box = ~\$68 base metal asset under 31 CFR Part 82 protection)")

        val nickelSpot = 8.25
        // The nickel coin melt value takes both the nickel and the copper spot.
        val nickelMelt = NickelAnalyticsEngine.calculateNickelMeltValue(nickelSpot, copperSpot)
        val nickelMeltMultiple = NickelAnalyticsEngine.calculateNickelMeltMultiple(nickelMelt)
        sb.appendLine("  NICKEL (Ni): LME \$${"%.2f".format(Locale.US, nickelSpot)}/lb | US 5¢ Coin: \$${"%.4f".format(Locale.US, nickelMelt)} melt (${"%.2f".format(Locale.US, nickelMeltMultiple)}x face; perpetual zero-decay asymmetric call option with \$0.05 statutory downside floor)")
        sb.appendLine()

        // Repeats gbBoost with one decimal and the platinum ratio with two, so the same figures
        // appear rounded differently from the lines above.
        sb.appendLine("ANALYST COMMENTS: Maintain high-beta Silver accumulation while GSR exceeds 80:1; deploy Goldbacks in local merchant commerce to capture the +${"%.1f".format(Locale.US, gbBoost)}% purchasing boost; exploit generational Platinum compression (~${"%.2f".format(Locale.US, platinumAuRatio)}x Au) for asymmetric gold ounce accumulation; and systematically hoard pre-1982 95% Cu cents and 5¢ nickels as zero-loss physical base metal inflation call options.")
    }
}
