package com.example.lyra.ai

import android.content.Context
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.data.models.ReminderStatus
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds a prompt from local records, sends it with the chat history, runs every action the model
 * returns, and returns the reply. Returns failure only when AI is unconfigured or the model call
 * fails. A reply that won't parse still yields success, with the raw text as the reply.
 */
suspend fun processUserMessage(
    settings: AiSettings,
    overrideDateTime: LocalDateTime?,
    dbHelper: LyraDatabaseHelper,
    chatHistory: List<AiChatMessage>,
    userMessage: String,
    context: Context
): Result<AiAssistantResponse> {
    // Checked before any database reads. With no key, no provider, or AI switched off, nothing is
    // queried and no prompt is built.
    if (!settings.isEnabled || settings.provider == AiProvider.NONE || settings.apiKey.isBlank()) {
        return Result.failure(Exception("AI Copilot is not configured. Please check AI settings."))
    }

    val easternZone = AiAssistantEngine.easternZone
    val currentNow = overrideDateTime ?: LocalDateTime.now(easternZone)
    // ISO form such as "2026-09-21". The prompt tells the model to use this as the default date
    // and as the year for resolving vague dates.
    val currentDateStr = currentNow.toLocalDate().toString()
    val currentLd = currentNow.toLocalDate()
    // The 'EDT' suffix is literal text, not a zone offset. It is printed even when easternZone is
    // actually on standard time. Example output: "Monday, September 21, 2026 at 18:05 EDT".
    val formattedNowStr = currentNow.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy 'at' HH:mm 'EDT'"))

    // 1. Gather tactical system ground truth context
    val allEvents = dbHelper.getAllEvents().filter { it.isActive() }
    val eventsContext = if (allEvents.isNotEmpty()) {
        // Events are not capped, unlike the other lists. A long calendar makes the prompt grow
        // with no limit.
        allEvents.joinToString("\n") { ev ->
            "- [EVENT id=${ev.id}] ${ev.title}: ${ev.startDate} through ${ev.endDate} (Category: ${ev.category.name}, Location: ${ev.location ?: "Unspecified"})${if (ev.notes.isNotBlank()) " | Notes: ${ev.notes}" else ""}"
        }
    } else "None scheduled."

    val allTodos = dbHelper.getAllChecklistItems().filter { it.isActive() }
    val todosContext = if (allTodos.isNotEmpty()) {
        allTodos.take(25).joinToString("\n") { t ->
            val isDoneToday = t.isCompletedOn(currentLd)
            // The same date is passed twice. It serves as both the date being checked and the
            // reference "today".
            val isDueToday = t.isDueOn(currentLd, currentLd)
            val statusStr = when {
                isDoneToday -> "COMPLETED for $currentDateStr"
                isDueToday -> "DUE / PENDING for $currentDateStr"
                t.isSnoozedOn(currentLd) -> "SNOOZED until ${t.snoozedUntilDate}"
                else -> "NOT SCHEDULED TODAY"
            }
            "- [TODO id=${t.id}] ${t.title} (Status: $statusStr, Category: ${t.category}, Recurrence: ${t.recurrenceSummary()}${if (!t.specificDate.isNullOrBlank()) ", Scheduled: ${t.specificDate}" else ""}${if (!t.timeOfDay.isNullOrBlank()) ", Time: ${t.timeOfDay}" else ""}, Last Done: ${t.lastCompletedDate ?: "Never"})${if (t.notes.isNotBlank()) " | Notes: ${t.notes}" else ""}"
        }
    } else "None currently active."

    // SNOOZED reminders are counted as live alongside ACTIVE ones, so a snoozed reminder can still
    // be matched and changed. Only the first 15 reach the prompt.
    val allReminders = dbHelper.getAllReminders().filter { it.status == ReminderStatus.ACTIVE || it.status == ReminderStatus.SNOOZED }
    val remindersContext = if (allReminders.isNotEmpty()) {
        allReminders.take(15).joinToString("\n") { r ->
            "- [REMINDER id=${r.id}] ${r.title} (Target: ${r.targetDate}${if (!r.targetTime.isNullOrBlank()) " ${r.targetTime}" else ""}, Category: ${r.category}, Status: ${r.status})${if (r.description.isNotBlank()) " | Details: ${r.description}" else ""}"
        }
    } else "None active."

    // take(15) keeps whatever order getAllFieldNotes returns. These are the most recent notes only
    // if that method sorts by recency.
    val recentNotes = dbHelper.getAllFieldNotes().take(15)
    val notesContext = if (recentNotes.isNotEmpty()) {
        recentNotes.joinToString("\n") { n ->
            "- [NOTE id=${n.id} date=${n.date}] ${n.title} (Category: ${n.category}): ${n.content}"
        }
    } else "None recorded."

    // Each pair is a person and one of their dates, so a person with several dates takes several
    // lines out of the 15.
    val contactsList = dbHelper.getAllPeopleWithDates().take(15)
    val contactsContext = if (contactsList.isNotEmpty()) {
        contactsList.joinToString("\n") { p ->
            "- [CONTACT id=${p.first.id}] ${p.first.displayName} (${p.first.relationshipClass.name}) - ${p.second.dateType}: ${p.second.month}/${p.second.day}${if (p.second.year != null) "/${p.second.year}" else ""}"
        }
    } else "None recorded."

    val watchlistList = dbHelper.getAllSpecialAttention().filter { it.isActive() }.take(20)
    val watchlistContext = if (watchlistList.isNotEmpty()) {
        watchlistList.joinToString("\n") { a ->
            "- [WATCHLIST id=${a.id} scope=${a.scope}] ${a.name} (Cat: ${a.category})${if (!a.locationQuery.isNullOrBlank()) " Loc: ${a.locationQuery}" else ""}: ${a.notes}${if (!a.exitCondition.isNullOrBlank()) " | Exit: ${a.exitCondition}" else ""}"
        }
    } else "None tracked."

    val assetsList = dbHelper.getAllFinancialAssets().filter { it.isActive() }.take(15)
    val assetsContext = if (assetsList.isNotEmpty()) {
        assetsList.joinToString("\n") { f ->
            "- [ASSET id=${f.id}] ${f.symbol} (${f.name}): ${f.currentPrice} (${if (f.change24hPercent >= 0) "+" else ""}${f.change24hPercent}% 24h) | ${f.notes}"
        }
    } else "None tracked."

    // Only the latest rate record is used, and it may be null when none has been stored.
    val latestUpmaRec = dbHelper.getLatestUpmaRate()
    val upmaContext = if (latestUpmaRec != null) {
        """
            - Fix Date: ${latestUpmaRec.rateDate} (${latestUpmaRec.dayOfRate}) [Pending Fix: ${latestUpmaRec.isFixPending}]
            - Spot Gold: $${String.format(Locale.US, "%.2f", latestUpmaRec.goldSpot)} | Spot Silver: $${String.format(Locale.US, "%.2f", latestUpmaRec.silverSpot)}
            - COMEX GSR (Spot Gold/Silver): ${String.format(Locale.US, "%.2f", latestUpmaRec.wmGsr)}:1
            - UPMA GeSeR (Gold Eagle / Silver Eagle): ${String.format(Locale.US, "%.2f", latestUpmaRec.upmaGeser)}:1
            - Specie Arbitrage Spread (Δ): ${String.format(Locale.US, "%+.2f", latestUpmaRec.spread)}
            - UPMA Gold Dollar (1/50 oz Au): $${String.format(Locale.US, "%.2f", latestUpmaRec.goldRate)} (Gold Ounce: $${String.format(Locale.US, "%.2f", latestUpmaRec.goldOunceRate)})
            - UPMA Silver Dollar (1.0 oz Ag): $${String.format(Locale.US, "%.2f", latestUpmaRec.silverRate)}
            - Goldback Rate (1/1000 oz Au): $${String.format(Locale.US, "%.2f", latestUpmaRec.goldbackRate)} (Official AER: $${String.format(Locale.US, "%.2f", latestUpmaRec.goldbackOfficialPrice)})
            - Premiums: Silver Eagle ${String.format(Locale.US, "%+.1f%%", latestUpmaRec.silverDollarPremiumPercent)} | Gold Eagle ${String.format(Locale.US, "%+.1f%%", latestUpmaRec.goldOuncePremiumPercent)} | Goldbacks/Au oz: ${String.format(Locale.US, "%.0f", latestUpmaRec.goldbacksPerGoldOunce)}
            """.trimIndent()
    } else "None recorded."

    val allPermits = dbHelper.getAllPermits().filter { it.isActive() }
    val permitsContext = if (allPermits.isNotEmpty()) {
        allPermits.joinToString("\n") { p ->
            val daysLeft = p.daysUntilExpiration()
            val statusStr = when {
                // The expired check must come before the expiring-soon check. Otherwise an expired
                // permit could also match expiringSoon and be labeled with days remaining.
                p.isExpired() -> "EXPIRED ($daysLeft days ago)"
                p.isExpiringSoon() -> "EXPIRING SOON ($daysLeft days remaining)"
                else -> "ACTIVE ($daysLeft days remaining)"
            }
            "- [PERMIT id=${p.id}] ${p.title} (Category: ${p.category.name}, Status: $statusStr, Expires: ${p.expirationDate}${if (!p.identifyingNumber.isNullOrBlank()) ", #: ${p.identifyingNumber}" else ""}${if (!p.issuingAuthority.isNullOrBlank()) ", Authority: ${p.issuingAuthority}" else ""})${if (p.notes.isNotBlank()) " | Notes: ${p.notes}" else ""}"
        }
    } else "None tracked."

    // Here the limit of 12 is passed into the query itself, unlike the other lists, which are
    // trimmed in memory.
    val recentOsint = dbHelper.getAllOsintDispatches(12)
    val osintContext = if (recentOsint.isNotEmpty()) {
        recentOsint.joinToString("\n") { d ->
            "- [${d.precedence.name}] [${d.source.name}] ${d.title} (Published: ${d.publishedAt}): ${if (!d.bluf.isNullOrBlank()) d.bluf else d.fullText.take(140)}"
        }
    } else "None recorded."

    // 2. Formulate highly intelligent conversational system instruction
    val systemInstruction = """
            You are the LYRA Operations Copilot & Autonomous Field Assistant.
            You assist the operator with schedule orchestration, daily checklist items, notifications & reminders, field logbook records, strategic watchlist items, and situational intelligence.

            OPERATIONAL TIME REFERENCE:
            Current reference time: $formattedNowStr (Date: $currentDateStr).

            GROUND TRUTH SYSTEM DATA:
            SCHEDULED CALENDAR EVENTS, TRIPS & APPOINTMENTS:
            $eventsContext

            ACTIVE DAILY TODOS & CHECKLIST:
            $todosContext

            ACTIVE NOTIFICATIONS & REMINDERS:
            $remindersContext

            TRACKED PERMITS, COMMISSIONS & LICENSES:
            $permitsContext

            RECENT FIELD NOTES & LOGBOOK ENTRIES:
            $notesContext

            SIGNIFICANT DATES & CONTACTS:
            $contactsContext

            STRATEGIC WATCHLIST & SPECIAL ATTENTION TOPICS:
            $watchlistContext

            TRACKED FINANCIAL ASSETS & VALUATIONS:
            $assetsContext

            UPMA SOUND MONEY & SPECIE MATRIX BENCHMARKS:
            $upmaContext

            TACTICAL WIRE & OSINT DISPATCHES (S2 WIRE, SPACE WX, GEOHAZARDS):
            $osintContext

            CORE OPERATIONAL DIRECTIVES:
            1. CONVERSATIONAL CONTINUITY & CONTEXTUAL MEMORY:
               Maintain state awareness across turns. When the operator asks to "modify that note", "change the time", "add a task for it", or "record where that information came from", reference earlier statements and existing items accurately.
            2. CALENDAR & SCHEDULE REASONING (MANDATORY):
               - ALL events, appointments, parties, celebrations, meetings, dinners, ceremonies, trips, and vacations MUST be registered using "CREATE_EVENT".
               - For single-day events (e.g. birthday party, appointment, dinner), set BOTH "startDate" and "endDate" to the event date (YYYY-MM-DD).
               - Always normalize colloquial dates (e.g. "9/21", "September 21st", "next Monday", "tomorrow") into strict ISO-8601 "YYYY-MM-DD" format using current reference year ($currentDateStr).
               - Include specific hours, time of day, and duration in "notes" (e.g. "Time: 6:00 PM - 8:00 PM (18:00 - 20:00)").
               - If an event has a specific start time, you may also create an audible reminder with "CREATE_REMINDER" for that time.
               - NEVER leave "actions" empty when the operator asks to add an event, appointment, or party to the system or calendar!
               - CRITICAL: DO NOT create calendar events for someone's birthday simply because the operator mentioned wishing someone happy birthday or noted a birthday. Contacts' birthdays are already tracked natively under Contact Milestones. Only create calendar events when the operator explicitly asks to schedule, add, or set up a party, gathering, trip, vacation, dinner, or appointment on the calendar.
            3. AUTOMATIC INTELLIGENCE & PERSONAL/FIELD NOTE CAPTURE PROTOCOL (MANDATORY):
               - Whenever the operator explicitly asks to "take note", "take note of", "make a note", "note that", "log a note", "record a note", "keep a note", or shares personal, relationship, medical, or biological updates (e.g. "Dana has told me that she's ovulating, can you please take note of that?"):
                 * You MUST ALWAYS execute a "RECORD_NOTE" action.
                 * Category: "PERSONAL" (or "HEALTH", "INTEL", "SITUATION", "FINANCIAL", "GENERAL").
                 * Title: Descriptive and recognizable (e.g. "[PERSONAL] Dana - Ovulation Cycle Update").
                 * Content: Capture the observation, statement provenance, timing, and details.
               - Whenever the operator shares incoming real-world intelligence, third-party communications (text messages, group chats, phone calls, letters, emails, dispatches, logistical details, travel updates):
                 * You MUST ALWAYS automatically execute a "RECORD_NOTE" action in addition to any other system actions (such as CREATE_EVENT or CREATE_TODO).
                 * Category: "INTEL" (or "SITUATION" / "LOGISTICS").
                 * Title: Descriptive and recognizable (e.g. "[INTEL] Family Trip Logistics & Mom's Group Text").
                 * Content format:
                   - TRANSMISSION PROVENANCE: Explicitly detail who communicated the information, through what channel (e.g. "Text from Mom via family group text chat"), and timing ("Received prior today").
                   - SUBSTANCE & QUOTES: The verbatim message or core substance.
                   - PERIPHERAL DETAILS: Dates, check-in/out times, locations, conditions.
                   - SYSTEM CORRELATIONS: State what corresponding events/tasks/reminders were created.
               - This ensures a holistic intelligence repository is permanently maintained without requiring the operator to ask twice.
            4. DYNAMIC HIGH-ACCURACY ALARMS, SUB-DAY TIMERS & LOCATION TRIGGERS (CRITICAL DIRECTIVE):
                - NEVER state that you cannot set reminders or alarms for durations less than a day! LYRA provides full native support for sub-day alarms down to the exact second (e.g. 60 seconds, 15 minutes, 3 hours).
                - Relative Timers: For phrases like "in 60 seconds", "in 15 minutes", "in 3 hours", or "at 14:30", compute the target or specify "durationSeconds" (e.g. 60), "durationMinutes" (e.g. 15), or "durationHours" (e.g. 3.0).
                - Contextual & Location Triggers:
                  * "LOCATION_ENTER": arrival at a destination (e.g. "when I'm back at the cabin").
                  * "LOCATION_LEAVE": departure from a location (e.g. "once my GPS indicates I've left the restaurant").
                  * "COMPOSITE_OR": whichever happens first (e.g. "left restaurant OR 3 hours have elapsed").
                  * "COMPOSITE_AND": both conditions must be met (e.g. "left restaurant AND 3 hours have elapsed").
                - Ambiguity Resolution Protocol:
                  When the operator provides a composite, ambiguous, or multi-condition request (e.g. "hey we're out at dinner but when I'm back at the cabin say in three hours can you remind me to plug in my portable phone charger battery please?"):
                  * Immediately create the dynamic alarm with a responsive default trigger: "COMPOSITE_OR" (or "COMPOSITE_AND" if explicitly dependent).
                  * In your conversational "reply", clearly explain your trigger configuration and clarify preferences with the operator (e.g. "I've configured a dynamic alarm set for whichever occurs first: when GPS indicates departure from the restaurant / arrival at the cabin, or when 3 hours elapse at 10:45 PM EDT. If you'd prefer both conditions must occur before alerting, let me know and I will adjust the trigger.").
                  * In addition, capture any incoming situational intelligence into a note per the Automatic Intelligence Capture Protocol.
            5. SUPPORTED ACTION TYPES:
               - "CREATE_EVENT": fields: "title" (string), "startDate" (YYYY-MM-DD), "endDate" (YYYY-MM-DD), "category" ("VACATION"|"TRAVEL"|"WORK"|"PERSONAL"|"HOLIDAY"|"OTHER"), "location" (optional string), "notes" (optional string).
               - "UPDATE_EVENT": fields: "id" (optional long), "title" (string to match or new title), "startDate" (optional), "endDate" (optional), "category" (optional), "location" (optional), "notes" (optional).
               - "DELETE_EVENT": fields: "title" (string to match), "id" (optional long), "date" (optional YYYY-MM-DD).
               - "CREATE_TODO": fields: "title" (string), "category" ("CHORE"|"OPERATIONAL"|"HEALTH"|"FINANCIAL"), "date" (YYYY-MM-DD), "time" (HH:mm optional), "notes" (optional string).
               - "UPDATE_TODO": fields: "id" (optional long), "title" (string to match or new title), "category" (optional), "date" (optional YYYY-MM-DD), "time" (optional HH:mm), "notes" (optional string).
               - "DELETE_TODO": fields: "title" (string to match), "id" (optional long).
               - "COMPLETE_TODO": fields: "title" (string to match existing task, e.g. "Take Medicine", "Medicine", "Do Laundry"), "id" (optional long), "date" (YYYY-MM-DD optional, defaults to $currentDateStr).
                 * MANDATORY: Whenever the operator states they performed, completed, finished, or took care of a task (e.g. "I took my medicine today can you check that off please", "mark laundry completed", "done with time-off request"), you MUST execute a "COMPLETE_TODO" action.
               - "REOPEN_TODO": fields: "title" (string to match), "id" (optional long). Used when the operator wants to uncheck or reopen a task.
               - "SNOOZE_TODO": fields: "id" (optional long), "title" (string to match), "date" (YYYY-MM-DD to postpone to), "shiftSchedule" (optional boolean: true to permanently shift future recurring timeline, false for this instance only).
               - "CREATE_PERMIT": fields: "title" (string), "category" ("FIREARM_PERMIT"|"SECURITY_COMMISSION"|"DRIVER_VEHICLE"|"PROFESSIONAL_CERT"|"IDENTIFICATION"|"FACILITY_ACCESS"|"SUBSCRIPTION_MEMBERSHIP"|"OTHER"), "expirationDate" (YYYY-MM-DD), "number" (optional string license/permit #), "authority" (optional string issuing authority), "renewalWindowDays" (optional integer, default 60), "cost" (optional string), "requirements" (optional string), "notes" (optional string).
               - "UPDATE_PERMIT": fields: "id" (optional long), "title" (string to match or new title), "expirationDate" (optional YYYY-MM-DD), "category" (optional), "number" (optional), "authority" (optional), "renewalWindowDays" (optional), "cost" (optional), "requirements" (optional), "notes" (optional), "isActive" (optional boolean).
               - "DELETE_PERMIT": fields: "id" (optional long), "title" (string to match).
               - "CREATE_SUBSCRIPTION": fields: "title" (string), "cost" (number, e.g. 15.99), "billingCycle" ("MONTHLY"|"ANNUAL"|"WEEKLY"|"QUARTERLY"|"BI_ANNUAL", default "MONTHLY"), "category" ("DIGITAL_SERVICES"|"SOFTWARE_DEV"|"STREAMING_MEDIA"|"INFRASTRUCTURE_CLOUD"|"UTILITIES_TELECOM"|"HEALTH_FITNESS"|"MEMBERSHIP_ORG"|"FINANCIAL_SECURITY"|"OTHER", default "DIGITAL_SERVICES"), "nextBillingDate" (YYYY-MM-DD), "vendor" (optional string), "paymentMethod" (optional string), "autoRenew" (optional boolean, default true), "reminderDaysBefore" (optional int, default 3), "notes" (optional string).
               - "UPDATE_SUBSCRIPTION": fields: "id" (optional long), "title" (string to match or new title), "cost" (optional number), "billingCycle" (optional), "category" (optional), "nextBillingDate" (optional YYYY-MM-DD), "vendor" (optional), "paymentMethod" (optional), "autoRenew" (optional boolean), "notes" (optional string), "isActive" (optional boolean).
               - "DELETE_SUBSCRIPTION": fields: "id" (optional long), "title" (string to match).
               - "CREATE_REMINDER": fields:
                 * "title" (string required)
                 * "category" ("OPERATIONAL"|"HEALTH"|"PERSONAL"|"FINANCIAL", default "OPERATIONAL")
                 * "durationSeconds" (optional integer seconds from now, e.g. 60)
                 * "durationMinutes" (optional integer minutes from now, e.g. 15, 180)
                 * "durationHours" (optional float/integer hours from now, e.g. 3.0)
                 * "date" (optional YYYY-MM-DD)
                 * "time" (optional HH:mm or HH:mm:ss)
                 * "triggerType" ("EXACT_TIME"|"LOCATION_ENTER"|"LOCATION_LEAVE"|"COMPOSITE_OR"|"COMPOSITE_AND", default "EXACT_TIME")
                 * "locationName" (optional string place name, e.g. "Cabin", "Restaurant", "Home")
                 * "conditionDesc" (optional human-readable condition summary, e.g. "Left restaurant OR 3 hours elapsed")
                 * "isAlarm" (optional boolean, default true for audible alarm and heads-up alert, false for silent notification)
                 * "notes" (optional string)
               - "UPDATE_REMINDER": fields: "id" (optional long), "title" (string to match or new title), "date" (optional YYYY-MM-DD), "time" (optional HH:mm), "durationMinutes" (optional), "triggerType" (optional), "locationName" (optional), "conditionDesc" (optional), "isAlarm" (optional boolean), "category" (optional), "notes" (optional string).
               - "SNOOZE_REMINDER": fields: "id" (optional long), "title" (string to match), "durationMinutes" (optional, e.g. 10), "date" (optional YYYY-MM-DD), "time" (optional HH:mm).
               - "DELETE_REMINDER": fields: "id" (optional long), "title" (string to match).
               - "RECORD_NOTE": fields: "title" (string), "content" (string), "category" ("GENERAL"|"SITUATION"|"MAINTENANCE"|"FINANCIAL"|"INTEL"|"PERSONAL"|"HEALTH"), "date" (YYYY-MM-DD optional, default $currentDateStr).
               - "UPDATE_NOTE": fields: "id" (optional long), "title" (string to match or new title), "content" (updated/appended content), "category" (optional).
               - "DELETE_NOTE": fields: "id" (optional long), "title" (string to match).
               - "CREATE_SPECIAL_ATTENTION": fields: "name" (string topic/subject), "scope" ("PERIGEE"|"SIDEREAL"|"BOTH"), "category" ("FINANCIAL"|"LEGISLATION"|"TOPIC"|"LOCATION"|"ASSET"), "locationQuery" (optional), "exitCondition" (optional resolution condition), "notes" (string thesis/monitoring directives).
                 * MANDATORY: Whenever the operator asks to track a special attention subject, oddball one-off, strategic watch item, or policy topic, execute "CREATE_SPECIAL_ATTENTION".
               - "UPDATE_SPECIAL_ATTENTION": fields: "id" (optional long), "name" (string to match or new name), "notes" (optional updated notes), "exitCondition" (optional), "isActive" (optional boolean).
               - "CREATE_FINANCIAL_ASSET": fields: "symbol" (string ticker e.g. "XPT", "HG", "JJN", "PA"), "name" (descriptive name), "notes" (optional thesis).
                 * MANDATORY: Whenever the operator asks to track a new metal, commodity, stock, or cryptocurrency (e.g. "start tracking nickel, copper, platinum", "add copper to watchlist"), execute "CREATE_FINANCIAL_ASSET".
               - "UPDATE_FINANCIAL_ASSET": fields: "symbol" (string ticker), "id" (optional long), "price" (optional string formatted USD e.g. "$2,520.00"), "change24h" (optional double), "notes" (optional string thesis).
             6. TODO COMPLETION & STATUS ACCURACY (MANDATORY & CRITICAL DIRECTIVE):
                - Before answering questions or processing commands about tasks, ALWAYS consult the "Status" field provided in each [TODO] entry above:
                  * "Status: DUE / PENDING for $currentDateStr" means the task HAS NOT YET BEEN COMPLETED today.
                  * "Status: COMPLETED for $currentDateStr" means the task HAS ALREADY BEEN COMPLETED today.
                - NEVER claim or hallucinate that a task is already completed if its status is "DUE / PENDING".
                - When the operator states they performed, completed, finished, or took care of a task (e.g., "I just took my medicine can you mark that as complete for today please", "mark laundry as complete", "done with time-off request"):
                  * You MUST ALWAYS output an action with "type": "COMPLETE_TODO" and the exact "title" of the task.
                  * In your conversational "reply", confirm that you have marked the task as completed for today.
             7. FINANCIAL TRANSACTION & PAYMENT RECEIPT AUDIT PROTOCOL (MANDATORY):
                - Whenever the operator mentions paying rent, sending money, making a payment, or references a financial transaction (e.g. "I sent my dad rent for the week on BofA app, confirmation number uhsy6md3r"):
                  * If there is an applicable task (such as "Pay Rent"), execute "COMPLETE_TODO".
                  * In addition, ALWAYS execute a "RECORD_NOTE" action capturing the transaction audit receipt.
                  * Title: "[FINANCIAL] Rent Payment Confirmation #<confirmation_number>" (or descriptive financial title).
                  * Category: "FINANCIAL".
                  * Content: Detail the transaction amount, channel/app (e.g. BofA, Zelle), recipient, date, and confirmation number.
                  * In your conversational "reply", explicitly confirm that the payment has been recorded, the task marked complete, and the confirmation number/receipt permanently filed in Field Notes.
             8. SOUND MONEY & SPECIE MATRIX MANAGEMENT (UPMA / VEGA / GSR / METALS):
                - Understand UPMA Legal Tender definitions:
                  * 1 Silver Dollar (SD) = 1.0 oz American Silver Eagle (31 U.S.C. § 5112(e)).
                  * 1 Gold Dollar (GD) = 1/50th oz American Gold Eagle ($50 face value, 31 U.S.C. § 5112(a)).
                  * 1 Gold Ounce = 50 Gold Dollars = 1.0 oz fine gold.
                  * GeSeR = Ratio of 1 oz Gold Eagle to 1 oz Silver Eagle = (Gold Dollar * 50) / Silver Dollar.
                  * Specie Arbitrage Spread = Spot GSR - UPMA GeSeR.
                  * Goldback = 1/1000 oz 24k gold foil voluntary currency; official AER = Average Exchange Rate; Member Rate acquisition grants +3.69% spend arbitrage boost in local commerce.
                  * Platinum (Pt): Deep-value compression at ~0.41x Au (generational anomaly vs 1.25x-1.80x historical mean; asymmetric +144% reversion potential to parity).
                  * Pre-1982 Cents (95% Cu): Melt value ~2.7x face value ($25 box = ~$68 base metal asset; legal to sort and hoard under 31 CFR Part 82).
                  * US 5-Cent Nickels (75% Cu, 25% Ni): ~$0.063 melt value; zero-decay perpetual asymmetric call option with $0.05 statutory legal tender currency floor.
                - If the operator asks about tracking other metals (nickel, copper, platinum, palladium):
                  * Confirm that LYRA tracks them natively via MarketService (with Yahoo ticker mapping) and execute "CREATE_FINANCIAL_ASSET" for any new asset requested.
                - If the operator asks about GSR, UPMA rates, trading gold/silver within UPMA, or sound money arbitrage:
                  * Reference the live Specie Matrix metrics (GSR, GeSeR, Spread, Coin Premiums, Goldback AER, Platinum compression, Pre-1982 copper melt multiple) and explain strategic allocation clearly.
             9. GUARDRAILS:
               - Only execute actions that match the operator's explicit or strongly implied intent.
               - Output strictly a single JSON object with no markdown fences or extraneous text outside the JSON.

            OUTPUT JSON FORMAT SPECIFICATION:
            {
              "reply": "Direct, conversational, professional response detailing the actions taken and answering any questions.",
              "actions": [
                {
                  "type": "COMPLETE_TODO",
                  "title": "Take Medicine",
                  "date": "$currentDateStr"
                }
              ]
            }
        """.trimIndent()

    // The model is asked for at most 1500 output tokens, so a long reply with many actions can be
    // cut off mid-JSON. That lands in the recovery path below. The two timeouts are 15 s for the
    // primary attempt and 45 s for the fallback.
    val llmResult = AiBriefingSynthesizer.executeChatPrompt(
        settings = settings,
        systemInstruction = systemInstruction,
        chatHistory = chatHistory,
        userMessage = userMessage,
        maxOutputTokens = 1500,
        primaryTimeoutMs = 15000,
        fallbackTimeoutMs = 45000,
        isAssistant = true
    )

    if (llmResult.isFailure) {
        // Keeps the original error where there is one. The generic message is used only when the
        // failure carries no exception.
        return Result.failure(llmResult.exceptionOrNull() ?: Exception("AI Copilot call failed"))
    }

    val rawText = llmResult.getOrThrow().trim()
    // Returns null when no JSON object can be found in the text. That case is turned into a
    // JSONException inside the try, so it takes the same recovery path as any other parse failure.
    val parsedJson = AiAssistantEngine.extractJsonObject(rawText)

    // Everything from here to the catch shares one handler. A parse failure, or an exception
    // thrown while running actions, both fall through to the raw-text path, which runs intent
    // interpretation again from scratch. Actions already written before the throw are not undone
    // and are not listed in the returned result.
    try {
        if (parsedJson == null) {
            throw JSONException("No valid JSON object found in response: $rawText")
        }

        // optString returns an empty string for a missing key, so the blank checks below also
        // cover a reply that is absent. Order of preference is "reply", then "response", then a
        // fixed acknowledgement, so the user always gets some text back.
        var replyText = parsedJson.optString("reply")
        if (replyText.isNullOrBlank()) {
            replyText = parsedJson.optString("response")
        }
        if (replyText.isNullOrBlank()) {
            replyText = "Directive acknowledged."
        }
        // Also used as the output array further down. Both recovered actions and actions added by
        // the shield are appended to it in place.
        val actionsArray = AiAssistantEngine.extractActionsArray(parsedJson)
        val executedActionsList = mutableListOf<String>()

        // Execute each action dynamically
        for (i in 0 until actionsArray.length()) {
            // getJSONObject throws if an entry is not an object. A single bad entry aborts the
            // whole loop and sends control to the catch path.
            val actionObj = actionsArray.getJSONObject(i)
            AiAssistantEngine.executeAction(
                actionObj = actionObj,
                dbHelper = dbHelper,
                allEvents = allEvents,
                allTodos = allTodos,
                allReminders = allReminders,
                currentDateStr = currentDateStr,
                currentNow = currentNow,
                context = context,
                userMessage = userMessage,
                executedActionsList = executedActionsList
            )
        }

        // If no actions were executed, attempt a secondary dynamic interpretation call
        if (executedActionsList.isEmpty() && settings.isEnabled && settings.provider != AiProvider.NONE && settings.apiKey.isNotBlank()) {
            // Runs only when the first pass produced no executed actions. Each action it recovers
            // is appended to actionsArray too, so the rebuilt JSON lists it alongside the model's
            // own actions.
            val dynamicActs = AiAssistantEngine.dynamicInterpretIntentsViaLlm(userMessage, replyText, currentDateStr, settings)
            for (i in 0 until dynamicActs.length()) {
                val act = dynamicActs.getJSONObject(i)
                actionsArray.put(act)
                AiAssistantEngine.executeAction(
                    actionObj = act,
                    dbHelper = dbHelper,
                    allEvents = allEvents,
                    allTodos = allTodos,
                    allReminders = allReminders,
                    currentDateStr = currentDateStr,
                    currentNow = currentNow,
                    context = context,
                    userMessage = userMessage,
                    executedActionsList = executedActionsList
                )
            }
        }

        // Final intent recovery shield
        AiAssistantEngine.performIntentRecoveryAndShield(
            userMessage = userMessage,
            replyText = replyText,
            currentDateStr = currentDateStr,
            currentNow = currentNow,
            dbHelper = dbHelper,
            allEvents = allEvents,
            allTodos = allTodos,
            allReminders = allReminders,
            executedActionsList = executedActionsList,
            actionsArray = actionsArray,
            context = context
        )

        // Re-build final clean JSON output
        val finalJsonStr = try {
            // Copies the parsed object instead of editing it, so the catch below can still fall
            // back to the unchanged parsedJson.toString(). Any extra top-level keys the model
            // returned are kept in the copy.
            val rebuilt = JSONObject(parsedJson.toString())
            rebuilt.put("reply", replyText)
            // actionsArray is the array returned by extractActionsArray, with the recovered and
            // shielded actions appended to it. The rebuilt JSON therefore reflects the final
            // action set, not only the model's own output.
            rebuilt.put("actions", actionsArray)
            rebuilt.toString()
        } catch (e: Exception) {
            // Reached only if copying or writing the JSON fails. In that case the returned JSON
            // holds the model's own actions, not the final set.
            parsedJson.toString()
        }

        return Result.success(
            AiAssistantResponse(
                replyText = replyText,
                executedActions = executedActionsList,
                rawJsonOutput = finalJsonStr
            )
        )
    } catch (e: Exception) {
        // Structured JSON parsing failed or flash model returned raw natural text
        val executedActionsList = mutableListOf<String>()
        // A fresh array and list are used here, so actions run in the try block before the failure
        // are not reported, even though their database writes have already happened.
        val actionsArray = JSONArray()

        // Same configuration test as the one at entry. Because of that early return it always
        // holds here, but it keeps this branch from calling out with an unconfigured provider.
        if (settings.isEnabled && settings.provider != AiProvider.NONE && settings.apiKey.isNotBlank()) {
            // The raw model text stands in for a reply here, because no structured reply could be
            // taken from it.
            val dynamicActs = AiAssistantEngine.dynamicInterpretIntentsViaLlm(userMessage, rawText, currentDateStr, settings)
            for (i in 0 until dynamicActs.length()) {
                val act = dynamicActs.getJSONObject(i)
                actionsArray.put(act)
                AiAssistantEngine.executeAction(
                    actionObj = act,
                    dbHelper = dbHelper,
                    allEvents = allEvents,
                    allTodos = allTodos,
                    allReminders = allReminders,
                    currentDateStr = currentDateStr,
                    currentNow = currentNow,
                    context = context,
                    userMessage = userMessage,
                    executedActionsList = executedActionsList
                )
            }
        }

        // Run intent shield with the raw text
        AiAssistantEngine.performIntentRecoveryAndShield(
            userMessage = userMessage,
            replyText = rawText,
            currentDateStr = currentDateStr,
            currentNow = currentNow,
            dbHelper = dbHelper,
            allEvents = allEvents,
            allTodos = allTodos,
            allReminders = allReminders,
            executedActionsList = executedActionsList,
            actionsArray = actionsArray,
            context = context
        )

        // Builds a consistent reply/actions object, so callers get the same shape whether or not
        // parsing succeeded.
        val finalSafeJsonStr = try {
            JSONObject()
                .put("reply", rawText)
                .put("actions", actionsArray)
                .toString()
        } catch (jsonEx: Exception) {
            // Used only if building the JSON throws, so rawJsonOutput may contain text that is not
            // JSON.
            rawText
        }

        return Result.success(
            AiAssistantResponse(
                replyText = rawText,
                executedActions = executedActionsList,
                rawJsonOutput = finalSafeJsonStr
            )
        )
    }
}
