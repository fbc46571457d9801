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
 * Fixed rows for first-run population of the database. Everything here is a literal, so edits
 * change only what a fresh install starts with.
 */
object SeedData {

    /**
     * Each entry gives a name, an optional display label, a relationship class, then birth month,
     * birth day and birth year. The month always comes before the day, so 12, 29 means the 29th of
     * December. When the year is null, birthDateNotes carries the explanation, so the date can
     * still recur yearly without an age.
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
     * "CHORE", "HEALTH"). timeTriggeredAt is a 24-hour "HH:mm" string, so "01:30" is early
     * morning, not afternoon. The same three tasks appear again in initialChecklistItems under a
     * different recurrence model, so a change to one list is not carried to the other.
     */
    val initialReminders = listOf(
        RecurringReminder(
            title = "Pay Rent",
            ruleType = RuleType.CUSTOM_RENT,
            timeTriggeredAt = "16:00",
            category = "FINANCIAL",
            notes = "Every Thursday afternoon into evening. Averaging four weeks a month. Disregard 5th unless covering previous short month."
        ),
        RecurringReminder(
            title = "Do Laundry",
            ruleType = RuleType.BIWEEKLY_SUNDAY,
            timeTriggeredAt = "10:00",
            category = "CHORE",
            notes = "Every other Sunday."
        ),
        RecurringReminder(
            title = "Take Medicine",
            ruleType = RuleType.DAILY,
            timeTriggeredAt = "01:30",
            category = "HEALTH",
            notes = "Daily at ~0130hrs."
        )
    )

    /**
     * locationKey is a short uppercase identifier, separate from the human-readable locationLabel.
     * Latitude and longitude are decimal degrees, so western longitudes are negative, as in
     * -76.5169.
     */
    val initialWeatherLocations = listOf(
        TrackedWeatherLocation(
            locationLabel = "21122 (Pasadena, MD)",
            locationKey = "HOME",
            latitude = 39.1173,
            longitude = -76.5169,
            notes = "Local Home Operational Base"
        ),
        TrackedWeatherLocation(
            locationLabel = "Silsbee, TX (Elaine's home)",
            locationKey = "SILSBEE",
            latitude = 30.3499,
            longitude = -94.1782,
            notes = "Elaine's home"
        ),
        TrackedWeatherLocation(
            locationLabel = "Chillicothe, OH (Gregory Hale's home)",
            locationKey = "CHILLICOTHE",
            latitude = 39.3331,
            longitude = -82.9824,
            notes = "Gregory Hale's home"
        ),
        TrackedWeatherLocation(
            locationLabel = "New Hampshire (Southern/Central)",
            locationKey = "NH",
            latitude = 42.9956,
            longitude = -71.4548,
            notes = "New Hampshire general horizon"
        )
    )

