/*
 * Supplies fixed starting records of several kinds, each built as a read-only Kotlin list of model
 * objects whose every value is a literal. Nothing here writes to storage, reads the clock or
 * fetches live data, so prices and dates stay as written until they are edited by hand. Several
 * lists describe the same thing twice in different shapes. The three tasks appear in both the
 * reminder and the checklist lists, and the places appear in both the weather and the attention
 * lists. Editing one entry therefore does not update its twin.
 */
package com.example.lyra.data.db

import com.example.lyra.data.models.AttentionCategory
import com.example.lyra.data.models.AttentionScope
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.PermitCategory
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.RecurringReminder
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.RuleType
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation

/**
 * Because this is a Kotlin object, every list is built once, in declaration order, the first time
 * SeedData is touched, and every caller then shares those same instances. The properties are typed
 * as List, so callers cannot add or remove entries through them. Whether the model objects inside
 * can be changed depends on their own declarations.
 */
object SeedData {

    /**
     * Each entry passes its values by position, and the first two numeric slots share the Int
     * type. Reordering those parameters in SeedPersonWithDate would still compile and would
     * silently swap the stored values on every row. The second string slot is null for most
     * entries and otherwise holds a longer label. The last numeric slot is null where it is
     * unknown, and those rows add birthDateNotes by name to say why.
     */
    val initialPeople = listOf(
        SeedPersonWithDate("Sprocket", "Harriet Lorna Vexley", RelationshipClass.FRIEND, 3, 20, 2002),
        SeedPersonWithDate("Oliver Grant Finch", null, RelationshipClass.FRIEND, 7, 24, 1987),
        SeedPersonWithDate("Nora Jean Whitcombe", null, RelationshipClass.FRIEND, 4, 13, 2003),
        SeedPersonWithDate("Tessa Holloway", null, RelationshipClass.FRIEND, 10, 26, 1996),
        SeedPersonWithDate("Kiri", null, RelationshipClass.FRIEND, 5, 2, 2010),
        SeedPersonWithDate("Brianna Ostrow", null, RelationshipClass.FRIEND, 9, 9, null, birthDateNotes = "Unknown birth year"),
        SeedPersonWithDate("Simon Fairley", null, RelationshipClass.FRIEND, 6, 9, 1994),
        SeedPersonWithDate("Imogen Ravel", null, RelationshipClass.FRIEND, 12, 29, 1992),
        SeedPersonWithDate("Dorian Ashby", null, RelationshipClass.FRIEND, 11, 17, 1992),
        SeedPersonWithDate("Blue Heron", null, RelationshipClass.FRIEND, 6, 19, 2011),
        SeedPersonWithDate("Paige Linwood", null, RelationshipClass.FRIEND, 9, 30, 2005),
        SeedPersonWithDate("Gordon Pike", null, RelationshipClass.FRIEND, 9, 11, 1998),
        SeedPersonWithDate("Edgar Milton Stroud", null, RelationshipClass.FRIEND, 12, 22, null, birthDateNotes = "Unknown birth year"),
        SeedPersonWithDate("Jules", null, RelationshipClass.FRIEND, 11, 4, 2006),
        SeedPersonWithDate("Ferris", "Jules's bitch", RelationshipClass.FRIEND, 7, 20, 2007),
        SeedPersonWithDate("Ruth Calloway", "Ruth Calloway (Mom)", RelationshipClass.FAMILY, 7, 23, 1965),
        SeedPersonWithDate("Walter Calloway", "Walter Calloway (Dad)", RelationshipClass.FAMILY, 6, 1, 1963),
        SeedPersonWithDate("Gregory Hale", "Gregory Hale (Brother)", RelationshipClass.FAMILY, 6, 23, 1982),
        SeedPersonWithDate("Diane Mercer", "Diane Mercer (Sister)", RelationshipClass.FAMILY, 4, 19, 1988),
        SeedPersonWithDate("Victor Mercer", "Victor Mercer (BIL)", RelationshipClass.FAMILY, 8, 7, null, birthDateNotes = "Unknown birth year"),
        SeedPersonWithDate("Lily Mercer", "Lily Mercer (Niece)", RelationshipClass.FAMILY, 6, 8, 2015),
        SeedPersonWithDate("Owen Mercer", "Owen Mercer (Nephew)", RelationshipClass.FAMILY, 9, 21, 2020),
        SeedPersonWithDate("Janet Ridley", "Janet Ridley (Sister)", RelationshipClass.FAMILY, 4, 14, 1991),
        SeedPersonWithDate("Curtis Ridley", "Curtis Ridley (BIL)", RelationshipClass.FAMILY, 11, 20, null, birthDateNotes = "Unknown birth year"),
        SeedPersonWithDate("Milo Ridley", "Milo Ridley (Nephew)", RelationshipClass.FAMILY, 6, 17, 2017),
        SeedPersonWithDate("Theo Ridley", "Theo Ridley (Nephew)", RelationshipClass.FAMILY, 4, 19, 2021),
        SeedPersonWithDate("Ofc Varga", "Ofc Varga (NG AUS BWI - SOC)", RelationshipClass.WORK, 8, 29, null, birthDateNotes = "Unknown birth year")
    )

