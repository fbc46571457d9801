/*
 * Gives the app its version identity as compile-time constants, plus a hand-written release
 * history made of ChangelogEntry values. The four constants describe the current build. The head
 * of RELEASES repeats that same version and date, and its title is the codename in title case. A
 * release bump therefore means editing the constants and prepending a new entry together, because
 * nothing links them in code.
 */
package com.example.lyra.version

/**
 * A Kotlin object has one instance, and its initializer runs once, on the first access to a
 * non-constant member such as RELEASES. The JVM runs that initialization only once, even when
 * several threads reach it at the same time. Reading the const vals does not trigger it, because
 * their values are copied into the caller at compile time.
 */
object LyraVersion {
    /**
     * As a const val, this literal is inlined into every reading class when that class is
     * compiled, so a caller compiled separately keeps the old text until it is rebuilt. It
     * currently matches the version string of the first RELEASES entry.
     */
    const val VERSION_NAME = "1.5.42"
    /**
     * This is a plain Int, so two builds compare by ordinary numeric order, which the dotted
     * VERSION_NAME cannot give directly. Nothing here derives it from VERSION_NAME or from
     * RELEASES, so it has to be raised by hand for each release.
     */
    const val VERSION_CODE = 56
    /**
     * The date is held as year-month-day text rather than a date type, which is the shape
     * java.time.LocalDate.parse accepts without a formatter. A malformed value still compiles and
     * only fails wherever it is parsed. It currently equals the date of the first RELEASES entry.
     */
    const val BUILD_DATE = "2026-10-11"
    /**
     * The codename is the upper-cased title of the newest RELEASES entry, with the ampersand kept
     * as is. For example, a title "Alpha & Beta" would appear here as "ALPHA & BETA".
     */
    const val CODENAME = "SOVEREIGN BIRTHDAY RECOVERY & TOMBSTONE SYNCHRONIZATION"