    /**
     * Every entry uses the SIDEREAL scope; only the category varies. The banner comments group
     * rows loosely, so the category field decides the grouping, not the position in the list.
     * locationKeyReference is set only on LOCATION rows. Its values are free text and are written
     * in a different form from the locationKey values above.
     */
    val initialSpecialAttention = listOf(
        // --- LOCATIONS ---
        SpecialAttentionItem(title = "Maryland Special Police (SPO) - Contract Agency Commissioning", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, description = "Statutory reform expanding SPO commissions to contractual security agencies. Monitor MSP Licensing Division standards, training requirements, property-specific arrest powers, and industry adaptation."),
        SpecialAttentionItem(title = "Silsbee, Texas", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LOCATION, locationKeyReference = "Silsbee, TX", description = "Elaine's home"),
        SpecialAttentionItem(title = "Chillicothe, Ohio", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LOCATION, locationKeyReference = "Chillicothe, OH", description = "Gregory Hale's home"),
        SpecialAttentionItem(title = "New Hampshire", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LOCATION, locationKeyReference = "Manchester, NH", description = "New Hampshire in general"),
        
        // --- ASSETS ---
        SpecialAttentionItem(title = "Northrop Grumman", scope = AttentionScope.SIDEREAL, category = AttentionCategory.ASSET, description = "Aerospace & Defense"),

        // --- FINANCIAL ---
        SpecialAttentionItem(title = "WRAP Technologies", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "Ticker: WRAP / BolaWrap"),
        SpecialAttentionItem(title = "USOI", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "Credit Suisse Crude Oil ETF"),
        SpecialAttentionItem(title = "WMT", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "Walmart Inc."),
        SpecialAttentionItem(title = "PLTR / Palantir Technologies", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "Palantir"),
        SpecialAttentionItem(title = "Bitcoin", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "BTC"),
        SpecialAttentionItem(title = "XRP", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "Ripple"),
        SpecialAttentionItem(title = "Goldbacks", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "Voluntary local gold currency"),
        SpecialAttentionItem(title = "Goldback, Inc", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "Issuer of Goldbacks"),
        SpecialAttentionItem(title = "Alpine Gold Exchange", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "Bullion depository & exchange"),
        SpecialAttentionItem(title = "United Precious Metals Association (UPMA)", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL, description = "UPMA 100% reserve gold/silver accounts"),

        // --- LEGISLATION ---
        SpecialAttentionItem(title = "Sound Money Legislation", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, description = "Precious metals legal tender policy"),
        SpecialAttentionItem(title = "Firearms & Ammunition Legislation", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, description = "2A policy and state/federal rules"),
        SpecialAttentionItem(title = "Security Industry Policy", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, description = "Private security licensing & policy"),
        SpecialAttentionItem(title = "Law Enforcement Policy", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, description = "Case law, qualified immunity, policing standards"),
        SpecialAttentionItem(title = "Libertarianism / Anarcho-Capitalism", scope = AttentionScope.SIDEREAL, category = AttentionCategory.LEGISLATION, description = "Free-market & constitutional policies"),

        // --- TOPICS ---
        SpecialAttentionItem(title = "NH Free State Project", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, description = "Liberty in our lifetime migration"),
        SpecialAttentionItem(title = "NH Liberty Alliance", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, description = "NH state house gold/red list legislation tracking"),
        SpecialAttentionItem(title = "NH Libertarian Efforts", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, description = "Grassroots New Hampshire state liberty efforts"),
        SpecialAttentionItem(title = "Firearms & Ammunition Developments", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, description = "Supply, pricing, imports, tech"),
        SpecialAttentionItem(title = "Prepping & Self-Reliance", scope = AttentionScope.SIDEREAL, category = AttentionCategory.TOPIC, description = "Emergency preparedness, food storage, communications, grid resilience")
    )

    /**
     * currentPrice is a preformatted display string, not a number, so it cannot be summed or
     * compared without parsing. A "$" followed by a digit is not a Kotlin string template, so
     * "$4,476.60" stays literal. A "$" followed by a letter would be interpolated instead.
     * dayChangePercent is in percentage points, so -1.39 means a 1.39% drop and 0.00 means no
     * change. These figures are fixed literals and only reflect the moment they were written.
     */
    val initialFinancialAssets = listOf(
        TrackedFinancialAsset(symbol = "XAU", displayName = "Gold (oz)", currentPrice = "$4,476.60", dayChangePercent = -1.39, marketNotes = "Bullion steady; sound-money hedge demand firm"),
        TrackedFinancialAsset(symbol = "XAG", displayName = "Silver (oz)", currentPrice = "$66.75", dayChangePercent = -1.41, marketNotes = "Physical premium elevated; industrial demand sustained"),
        TrackedFinancialAsset(symbol = "BTC", displayName = "Bitcoin", currentPrice = "$80,180.00", dayChangePercent = 0.44, marketNotes = "Consolidating within macro range"),
        TrackedFinancialAsset(symbol = "XRP", displayName = "Ripple XRP", currentPrice = "$1.4200", dayChangePercent = 0.57, marketNotes = "Cross-border liquidity corridor testing"),
        TrackedFinancialAsset(symbol = "PLTR", displayName = "Palantir Technologies", currentPrice = "$174.33", dayChangePercent = -4.49, marketNotes = "Government & defense enterprise contracts expanding"),
        TrackedFinancialAsset(symbol = "NOC", displayName = "Northrop Grumman", currentPrice = "$514.98", dayChangePercent = -2.51, marketNotes = "Defense budget authorizations & aerospace pipeline robust"),
        TrackedFinancialAsset(symbol = "WRAP", displayName = "WRAP Technologies", currentPrice = "$1.67", dayChangePercent = -0.59, marketNotes = "BolaWrap public-safety deployments steady"),
        TrackedFinancialAsset(symbol = "WMT", displayName = "Walmart Inc.", currentPrice = "$107.14", dayChangePercent = -1.18, marketNotes = "Essential consumer staples index baseline"),
        TrackedFinancialAsset(symbol = "USOI", displayName = "Credit Suisse Crude Oil", currentPrice = "$46.09", dayChangePercent = 0.50, marketNotes = "Energy index dividend allocation"),
        TrackedFinancialAsset(symbol = "XPT", displayName = "Platinum (oz)", currentPrice = "$1,789.80", dayChangePercent = -0.43, marketNotes = "Catalytic & precious bullion baseline"),
        TrackedFinancialAsset(symbol = "HG", displayName = "Copper (lb)", currentPrice = "$6.48", dayChangePercent = -1.08, marketNotes = "Strategic electrification & infrastructure commodity"),
        TrackedFinancialAsset(symbol = "JJN", displayName = "Nickel (ETN)", currentPrice = "$28.40", dayChangePercent = 0.00, marketNotes = "Strategic battery & stainless alloy metal")
    )