    /**
     * Recurrence is named by a RuleType rather than spelled out as fields. Category is a free
     * string, so its spelling must match whatever the app groups or filters on ("FINANCIAL",
     * "CHORE", "HEALTH"). timeOfDay is a 24-hour "HH:mm" string, so "01:30" is early
     * morning, not afternoon. The same three tasks appear again in initialChecklistItems under a
     * different recurrence model, so a change to one list is not carried to the other.
     */
    val initialReminders = listOf(
        RecurringReminder(
            title = "Pay Rent",
            ruleType = RuleType.CUSTOM_RENT,
            timeOfDay = "16:00",
            category = "FINANCIAL",
            notes = "Every Thursday afternoon into evening. Averaging four weeks a month. Disregard 5th unless covering previous short month."
        ),
        RecurringReminder(
            title = "Do Laundry",
            ruleType = RuleType.BIWEEKLY_SUNDAY,
            timeOfDay = "10:00",
            category = "CHORE",
            notes = "Every other Sunday."
        ),
        RecurringReminder(
            title = "Take Medicine",
            ruleType = RuleType.DAILY,
            timeOfDay = "01:30",
            category = "HEALTH",
            notes = "Daily at ~0130hrs."
        )
    )

    /**
     * identifier is a short uppercase identifier, separate from the human-readable name.
     * Latitude and longitude are decimal degrees, so western longitudes are negative, as in
     * -76.5169.
     */
    val initialWeatherLocations = listOf(
        TrackedWeatherLocation(
            name = "21122 (Pasadena, MD)",
            identifier = "HOME",
            latitude = 39.1173,
            longitude = -76.5169,
            notes = "Local Home Operational Base"
        ),
        TrackedWeatherLocation(
            name = "Silsbee, TX (Elaine's home)",
            identifier = "SILSBEE",
            latitude = 30.3499,
            longitude = -94.1782,
            notes = "Elaine's home"
        ),
        TrackedWeatherLocation(
            name = "Chillicothe, OH (Gregory Hale's home)",
            identifier = "CHILLICOTHE",
            latitude = 39.3331,
            longitude = -82.9824,
            notes = "Gregory Hale's home"
        ),
        TrackedWeatherLocation(
            name = "New Hampshire (Southern/Central)",
            identifier = "NH",
            latitude = 42.9956,
            longitude = -71.4548,
            notes = "New Hampshire general horizon"
        )
    )