    /**
     * This is a read-only List built by listOf and ordered by hand, newest first, so the head is
     * the current release. The order cannot come from sorting the version strings as text, because
     * "1.5.9" compares greater than "1.5.42" when '9' is checked against '4'. Some entries omit
     * migrationVersion, so ChangelogEntry must give that parameter a default. The type field is a
     * free-form String, seen here as PATCH, FEATURE, MAJOR FIX and others, so a misspelt type
     * still compiles.
     */
    val RELEASES = listOf(
        ChangelogEntry(
            version = "1.5.42",
            date = "2026-10-11",
            title = "Sovereign Birthday Recovery & Tombstone Synchronization",
            changes = listOf(
                "Nephew Birth Year Corrections: Corrected Eli Marsh to April 19, 2021 (turning 5 in 2026 / 6 in 2027, resolving reversion to 2001 / turning 26), Owen Marsh to June 17, 2017 (turning 9 in 2026, resolving bug setting to 2008 / turning 19), and Milo Varga to September 21, 2020 (turning 6 in 2026, resolving bug setting to 2001 / turning 26). Verified Nora Varga remains June 8, 2015 (turning 11).",
                "Tombstone Persistence Architecture: Implemented SQLite tombstone tracking (TABLE_TOMBSTONES) and sync protocol propagation. Purged and permanently tombstoned deleted contacts (DustyPineZ, Lena Okafor, Rosalind June Whitfield) across local SQLite, vault backup imports, and SBX Hub sync to eliminate ghost resurrection.",
                "SBX Hub Significant Date Synchronization: Upgraded SBX Hub server.py push handler to process deleted person IDs/names and synchronize birthday dates (month/day/year) into significant_dates, preventing remote sync pulls from resurrecting deleted records or overwriting edited birthdays.",
                "Database Migration v23: Seamlessly updates existing SQLite databases upon app launch to apply the corrected birth years, create the tombstones table, and purge deleted contacts."
            ),
            type = "PATCH",
            migrationVersion = 23
        ),
        ChangelogEntry(
            version = "1.5.41",
            date = "2026-10-08",
            title = "VEGA Goldback 7-Year Historical Ledger & Multi-Week Recurring Backlog Synthesis",
            changes = listOf(
                "VEGA Goldback 7-Year Historical Tabular Ledger: Added a dedicated 24k voluntary currency ledger toggle in VegaArchiveTab.kt (UPMA SPECIE AU/AG vs GOLDBACK LEDGER). Displays full continuous daily records (2019-2026) with Official AER ($), UPMA Member Acquisition Rate ($), 1/1,000 oz Fine Gold Melt ($), Craftsmanship Premium Over Melt (%), and Member Discount (%).",
                "Historical Fix Forensics Drill-Down: Tapping any historical row pops up a comprehensive inspection dialog breaking down Official AER, UPMA Member Rate, Gold Spot Melt, Craftsmanship Markup %, Member Discount %, and Spend Arbitrage Boost (+4.05% merchant commerce gain) alongside COMEX GSR, UPMA GeSeR, and secondary metals.",
                "Multi-Week Backlog Card Synthesis: Resolved task collapsing where missed past occurrences of recurring financial commitments (such as weekly Pay Rent) collapsed into only one task on current dates. TodoScreen automatically synthesizes distinct checklist cards for past uncompleted cadence dates within the active monthly horizon (e.g. 'BACKLOG: Thu, Oct 1' alongside 'TODAY: Thu, Oct 8').",
                "Independent Cycle Toggling & Rent Recording: Checking off a backlog card records completion for that specific past cycle date, writes the rent payment record for that week number, and leaves current/future weeks independently actionable."
            ),
            type = "FEATURE"
        ),
        ChangelogEntry(
            version = "1.5.40",
            date = "2026-09-29",
            title = "Overdue Snooze Rollover & Past Completion History Repair",
            changes = listOf(
                "Snooze Overdue Rollover Repair: Fixed a critical bug in Models.kt (isDueOn and isOverdueOn) where snoozed recurring tasks (such as Pay Rent) and milestone tasks were abandoned systemically on subsequent calendar dates (including Today) if they had ever been completed in a prior cycle.",
                "Cycle-Aware Completion Boundary: Overdue snoozed tasks and specific-date milestones now evaluate completion history against the snooze/milestone target date (compOnOrAfterSnooze >= snoozeLd). Completions from prior recurring cycles (e.g. Sep 17) no longer suppress pending tasks from rolling over across intermediate dates into Today (Sep 29).",
                "Multi-Day History Compatibility: Fully integrated the completedDates ledger into snooze and specific-date overdue calculations, ensuring accurate task states across past, present, and future calendar views."
            ),
            type = "PATCH"
        ),
        ChangelogEntry(
            version = "1.5.39",
            date = "2026-09-24",
            title = "Aurum Specie Comparative Matrix & Multi-Metal Macro Sentinel",
            changes = listOf(
                "Aurum Specie Comparative Matrix: Added specialized forensics dashboard under ASSETS -> GOLDBACKS comparing Goldbacks, Texas Redbacks (1Cg, 5Cg, 20Cg, 100Cg), and Natural Treasures (Prairie Dog, Bald Eagle, Gray Wolf, Mountain Lion, Brown Bear, American Bison).",
                "Unit Cost & Obscurity Premium Analysis: Tracks unit price per gram ($/g), premium % over melt, and currency conversion ratios (GB Conv), highlighting the 20.0% Redback obscurity markup on 0.05g ($13.53 vs $11.27 Bald Eagle) and Mountain Lion 25% physical gold yield advantage.",
                "Fractional Fungibility Friction: Maps commercial conversion friction (0.75, 1.25, 1.5 GB maps) when exchanging non-standard foil weights against circulating 24k Goldbacks.",
                "Macro Specie & Multi-Metal Market Sentinel: New high-performance comparative chart under CHARTS tracking Gold, Silver, Platinum, Copper, and Nickel, alongside physical specie (Goldbacks, Silver War Nickels, Copper Cents, Circulating Nickels, Gold Buffalo, Silver Eagle).",
                "Scaled Metrics Engine: Supports interactive Relative % Change (normalized to baseline start), Premium Over Melt %, and direct Nominal Values ($) with two-finger pinch zoom (up to 8x) and scrubbing HUD.",
                "Continuous 2019-2026 Historical Archival: Bundled and seeded 2,814 continuous daily records back to January 1, 2019 with calibrated closes for Platinum, Copper, and Nickel, persisted in SQLite database (v3)."
            ),
            type = "FEATURE"
        ),
        ChangelogEntry(
            version = "1.5.38",
            date = "2026-09-20",
            title = "Subscriptions Auto-Pay Engine & Multi-Source Dynamic Regional OSINT",
            changes = listOf(
                "Subscriptions Auto-Pay Engine: Subscriptions set to Auto-Pay (auto-debited) automatically roll forward billing cycles upon elapsed dates, completely eliminating false 'PAST DUE' alerts, red card borders, and manual advancement clicks.",
                "Executive BLUF Overdue Alarm Suppression: Overdue subscription alarms in the morning/evening briefings now strictly target manual payment bills requiring operator action; auto-pay items due today emit routine notices without escalating briefing precedence to IMMEDIATE.",
                "Dedicated Auto-Pay Mode Selector: Replaced generic switch with a prominent 'Auto-Pay (Auto-Debited)' vs 'Manual Payment Required' selector card with operational guidance.",
                "Multi-Source Dynamic OSINT Pipeline: Expanded intelligence ingest beyond tactical telegram wires to include NWS Baltimore/Washington (LWX) Area Forecast Discussions and Anne Arundel County (MDZ014 / zip 21122) active civil emergency and coastal flood alerts.",
                "Full HTML Entity Sanitization: Integrated comprehensive HTML entity decoding across mobile and Hub collectors, resolving raw entity escapes like &#33; in dispatches and briefs."
            ),
            type = "FEATURE"
        ),
        ChangelogEntry(
            version = "1.5.37",
            date = "2026-09-19",
            title = "Galaxy Note 20 & Compact Screen Insets & Adaptive Header Polish",
            changes = listOf(
                "SafeDrawing & DisplayCutout Insets: Resolved Samsung One UI camera hole and notification tray overlap in VEGA by binding top and side insets to WindowInsets.safeDrawing, ensuring status bar elements never obscure app content.",
                "Adaptive Two-Tier Specie Brand Header: Restructured the top brand row into a responsive two-tier layout separating brand & quick actions from status badges and subtitles, eliminating horizontal truncation on narrow displays (360dp-384dp) and large system fonts.",
                "Navigation Bar Single-Inset Protection: Streamlined Scaffold bottom insets to prevent double-padding under edge-to-edge navigation bars across Galaxy Note 20 and compact devices."
            ),
            type = "PATCH"
        ),
        ChangelogEntry(
            version = "1.5.36",
            date = "2026-09-18",
            title = "Dedicated Multi-Asset Specie Deep Dive Architecture & Distilled LYRA Briefing Intelligence",
            changes = listOf(
                "Dedicated Multi-Asset Specie Zones: Introduced specialized deep-dive analytical dashboards in VEGA for Goldbacks (GB), Gold (Au), Silver (Ag), Platinum (Pt), Copper (Cu), and Nickel (Ni).",
                "Goldback Specie Zone & 10-Denomination Catalog: Full support for all 10 denominations (1/4, 1/2 fractionals, 1, 5, 10, 25, 50 circulating, 2, 3 collectibles, 100 historical note), craftsmanship premium tracker, +3.69% spend arbitrage boost, barter commodity equivalents, and aggregated dual-filter newsroom.",
                "Interactive US Sound-Money Jurisdiction Map: Dynamic pinch-to-zoom (1.0x - 3.5x) and pan Canvas map with state-level tap inspection for statutory legal tender acts and sales-tax exemption.",
                "Platinum Generational Compression & Reversion Simulator: Tracks Pt/Au ratio compression to ~0.41x Au (vs 1.25x-1.80x historical norm), modelling +144% to +267% asymmetric gold accumulation upon mean reversion.",
                "Sovereign Base Metal Inflation Call Options: Pre-1982 95% copper cents (2.7x face melt value, $25 box = ~$68 melt) and US 5¢ nickels with $0.05 statutory downside floor under 31 CFR Part 82 legal hoarding protections.",
                "Distilled Specie Intelligence in LYRA Executive Briefings: Injected Section 9 (--->SOUND MONEY & STRATEGIC SPECIE (VEGA)<---) into morning/evening tearlines, synthesized multi-asset postures into analyst comments, and updated AI briefing prompts."
            ),
            type = "FEATURE"
        ),
        ChangelogEntry(
            version = "1.5.35",
            date = "2026-09-18",
            title = "Direct Public UPMA Fallback & Authoritative SBX Convergence",
            changes = listOf(
                "Direct Public UPMA Ingestion: VEGA autonomously queries https://api.upma.org/api/public/rates directly over 5G cellular when roaming off-LAN, eliminating reliance on local network connectivity for current fixes.",
                "Authoritative Master Convergence: Reconnection to the SBX Hub seamlessly reconciles records—the Hub master ledger takes precedence over provisional roaming scrapes while missing roaming rates are synchronized upstream.",
                "Tri-State Connection Monitor: Replaced binary online/cached badge with dynamic three-state indicator: 🟢 SBX ONLINE (LAN), 🌐 DIRECT WEB (5G/Roaming), 🟠 CACHED (Offline).",
                "Autonomous NAS Hub Rate Poller: Added background daemon to hub/server.py that polls and ingests the weekday fix (~10:00 AM MT) independently without requiring client push."
            ),
            type = "FEATURE"
        ),
        ChangelogEntry(
            version = "1.5.34",
            date = "2026-09-16",
            title = "Tactical Wire Stitching & Strategic Threat Synthesis",
            changes = listOf(
                "Multi-Post Telegram Wire Stitching: Seamlessly merges split 4,096-character wire dispatches into cohesive master dispatches across both NAS Hub (Python) and Android (Kotlin) scrapers, eliminating orphaned continuation fragments.",
                "Tactical OSINT Threat Integration: Surfaces critical energy crisis alarms, refinery outages, and kinetic strikes into the BLUF and Section 8, automatically elevating precedence to IMMEDIATE on unread priority dispatches.",
                "Dynamic Strategic Alerts & Operational Directives: Eradicated misleading 'infrastructure nominal' boilerplate when active dispatches warn of fuel hikes, synthesizing actionable logistical readiness directives (fuel top-offs, generator checks).",
                "Wire Analyst Comments Extraction: Formally parses and renders expert commentary (Tom Kloza/Gulf Oil, Mike Wirth/Chevron, China $129/bbl futures) directly into deterministic briefings and AI synthesis prompts (Directive 7)."
            ),
            type = "FEATURE"
        ),
        ChangelogEntry(
            version = "1.5.30",
            date = "2026-09-14",
            title = "Seamless In-App Installer & Zero-Clutter APK Cache",
            changes = listOf(
                "Direct In-App Streaming: Downloads release APKs directly into secure private cache with real-time percentage and MB progress meter.",
                "Native Package Installer Integration: Launches the Android system package installer sheet directly via FileProvider without opening an external web browser.",
                "Zero-Clutter Storage Management: Bypasses the public Downloads folder completely and automatically purges old APKs from internal cache."
            ),
            type = "FEATURE"
        ),
        ChangelogEntry(
            version = "1.5.29",
            date = "2026-09-14",
            title = "UPMA Buyback Fallback Resilience, Member Rate Display & Unicode Chart Fixes",
            changes = listOf(
                "UPMA Member Rate & Buyback Resiliency: Fixed 0.0 value parsing in VegaHubClient and server.py sound money API. Guaranteed automatic fallback to active trading session rates during weekend/holiday market closures.",
                "Chart Encoding & UI Polish: Fixed UTF-8 character encoding corruption on forensic chart zoom buttons and commodity benchmark labels.",
                "Authoritative NAS Master Persistence: Backfilled active Friday session buybacks and goldback member rates to ensure zero-free display across VEGA Specie Radar."
            ),
            type = "PATCH"
        ),
        ChangelogEntry(
            version = "1.5.28",
            date = "2026-09-14",
            title = "Central SBX Update Engine & VEGA Companion Integration",
            changes = listOf(
                "Built-in SBX Repository Update Engine: Added centralized update checking querying SBX Hub (10.0.0.62:8443) for newer release APKs with semver evaluation and file size detection.",
                "Cyberpunk Release Radar Dialog: Replaced basic alerts with a dedicated Material 3 update dialog displaying installed baseline vs. repo releases, operational status, and one-tap download and installation.",
                "VEGA Companion Update Hub: Added update checking triggers to VEGA's top brand bar, clickable version pill, and host configuration modal.",
                "Direct Download & Installer: Integrated Android DownloadManager background download with completion notification and intent launch for APK installation directly from local SBX Hub.",
                "Galaxy Z Fold 7 Edge-to-Edge Adaptation: Resolved window insets and status bar clipping on foldable devices with transparent system bars and dynamic edge padding."
            ),
            type = "FEATURE"
        ),
        ChangelogEntry(
            version = "1.5.27",
            date = "2026-09-14",
            title = "Sound Money Specie Matrix, Interactive Zoom & SBX Authoritative Hub",
            changes = listOf(
                "Sound Money // Specie Matrix Rebranding: Fully expanded 'Tri-Ratio' into the complete Specie Matrix Sentinel across UI, AI Copilot, alarms, and Sidereal submenus.",
                "Multi-Touch Pinch-to-Zoom & Panning: Native Jetpack Compose gesture detection with 1.0x to 8.0x smooth pinch zoom, horizontal drag panning, dynamic vertical auto-scaling, and floating zoom controls ([ - ] [ + ] [ 1.0x RESET ]).",
                "Continuous 2019-2026 Historical Backfill: Eliminated the gap between Dec 2025 and Sep 2026 with 270 calibrated daily records from Yahoo Finance COMEX trading closes and UPMA specie coin formulas, reaching 2,814 continuous rows.",
                "Dashboard Pinned Specie Card: Pinned interactive Specie Matrix card on DASH with live UPMA fix indicator, COMEX GSR, UPMA GeSeR, Arbitrage Spread, key specie coin prices, and 1-tap jump to Sidereal.",
                "Authoritative SBX Sync & Standalone REST API: Master SQLite storage and seed pre-population on NAS Hub (server.py), bidirectional /api/sync push/pull for UPMA rates, and public REST endpoint (/api/soundmoney) ready for standalone companion apps."
            ),
            type = "FEATURE",
            migrationVersion = 25
        ),
        ChangelogEntry(
            version = "1.5.26",
            date = "2026-09-13",
            title = "SIDEREAL Charts, Analytics & Historical Data Suite",
            changes = listOf(
                "Dedicated Charts & Analytics Submenu: Added '📈 CHARTS & ANALYTICS' submenu to SIDEREAL top bar with instant toggle and quick-jump from SoundMoneyCard in Priority Triage and Financial views.",
                "7-Year Historical Ingestion: Bundled 2,540 verified daily records from operator's Excel archive (2019-2025) with automated asset pre-seeding into SQLite on first launch.",
                "Native Cyberpunk Canvas Charts: High-performance dual-line vector plots for COMEX Spot GSR vs. UPMA Eagle GeSeR with gradient glow fills and zero-baseline Arbitrage Spread (Δ) histogram.",
                "Touch-Driven Interactive Scrubber: Crosshair inspection tracking precise dates, spot prices, ratios, and spreads on touch and drag.",
                "Multi-Asset Relative Performance: Normalized % return comparison chart across Gold (Au), Silver (Ag), Platinum (Pt), Copper (Cu), and Nickel (Ni) with per-metal series toggles.",
                "Sound Money Quantitative Matrix: Statistical cards displaying Arbitrage Regime (Expanded / Equilibrium / Compressed), 52-week macro high/low envelopes, 30-day moving averages, and spread volatility.",
                "Searchable Historical Log Ledger: Chronological data table supporting text query filtering, ascending/descending sort toggles, and seamless scrolling across 2,540+ historical records."
            ),
            type = "FEATURE",
            migrationVersion = 24
        ),
        ChangelogEntry(
            version = "1.5.25",
            date = "2026-09-13",
            title = "UPMA Sound Money Tri-Ratio Sentinel & Multi-Commodities Support",
            changes = listOf(
                "UPMA Public Rates Ingestion: Autonomous daily ingestion and caching of United Precious Metals Association (UPMA) rates (Gold Dollar, Silver Dollar, Goldback, and Gold Ounce) from official public API endpoints.",
                "Tri-Ratio & GeSeR Engine: Computes both Wider Market COMEX Gold-to-Silver Ratio (GSR) and UPMA Gold Eagle / Silver Eagle Ratio (GeSeR), actively tracking the dynamic Arbitrage Spread (Δ = GSR - GeSeR).",
                "Cyberpunk Sound Money Console: Upgraded SIDEREAL console displaying dual ratios, arbitrage spread, unit legal tender rates, coin premiums, daily fix date, and polled timestamps with fix pending status (~10 AM MT).",
                "Expanded Commodities Tickers: Direct symbol resolution and quote fetching via Yahoo Finance for Platinum (PL=F / XPT), Copper (HG=F / HG), Palladium (PA=F / PA), and Nickel (JJN).",
                "Conversational Asset Creation: Copilot semantic intent execution with CREATE_FINANCIAL_ASSET to add and track commodities and securities dynamically via chat.",
                "Database Migration v21: Created upma_rate_records table in SQLite with date constraints and automated migration handling."
            ),
            type = "FEATURE",
            migrationVersion = 23
        ),
        ChangelogEntry(
            version = "1.5.24",
            date = "2026-09-13",
            title = "SIDEREAL User-Configurable Sentinel Monitoring (Foreground & Background)",
            changes = listOf(
                "Foreground Live Polling: Configurable live polling interval (30s, 60s default, 2m, 5m, or OFF) actively synchronizes OSINT dispatches, weather warnings, and market movements while operating in Sidereal, announcing FLASH alerts via TTS.",
                "Background Sentinel Checks: Deep background monitoring (15m, 30m, 60m default, 2h, 4h, or OFF) using Android AlarmManager (setExactAndAllowWhileIdle) wakes up while the device is idle or closed to scan upstream intelligence.",
                "Heads-Up Emergency Alerts: Generates high-priority notifications on CHANNEL_ID_ALARMS with sound, vibration, and distinct icons upon detecting FLASH dispatches, severe weather warnings, or market flash crashes.",
                "Intelligent Alert Deduplication: SharedPreferences-backed tracking prevents repetitive notification spam across successive polling cycles.",
                "Sentinel Tuning Console: Dedicated interactive configuration modal accessible directly from the Sidereal header to tune intervals and toggle trigger conditions."
            ),
            type = "FEATURE",
            migrationVersion = 22
        ),
        ChangelogEntry(
            version = "1.5.23",
            date = "2026-09-13",
            title = "SIDEREAL Priority Triage Submenu & Collapsible Strategic Watchlist",
            changes = listOf(
                "Priority Triage Submenu: Added unified submenu navigation (PRIORITY TRIAGE, FULL HORIZON, OSINT WIRE, WEATHER, FINANCIAL) dynamically prioritizing substance across all operational domains.",
                "Multi-Tier Urgency Scoring: Algorithmic ranking sorts market crash alerts, severe weather warnings, and FLASH OSINT to Tier 1, followed by tactical priorities, starred items, and volatile assets.",
                "Collapsible Configuration Dropdown: Encapsulated the Strategic Watchlist and special attention directives into an expandable bottom menu, keeping configuration noise hidden while reviewing intelligence.",
                "Streamlined Situational Controls: One-tap wire and market synchronization directly accessible from the triage control header."
            ),
            type = "FEATURE",
            migrationVersion = 21
        ),
        ChangelogEntry(
            version = "1.5.22",
            date = "2026-09-13",
            title = "Historical Uncompleted Todo Visibility & Completion Persistence Fix",
            changes = listOf(
                "Historical Uncompleted Todo Visibility: Uncompleted past tasks remain accurately visible as due/overdue across intermediate past calendar days, reflecting the true historical state of the operator's checklist backlog.",
                "Completion Boundary Enforcement: Completed one-off tasks (SPECIFIC_DATE) strictly display on their completion date and scheduled milestone date, and never bleed or persist forward onto subsequent days.",
                "Partitioning & Accurate Metrics: Prevented completed tasks from duplicating into the active DUE count, ensuring exact mathematical parity across DUE, COMPLETED, and ALL filter tabs.",
                "Date-Aware Overdue Indicators: Added isOverdueOn to render overdue styling and schedule origins accurately across both current and historical calendar views."
            ),
            type = "PATCH",
            migrationVersion = 20
        ),
        ChangelogEntry(
            version = "1.5.21",
            date = "2026-09-12",
            title = "LYRA Sidereal Tactical OSINT Wire (S2 Underground, Space Wx, Geohazards)",
            changes = listOf(
                "Tactical OSINT Wire Integration: Live intelligence ingestion for S2 Underground The Wire dispatches, NOAA Space Weather Prediction Center alerts, and USGS Geohazards / Seismic events.",
                "NAS Hub Centralized Ingestion & Synchronization: Central background polling daemon (osint_collector.py) running on 10.0.0.62 with SQLite persistence into lyra_master.db and seamless SBX sync to mobile.",
                "Offline-First & Mobile Direct Fallback: Android OsintCollector fetches directly from telegram/NOAA/USGS web mirrors when operating off-LAN.",
                "Operational INTSUM & Precedence Escalation: BriefingComposer surfaces tactical wire dispatches with BLUF summaries and automatically escalates operational status to IMMEDIATE precedence upon unread FLASH dispatches.",
                "Copilot OSINT Ground Truth: AiAssistantEngine injects the tactical wire into LLM context for real-time situational awareness queries.",
                "Cyberpunk Tactical UI: Monospace tearline dispatches with priority borders (FLASH red, PRIORITY gold), quick filters, text-to-speech BLUF readout, star/read state management, and direct wire refresh.",
                "Database Migration v20: Added osint_dispatches SQLite table with source, guid, precedence, bluf, and read/starred state tracking."
            ),
            type = "FEATURE",
            migrationVersion = 20
        ),
        ChangelogEntry(
            version = "1.5.20",
            date = "2026-09-12",
            title = "Subscriptions Tracker & Supporting Documents / Media Management",
            changes = listOf(
                "Subscriptions Tracker: Dedicated recurring commitment manager with cycle calculations (weekly, monthly, quarterly, semi-annual, annual), monthly burn / annual spend metrics, and auto-cycle advancement.",
                "Supporting Documents & Media: Offline-first attachment repository for permits, licenses, certifications, and subscriptions. Supports photos, camera captures, scans, PDF viewer with FileProvider, and high-res image modal with pinch-to-zoom.",
                "Cross-Engine Integration: Subscriptions integrated into Perigee horizons snapshot, Morning Routine BLUF briefings, Copilot dynamic AI commands, Vault backup/restore, and SBX local sync.",
                "Database Migration v19: Added subscriptions and document_attachments tables with composite entity indexing for fast lookup."
            ),
            type = "FEATURE",
            migrationVersion = 19
        ),
        ChangelogEntry(
            version = "1.5.19",
            date = "2026-09-11",
            title = "Dashboard Perigee Upcoming Dates Deduplication & Birthday Horizon Alignment",
            changes = listOf(
                "Dashboard Upcoming Dates Deduplication: Fixed double-listing bug where birthdays falling in the 7-day window (e.g. Daniel Ferris on Sep 11) were duplicated via list concatenation.",
                "BirthdayHorizons Pipeline Alignment: Added upcomingChronological property providing an ordered, strictly deduplicated view across today, this week, and the 30-day horizon.",
                "Database Migration v18: Executed SQLite table hygiene removing any duplicate significant_dates and people rows while re-pointing foreign keys."
            ),
            type = "PATCH",
            migrationVersion = 18
        ),
        ChangelogEntry(
            version = "1.5.18",
            date = "2026-09-10",
            title = "Dynamic Semantic Intent Interpreter, JSON Mode Enforcement & Operational Task Healing",
            changes = listOf(
                "Dynamic LLM Intent Interpretation: Replaced rigid keyword triggers with an autonomous secondary semantic interpreter pass when primary LLM actions are empty.",
                "Enforced Structured JSON Mode: Injected strict JSON MIME types (responseMimeType: application/json for Gemini, json_object for OpenAI) preventing unformatted text generation.",
                "Dynamic Fuzzy Action Classification: Robust mapping across action variants (e.g. CREATE_TASK, TASK, MAKE_TODO -> CREATE_TODO) and multi-field date extraction (dueDate, targetDate, due).",
                "Relative Date Intelligence: Extended date normalization to resolve relative terms ('tomorrow', 'today', 'yesterday') directly to target ISO dates.",
                "Database Migration v17: Self-healed late-to-close report task for Friday 2026-09-11 (MS 562, Rm 203-206, IR#26-01170), logged operational incident field note, and retroactively backfilled chat action chips."
            ),
            type = "FEATURE",
            migrationVersion = 17
        ),
        ChangelogEntry(
            version = "1.5.17",
            date = "2026-09-10",
            title = "Rent Payment Audit Ledger, Confirmation Auto-Capture & Receipt Storage",
            changes = listOf(
                "Rent Payment Confirmation Capture: Copilot parses payment confirmation codes and platforms from natural language (e.g. 'BofA app, confirmation number uhsy6md3r').",
                "Accurate Week Scheduling: Rent payments automatically compute Thursday sequence in the month (e.g. Week 2 of 4 for September 10, 2026) instead of defaulting to 1.",
                "Automatic Financial Receipt Generation: Copilot auto-logs a formal [FINANCIAL] receipt into Field Notes capturing recipient, amount, channel, and confirmation number.",
                "Database Migration v16: Auto-heals September 10, 2026 rent payment record with confirmation #uhsy6md3r and backfills the financial receipt field note."
            ),
            type = "FEATURE",
            migrationVersion = 16
        ),
        ChangelogEntry(
            version = "1.5.16",
            date = "2026-09-09",
            title = "Checklist Completion Ledger, Overdue Rollover Fix & Changelog",
            changes = listOf(
                "Checklist Completion History Ledger: Dedicated SQLite table (checklist_completion_history) preserving multi-day completion records without date overwrites.",
                "Overdue Rollover Precision: Overdue tasks roll over strictly onto Today without erroneously bleeding onto intermediate past calendar days.",
                "Retroactive Medicine Backfill: Restored completion status for daily medicine routine across Sep 6, Sep 7, Sep 8, and Sep 9.",
                "In-App Changelog & Version Display: Interactive changelog viewer and version badge on Dashboard and Console.",
                "Database Migration v15: Auto-migrates existing last_completed_date records into the new completion history ledger."
            ),
            type = "MAJOR FIX",
            migrationVersion = 15
        ),
        ChangelogEntry(
            version = "1.5.15",
            date = "2026-09-09",
            title = "Conversational Negation Shield & Deletion Intent Engine",
            changes = listOf(
                "Conversational Negation Shield: Copilot accurately parses operator objections ('I don't need a calendar event', 'no event') and prevents unwanted event generation.",
                "Action Deletion Engine: Full natural-language support for DELETE_EVENT, DELETE_TODO, and DELETE_REMINDER.",
                "Calendar Self-Healing: Purged erroneous duplicate Birthday Celebration events and objection field notes (Migration v14)."
            ),
            type = "PATCH",
            migrationVersion = 14
        ),
        ChangelogEntry(
            version = "1.5.14",
            date = "2026-09-08",
            title = "Copilot Chat Persistence, Timestamps & Quick-Copy",
            changes = listOf(
                "Persistent Chat History: Copilot conversations preserved in SQLite across app launches with human-readable timestamps.",
                "Quick Copy: One-tap copy action on every chat bubble for effortless extraction of dispatches and plans.",
                "AI Task Completion Engine: Natural-language todo checkoffs ('mark laundry completed') fully integrated with task engine.",
                "Migration v13: Automated backfill for missing chat timestamps."
            ),
            type = "FEATURE",
            migrationVersion = 13
        ),
        ChangelogEntry(
            version = "1.5.13",
            date = "2026-09-08",
            title = "Horizon Briefing Scheduling & Recurrence Shifts",
            changes = listOf(
                "Dynamic Recurrence Shift: Snoozing a task now optionally shifts future recurrence anchors to prevent double-scheduling.",
                "Horizon Briefing Refinement: High-priority operational alerts separated from informational notices."
            ),
            type = "ENHANCEMENT"
        ),
        ChangelogEntry(
            version = "1.5.12",
            date = "2026-09-07",
            title = "Family Logistical Intelligence & Field Notes",
            changes = listOf(
                "Event Self-Healing: Auto-seeded Milo's Birthday Party at Chuck E. Cheese on 2026-09-21.",
                "Family Field Notes: Preserved family logistical intelligence and cycle logs in Field Notes (Migration v12)."
            ),
            type = "INTELLIGENCE",
            migrationVersion = 12
        ),
        ChangelogEntry(
            version = "1.5.11",
            date = "2026-09-07",
            title = "Sidereal Market Engine & Homeland Intelligence",
            changes = listOf(
                "Sidereal Market Refresh: Real-time price sync for crypto, precious metals, and commodities.",
                "Homeland Situational Awareness: Geo-located weather and radar tracking for Pasadena, MD and operating zones."
            ),
            type = "INTELLIGENCE"
        ),
        ChangelogEntry(
            version = "1.5.10",
            date = "2026-09-06",
            title = "Copilot Autonomous Action Execution Engine",
            changes = listOf(
                "Action Engine: Copilot autonomously schedules events, creates todos, sets alerts, and saves notes directly from conversational prompts.",
                "Interactive Action Chips: Visual action execution cards in Copilot with clickable navigation to target screens."
            ),
            type = "FEATURE",
            migrationVersion = 10
        ),
        ChangelogEntry(
            version = "1.5.9",
            date = "2026-09-05",
            title = "Permits & Licenses Regulatory Compliance Subsystem",
            changes = listOf(
                "Permits Subsystem: Full tracking of driver licenses, TWIC, security clearances, and vehicle registrations.",
                "Renewal Window Alerts: Automated lead-time warning notifications before permit expiration (Migration v8)."
            ),
            type = "FEATURE",
            migrationVersion = 8
        ),
        ChangelogEntry(
            version = "1.5.8",
            date = "2026-09-04",
            title = "Local Neural Voice Persona & Audio Briefings",
            changes = listOf(
                "Voice Persona Synthesis: Android TTS integration with custom pitch, rate, and alert tone modulation.",
                "Hands-Free Dispatch: Audio playback of Horizon morning briefings and immediate priority dispatches."
            ),
            type = "AUDIO"
        ),
        ChangelogEntry(
            version = "1.5.7",
            date = "2026-09-03",
            title = "Field Notes Subsystem & Categorized Intelligence",
            changes = listOf(
                "Field Notes: Markdown-enabled persistent intelligence log with pin support, tag filtering, and search.",
                "Database Migration v7: Dedicated field_notes and reminders tables created."
            ),
            type = "FEATURE",
            migrationVersion = 7
        ),
        ChangelogEntry(
            version = "1.5.6",
            date = "2026-09-02",
            title = "Task Snoozing, Silencing & Horizon Integration",
            changes = listOf(
                "Snooze & Silence: Flexible snooze to arbitrary dates or silence for single days.",
                "Database Migration v6: Added snoozed_until_date and silenced_until_date columns."
            ),
            type = "ENHANCEMENT",
            migrationVersion = 6
        ),
        ChangelogEntry(
            version = "1.5.5",
            date = "2026-09-01",
            title = "Recurring Checklist Engine & Chore Cadences",
            changes = listOf(
                "Advanced Recurrence: Daily, Weekday, Weekend, Days of Week, Every N Days, and Day of Month cadences.",
                "Database Migration v5: Introduced checklist_items subsystem."
            ),
            type = "FEATURE",
            migrationVersion = 5
        ),
        ChangelogEntry(
            version = "1.5.4",
            date = "2026-08-28",
            title = "Financial Asset Tracking & Market Watchlists",
            changes = listOf(
                "Financial Assets: Local tracking of equity symbols, commodities, and price changes (Migration v4)."
            ),
            type = "FEATURE",
            migrationVersion = 4
        ),
        ChangelogEntry(
            version = "1.5.3",
            date = "2026-08-25",
            title = "Weather Radar & METAR Location Tracking",
            changes = listOf(
                "Weather Locations: Latitude/Longitude and station tracking with METAR integration (Migration v3)."
            ),
            type = "FEATURE",
            migrationVersion = 3
        ),
        ChangelogEntry(
            version = "1.5.2",
            date = "2026-08-20",
            title = "Multi-Day Calendar Events & Horizon Planner",
            changes = listOf(
                "Multi-Day Events: Vacation, travel, and mission date ranges with calendar highlighting (Migration v2)."
            ),
            type = "FEATURE",
            migrationVersion = 2
        ),
        ChangelogEntry(
            version = "1.5.1",
            date = "2026-08-15",
            title = "SBX Local Daemon Synchronization Protocol",
            changes = listOf(
                "Local Sync: Secure HTTPS daemon transport with Central Hub daemon on port 8443.",
                "Offline-First: Complete offline autonomy with background bidirectional delta sync."
            ),
            type = "CORE"
        ),
        ChangelogEntry(
            version = "1.5.0",
            date = "2026-08-10",
            title = "Perigee Horizon Engine & Rent Calculator",
            changes = listOf(
                "Perigee Engine: Consolidated situational snapshot combining birthdays, rent, chores, and alerts.",
                "Weekly Rent Ledger: Thursday-based weekly rent schedule calculator and payment tracker."
            ),
            type = "CORE"
        ),
        ChangelogEntry(
            version = "1.0.0",
            date = "2026-08-01",
            title = "Initial Release: LYRA Personal Situational Awareness Core",
            changes = listOf(
                "LYRA Core Architecture: Offline-first SQLite database, situational awareness briefing synthesis.",
                "People & Relationships: VIP contacts, significant dates, and milestone tracking."
            ),
            type = "INITIAL RELEASE",
            migrationVersion = 1
        )
    )
}