    /**
     * These items use explicit recurrence fields instead of a named rule. DAILY needs only a time.
     * EVERY_N_DAYS needs intervalValue plus a startDate anchor. DAYS_OF_WEEK needs activeWeekdays
     * as weekday names. Dates are "yyyy-MM-dd" strings.
     */
    val initialChecklistItems = listOf(
        ChecklistItem(
            title = "Take Medicine",
            recurrenceType = RecurrenceType.DAILY,
            timeTriggeredAt = "01:30",
            category = "HEALTH",
            notes = "Daily protocol at ~0130hrs."
        ),
        ChecklistItem(
            title = "Do Laundry",
            recurrenceType = RecurrenceType.EVERY_N_DAYS,
            intervalValue = 14,
            startDate = "2026-09-06",
            timeTriggeredAt = "10:00",
            category = "CHORE",
            notes = "Bi-weekly Sunday cycle."
        ),
        ChecklistItem(
            title = "Pay Rent",
            recurrenceType = RecurrenceType.DAYS_OF_WEEK,
            activeWeekdays = "THURSDAY",
            timeTriggeredAt = "16:00",
            category = "FINANCIAL",
            notes = "Weekly rent payment due every Thursday afternoon/evening."
        )
    )

    /**
     * Dates are "yyyy-MM-dd" strings. renewalLeadDays counts back from expirationDate to the start
     * of the renewal window. With 90, a permit expiring on the 1st of a month enters the window
     * about three months earlier, and with 60 about two. feeCost, like currentPrice above, is a
     * display string rather than a number.
     */
    val initialPermitsLicenses = listOf(
        PermitLicenseItem(
            title = "Maryland Special Police Officer (SPO) Commission",
            permitCategory = PermitCategory.SECURITY_COMMISSION,
            permitNumber = "MSP-SPO-MD-2024",
            issuingAgency = "Maryland State Police - Licensing Division",
            issueDate = "2024-06-01",
            expirationDate = "2027-06-01",
            renewalLeadDays = 90,
            feeCost = "$100.00",
            prerequisites = "Requires criminal background check, agency endorsement, and annual armed qualification score 80%+ on MSP course of fire.",
            notes = "Statutory reform authorizes contractual SPO commissions on client properties."
        ),
        PermitLicenseItem(
            title = "Maryland Wear & Carry Permit (HGP / CCW)",
            permitCategory = PermitCategory.FIREARM_PERMIT,
            permitNumber = "MD-HGP-000000",
            issuingAgency = "Maryland State Police - Handgun Roster Board",
            issueDate = "2024-03-15",
            expirationDate = "2027-03-31",
            renewalLeadDays = 90,
            feeCost = "$75.00",
            prerequisites = "8-hour renewal training course + live-fire qualification mandated prior to submission.",
            notes = "Renew within 90 days before birth month expiration."
        ),
        PermitLicenseItem(
            title = "Maryland Driver's License (Class C / Real ID)",
            permitCategory = PermitCategory.DRIVER_VEHICLE,
            permitNumber = "MD-MVA-X0000",
            issuingAgency = "Maryland Motor Vehicle Administration (MVA)",
            issueDate = "2021-08-01",
            expirationDate = "2029-08-16",
            renewalLeadDays = 60,
            feeCost = "$48.00",
            prerequisites = "Standard MVA vision screening and Real ID star documentation.",
            notes = "Primary state identification and driving credential."
        ),
        PermitLicenseItem(
            title = "BLS / CPR / AED Provider Certification",
            permitCategory = PermitCategory.PROFESSIONAL_CERT,
            permitNumber = "AHA-BLS-000000",
            issuingAgency = "American Heart Association",
            issueDate = "2024-11-10",
            expirationDate = "2026-11-30",
            renewalLeadDays = 60,
            feeCost = "$65.00",
            prerequisites = "Hands-on skills check and written cognitive exam.",
            notes = "Tactical emergency medicine baseline certification."
        )
    )
}