    /**
     * Every entry uses the SIDEREAL scope; only the category varies. The banner comments group
     * rows loosely, so the category field decides the grouping, not the position in the list.
     * locationQuery is set only on LOCATION rows. Its values are free text and are written
     * in a different form from the identifier values above.
     */
    val initialSpecialAttention = listOf(
        // --- LOCATIONS ---
        SpecialAttentionItem(name = "Maryland Special Police (SPO) - Contract Agency Commissioning", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, notes = "Statutory reform expanding SPO commissions to contractual security agencies. Monitor MSP Licensing Division standards, training requirements, property-specific arrest powers, and industry adaptation."),
        SpecialAttentionItem(name = "Silsbee, Texas", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LOCATION, locationQuery = "Silsbee, TX", notes = "Elaine's home"),
        SpecialAttentionItem(name = "Chillicothe, Ohio", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LOCATION, locationQuery = "Chillicothe, OH", notes = "Gregory Hale's home"),
        SpecialAttentionItem(name = "New Hampshire", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LOCATION, locationQuery = "Manchester, NH", notes = "New Hampshire in general"),
        
        // --- ASSETS ---
        SpecialAttentionItem(name = "Northrop Grumman", scope = AttentionScope.SIDEREAL, category = AttentionCategory.ASSET, notes = "Aerospace & Defense"),

        // --- FINANCIAL ---
        SpecialAttentionItem(name = "WRAP Technologies", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "Ticker: WRAP / BolaWrap"),
        SpecialAttentionItem(name = "USOI", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "Credit Suisse Crude Oil ETF"),
        SpecialAttentionItem(name = "WMT", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "Walmart Inc."),
        SpecialAttentionItem(name = "PLTR / Palantir Technologies", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "Palantir"),
        SpecialAttentionItem(name = "Bitcoin", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "BTC"),
        SpecialAttentionItem(name = "XRP", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "Ripple"),
        SpecialAttentionItem(name = "Goldbacks", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "Voluntary local gold currency"),
        SpecialAttentionItem(name = "Goldback, Inc", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "Issuer of Goldbacks"),
        SpecialAttentionItem(name = "Alpine Gold Exchange", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "Bullion depository & exchange"),
        SpecialAttentionItem(name = "United Precious Metals Association (UPMA)", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, notes = "UPMA 100% reserve gold/silver accounts"),

        // --- LEGISLATION ---
        SpecialAttentionItem(name = "Sound Money Legislation", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, notes = "Precious metals legal tender policy"),
        SpecialAttentionItem(name = "Firearms & Ammunition Legislation", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, notes = "2A policy and state/federal rules"),
        SpecialAttentionItem(name = "Security Industry Policy", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, notes = "Private security licensing & policy"),
        SpecialAttentionItem(name = "Law Enforcement Policy", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, notes = "Case law, qualified immunity, policing standards"),
        SpecialAttentionItem(name = "Libertarianism / Anarcho-Capitalism", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, notes = "Free-market & constitutional policies"),

        // --- TOPICS ---
        SpecialAttentionItem(name = "NH Free State Project", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, notes = "Liberty in our lifetime migration"),
        SpecialAttentionItem(name = "NH Liberty Alliance", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, notes = "NH state house gold/red list legislation tracking"),
        SpecialAttentionItem(name = "NH Libertarian Efforts", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, notes = "Grassroots New Hampshire state liberty efforts"),
        SpecialAttentionItem(name = "Firearms & Ammunition Developments", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, notes = "Supply, pricing, imports, tech"),
        SpecialAttentionItem(name = "Prepping & Self-Reliance", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, notes = "Emergency preparedness, food storage, communications, grid resilience")
    )

    /**
     * currentPrice is a preformatted display string, not a number, so it cannot be summed or
     * compared without parsing. A "$" followed by a digit is not a Kotlin string template, so
     * "$4,476.60" stays literal. A "$" followed by a letter would be interpolated instead.
     * change24hPercent is in percentage points, so -1.39 means a 1.39% drop and 0.00 means no
     * change. These figures are fixed literals and only reflect the moment they were written.
     */
    val initialFinancialAssets = listOf(
        TrackedFinancialAsset(symbol = "XAU", name = "Gold (oz)", currentPrice = "$4,476.60", change24hPercent = -1.39, notes = "Bullion steady; sound-money hedge demand firm"),
        TrackedFinancialAsset(symbol = "XAG", name = "Silver (oz)", currentPrice = "$66.75", change24hPercent = -1.41, notes = "Physical premium elevated; industrial demand sustained"),
        TrackedFinancialAsset(symbol = "BTC", name = "Bitcoin", currentPrice = "$80,180.00", change24hPercent = 0.44, notes = "Consolidating within macro range"),
        TrackedFinancialAsset(symbol = "XRP", name = "Ripple XRP", currentPrice = "$1.4200", change24hPercent = 0.57, notes = "Cross-border liquidity corridor testing"),
        TrackedFinancialAsset(symbol = "PLTR", name = "Palantir Technologies", currentPrice = "$174.33", change24hPercent = -4.49, notes = "Government & defense enterprise contracts expanding"),
        TrackedFinancialAsset(symbol = "NOC", name = "Northrop Grumman", currentPrice = "$514.98", change24hPercent = -2.51, notes = "Defense budget authorizations & aerospace pipeline robust"),
        TrackedFinancialAsset(symbol = "WRAP", name = "WRAP Technologies", currentPrice = "$1.67", change24hPercent = -0.59, notes = "BolaWrap public-safety deployments steady"),
        TrackedFinancialAsset(symbol = "WMT", name = "Walmart Inc.", currentPrice = "$107.14", change24hPercent = -1.18, notes = "Essential consumer staples index baseline"),
        TrackedFinancialAsset(symbol = "USOI", name = "Credit Suisse Crude Oil", currentPrice = "$46.09", change24hPercent = 0.50, notes = "Energy index dividend allocation"),
        TrackedFinancialAsset(symbol = "XPT", name = "Platinum (oz)", currentPrice = "$1,789.80", change24hPercent = -0.43, notes = "Catalytic & precious bullion baseline"),
        TrackedFinancialAsset(symbol = "HG", name = "Copper (lb)", currentPrice = "$6.48", change24hPercent = -1.08, notes = "Strategic electrification & infrastructure commodity"),
        TrackedFinancialAsset(symbol = "JJN", name = "Nickel (ETN)", currentPrice = "$28.40", change24hPercent = 0.00, notes = "Strategic battery & stainless alloy metal")
    )

    /**
     * These items use explicit recurrence fields instead of a named rule. DAILY needs only a time.
     * EVERY_N_DAYS needs intervalDays plus a anchorDate anchor. DAYS_OF_WEEK needs daysOfWeek
     * as weekday names. Dates are "yyyy-MM-dd" strings.
     */
    val initialChecklistItems = listOf(
        ChecklistItem(
            title = "Take Medicine",
            recurrenceType = RecurrenceType.DAILY,
            timeOfDay = "01:30",
            category = "HEALTH",
            notes = "Daily protocol at ~0130hrs."
        ),
        ChecklistItem(
            title = "Do Laundry",
            recurrenceType = RecurrenceType.EVERY_N_DAYS,
            intervalDays = 14,
            anchorDate = "2026-09-06",
            timeOfDay = "10:00",
            category = "CHORE",
            notes = "Bi-weekly Sunday cycle."
        ),
        ChecklistItem(
            title = "Pay Rent",
            recurrenceType = RecurrenceType.DAYS_OF_WEEK,
            daysOfWeek = "THURSDAY",
            timeOfDay = "16:00",
            category = "FINANCIAL",
            notes = "Weekly rent payment due every Thursday afternoon/evening."
        )
    )

    /**
     * Dates are "yyyy-MM-dd" strings. renewalWindowDays counts back from expirationDate to the start
     * of the renewal window. With 90, a permit expiring on the 1st of a month enters the window
     * about three months earlier, and with 60 about two. cost, like currentPrice above, is a
     * display string rather than a number.
     */
    val initialPermitsLicenses = listOf(
        PermitLicenseItem(
            title = "Maryland Special Police Officer (SPO) Commission",
            category = PermitCategory.SECURITY_COMMISSION,
            identifyingNumber = "MSP-SPO-MD-2024",
            issuingAuthority = "Maryland State Police - Licensing Division",
            issueDate = "2024-06-01",
            expirationDate = "2027-06-01",
            renewalWindowDays = 90,
            cost = "$100.00",
            requirements = "Requires criminal background check, agency endorsement, and annual armed qualification score 80%+ on MSP course of fire.",
            notes = "Statutory reform authorizes contractual SPO commissions on client properties."
        ),
        PermitLicenseItem(
            title = "Maryland Wear & Carry Permit (HGP / CCW)",
            category = PermitCategory.FIREARM_PERMIT,
            identifyingNumber = "MD-HGP-000000",
            issuingAuthority = "Maryland State Police - Handgun Roster Board",
            issueDate = "2024-03-15",
            expirationDate = "2027-03-31",
            renewalWindowDays = 90,
            cost = "$75.00",
            requirements = "8-hour renewal training course + live-fire qualification mandated prior to submission.",
            notes = "Renew within 90 days before birth month expiration."
        ),
        PermitLicenseItem(
            title = "Maryland Driver's License (Class C / Real ID)",
            category = PermitCategory.DRIVER_VEHICLE,
            identifyingNumber = "MD-MVA-X0000",
            issuingAuthority = "Maryland Motor Vehicle Administration (MVA)",
            issueDate = "2021-08-01",
            expirationDate = "2029-08-16",
            renewalWindowDays = 60,
            cost = "$48.00",
            requirements = "Standard MVA vision screening and Real ID star documentation.",
            notes = "Primary state identification and driving credential."
        ),
        PermitLicenseItem(
            title = "BLS / CPR / AED Provider Certification",
            category = PermitCategory.PROFESSIONAL_CERT,
            identifyingNumber = "AHA-BLS-000000",
            issuingAuthority = "American Heart Association",
            issueDate = "2024-11-10",
            expirationDate = "2026-11-30",
            renewalWindowDays = 60,
            cost = "$65.00",
            requirements = "Hands-on skills check and written cognitive exam.",
            notes = "Tactical emergency medicine baseline certification."
        )
    )
}
