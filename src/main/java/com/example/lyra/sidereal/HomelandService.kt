/*
 * Builds a briefing snapshot from caller-supplied alerts, watch items and wire dispatches,
 * choosing between live input and fixed text for each section. getHomelandIntel first sorts the
 * dispatches into energy, kinetic and infrastructure buckets by keyword. Those buckets then only
 * decide which fixed item is emitted; apart from the first infrastructure dispatch, no dispatch
 * text is copied into the output. Domestic items are appended in a fixed order: hazard or
 * infrastructure, optional energy, market, then special-attention items, while the international
 * list always holds exactly three items. No state is kept between calls, so each call starts from
 * empty lists.
 */
package com.example.lyra.sidereal

import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.TrackedFinancialAsset

object HomelandService {

    /**
     * Every parameter defaults to empty, so a bare call yields the quiet result: nominal
     * infrastructure, the sound-money item, the two fallback special items, and the three baseline
     * international items.
     */
    fun getHomelandIntel(
        activeSevereAlerts: List<String> = emptyList(),
        marketAlerts: List<String> = emptyList(),
        specialAttention: List<SpecialAttentionItem> = emptyList(),
        financialAssets: List<TrackedFinancialAsset> = emptyList(),
        tacticalWire: List<OsintDispatch> = emptyList()
    ): HomelandSnapshot {
        // Items are appended in the order the sections below run, so callers always see the
        // sections in this fixed sequence.
        val domestic = mutableListOf<IntelItem>()

        // Filter tactical wire for keywords
        val energyDispatches = tacticalWire.filter { dispatch ->
            val text = (dispatch.title + " " + dispatch.bluf + " " + dispatch.tags + " " + dispatch.fullText).uppercase()
            // Keywords are uppercase substring tests on the joined text, so "gasoline" appearing
            // only in fullText still counts. The ENERGY_CRISIS test instead runs on tags itself,
            // without uppercasing.
            text.contains("FUEL CRISIS") || text.contains("OIL EXECUTIVES") || text.contains("PRICE HIKE") || 
            text.contains("GASOLINE") || text.contains("DIESEL") || text.contains("REFINERY") || 
            text.contains("YANBU") || dispatch.tags.contains("ENERGY_CRISIS")
        }

        // Unlike the energy filter, the keyword search here covers only title and bluf, not tags
        // or fullText, and FLASH precedence alone is enough to qualify.
        val kineticDispatches = tacticalWire.filter { dispatch ->
            dispatch.precedence == OsintPriority.FLASH ||
            dispatch.tags.contains("KINETIC") ||
            listOf("FIGHTER AIRCRAFT", "SHOOT DOWN", "MISSILE", "DRONE STRIKE", "STRAIT OF HORMUZ", "HOUTHI").any { 
                // Each phrase is checked separately against the uppercased title and bluf. For
                // example, a bluf of "Missile launch reported" becomes "MISSILE LAUNCH REPORTED",
                // contains MISSILE, and qualifies.
                dispatch.title.uppercase().contains(it) || dispatch.bluf.uppercase().contains(it)
            }
        }

        // Searches title, bluf and tags, but not fullText.
        val infraDispatches = tacticalWire.filter { dispatch ->
            val text = (dispatch.title + " " + dispatch.bluf + " " + dispatch.tags).uppercase()
            // These are substring tests on the joined uppercase text, not whole-word matches.
            text.contains("FLOCK") || text.contains("POWER OUTAGE") || text.contains("GRID") || text.contains("SABOTAGE")
        }

        // 1) Severe Weather & Weather Alerts
        if (activeSevereAlerts.isNotEmpty()) {
            // For example, ["Tornado Warning", "Flood Watch"] becomes "Tornado Warning; Flood
            // Watch". Exactly one item comes out of this if/else-if/else chain.
            val alertsBluf = activeSevereAlerts.joinToString("; ")
            domestic.add(
                IntelItem(
                    locationOrTopic = "NATIONAL WEATHER SERVICE / SEVERE WEATHER",
                    summary = alertsBluf,
                    analystComment = "Severe meteorological events pose localized hazards to transport corridors and power distribution. Standard contingency preparations advised."
                )
            )
        } else if (infraDispatches.isNotEmpty()) {
            // Weather alerts take priority over infrastructure dispatches; when this branch runs,
            // only the first matching dispatch is reported and the rest are ignored.
            val topInfra = infraDispatches.first()
            // The summary uses bluf, falling back to title when bluf is empty or whitespace only.
            domestic.add(
                IntelItem(
                    locationOrTopic = "DOMESTIC INFRASTRUCTURE & SECURITY ADVISORY",
                    summary = topInfra.bluf.ifBlank { topInfra.title },
                    analystComment = "Heightened infrastructure and surveillance network activity observed. Maintain network hygiene and corridor situational awareness."
                )
            )
        } else {
            // Reached only when there are no weather alerts and no infrastructure dispatch.
            domestic.add(
                IntelItem(
                    locationOrTopic = "DOMESTIC INFRASTRUCTURE & PUBLIC SAFETY",
                    summary = "National power grid operations, telecommunications backbones, and emergency 911 dispatch networks operate at nominal status nationwide. No catastrophic disruptions or active emergency declarations detected.",
                    analystComment = "Base infrastructure resilience intact. Monitor regional substations and telecom trunks during localized convective weather events."
                )
            )
        }

        // 1b) Energy / Fuel Crisis Item
        if (energyDispatches.isNotEmpty()) {
            // Only the presence of some energy dispatch matters; the summary is fixed text that
            // ignores which dispatches matched.
            domestic.add(
                IntelItem(
                    locationOrTopic = "CRITICAL ENERGY & FUEL CRISIS WATCH",
                    summary = "Major oil executives (Chevron, Gulf Oil) sound alarms stating sharp gasoline and diesel price hikes are imminent. Compounded by refinery outages, European diesel surging to ~$11/gal, and Middle Eastern export terminal drone strikes (Yanbu).",
                    analystComment = "Immediate consumer impact imminent across transportation corridors. Top off vehicle fuel reserves, verify auxiliary generator fuel storage, and budget for freight cost inflation."
                )
            )
        }

        // 2) Financial & Precious Metals Market Items
        if (marketAlerts.isNotEmpty()) {
            // Uses the same "; " join as the weather alerts, and one market item is always added,
            // either this one or the fallback.
            val marketBluf = marketAlerts.joinToString("; ")
            domestic.add(
                IntelItem(
                    locationOrTopic = "MARKET ANOMALY / FLASH DETECTED",
                    summary = marketBluf,
                    analystComment = "Elevated volatility indicates rapid liquidity shifts. Monitor settlement windows and exchange clearing mechanisms closely."
                )
            )
        } else {
            // Fixed text used when no market alerts were passed.
            domestic.add(
                IntelItem(
                    locationOrTopic = "FINANCIAL & SOUND MONEY WATCH",
                    summary = "Precious metals trade within established ranges (GSR holding ~83.3). State legislative initiatives advancing gold/silver legal tender recognition and sales-tax exemptions continue progressing through state committee calendars.",
                    analystComment = "Sound-money structural momentum continues steady state decentralization. Physical bullion delivery premiums remain orderly."
                )
            )
        }

        // 3) Special Attention Items (deduplicated against tracked financial assets)
        val activeSpecials = specialAttention.filter { it.isActive }
        
        // The fallback pair below runs only when no item is active. If items are active but every
        // one duplicates a watchlist symbol, this section adds nothing at all.
        if (activeSpecials.isNotEmpty()) {
            // Each active item yields at most one IntelItem, in input order.
            for (special in activeSpecials) {
                // Check if this item is already represented by a tracked financial asset
                val isDuplicateOfWatchlist = financialAssets.any { asset ->
                    asset.symbol.equals(special.name, ignoreCase = true) || 
                    special.name.length <= 5 && asset.symbol.equals(special.name.trim(), ignoreCase = true)
                }

                // The symbol match ignores case. The second clause trims only the name, and only
                // when the untrimmed name has at most five characters: " gld" (length 4) trims to
                // "gld" and matches symbol GLD, while a padded name longer than five characters is
                // compared untrimmed.
                if (!isDuplicateOfWatchlist) {
                    // Branches are tested top to bottom and the first hit wins; all tests are
                    // case-insensitive substrings except the SPO regex. For example, "Liberty
                    // Firearms Group" takes the firearms branch, because that branch is checked
                    // before the Liberty one.
                    val comment = when {
                        // "SPO" is matched as a whole word, so names like "Response" or "Sponsor" don't take this branch.
                        special.name.contains("Special Police", ignoreCase = true) || special.name.contains(Regex("(?i)\\bSPO\\b")) ->
                            "Contractual guard commission expansion fundamentally alters Mid-Atlantic private policing structure; MSP Licensing Division standards, property-specific arrest powers, and security agency market adaptation in active transition."
                        special.name.contains("Sound Money", ignoreCase = true) || special.name.contains("Goldback", ignoreCase = true) || special.name.contains("UPMA", ignoreCase = true) || special.name.contains("Precious Metals", ignoreCase = true) ->
                            "State-level legal tender initiatives and sales-tax repeals continue advancing through state legislative dockets; local voluntary currencies and 100% reserve accounts maintain steady physical settlement velocity."
                        // "2A" is a substring test, so any name containing those two characters in
                        // sequence, in either case, lands here if no earlier branch matched.
                        special.name.contains("Firearms", ignoreCase = true) || special.name.contains("Ammunition", ignoreCase = true) || special.name.contains("2A", ignoreCase = true) ->
                            "Federal rulemaking litigation (pistol stabilizing braces, frame/receiver definitions) and state-level permitless carry expansion define the current policy baseline; component supply chains remain stable."
                        special.name.contains("Free State", ignoreCase = true) || special.name.contains("Liberty", ignoreCase = true) || special.name.contains("New Hampshire", ignoreCase = true) ->
                            "New Hampshire grassroots migration and municipal decentralization initiatives continue progressing; NH Liberty Alliance gold-standard legislative review active for upcoming session."
                        special.name.contains("Security Industry", ignoreCase = true) || special.name.contains("Law Enforcement", ignoreCase = true) ->
                            "Private security licensing mandates, case law on detention boundaries, and qualified immunity adjustments represent the active operational frontier for proprietary and contracted forces."
                        special.name.contains("Prepping", ignoreCase = true) || special.name.contains("Self-Reliance", ignoreCase = true) ->
                            "Decentralized emergency preparedness, off-grid power redundancy, and resilient local food networks maintain primary baseline integrity."
                        else ->
                            if (special.notes.isNotBlank()) "${special.notes} — Tracking actionable developments across regulatory, legal, and operational channels." else "Sector baseline operational. Factual indicators tracked across primary regulatory and industry channels."
                    }

                    // The topic is the uppercased name, and the summary repeats the notes when
                    // present. So an unmatched item with notes shows them in both the summary and
                    // the comment.
                    domestic.add(
                        IntelItem(
                            locationOrTopic = special.name.uppercase(),
                            summary = if (special.notes.isNotBlank()) special.notes else "Active operational focus item designated for intelligence tracking.",
                            analystComment = comment
                        )
                    )
                }
            }
        } else {
            // Fallback items when nothing is specifically tracked
            domestic.add(
                IntelItem(
                    locationOrTopic = "MARYLAND SPECIAL POLICE (SPO) - CONTRACT AGENCY EXPANSION",
                    summary = "Statutory reform expanding Special Police Officer commissions to contractual security agencies. Rapid industry growth as agency-employed officers gain statutory arrest powers on contracted client properties.",
                    analystComment = "MSP Licensing Division regulatory mandates, guard company compliance, and operational training standards represent active transition fronts."
                )
            )
            // The two fallback items are always added together, in this order.
            domestic.add(
                IntelItem(
                    locationOrTopic = "NEW HAMPSHIRE & LIBERTY INITIATIVES",
                    summary = "Free State Project migration metrics remain positive. NH Liberty Alliance monitoring legislative roll-call votes for the upcoming session regarding regulatory reform, sound money, and municipal autonomy.",
                    analystComment = "New Hampshire continues to serve as the preeminent domestic model for decentralized constitutional governance and grassroots policy impact."
                )
            )
        }

        // The international list depends only on the kinetic and energy buckets; the alert,
        // special-attention and asset inputs never affect it.
        val international = mutableListOf<IntelItem>()

        // 4) International items driven by tactical wire dispatches
        if (kineticDispatches.isNotEmpty()) {
            // Both branches use the same topic; a kinetic match only switches to the escalated
            // summary and comment.
            international.add(
                IntelItem(
                    locationOrTopic = "GLOBAL SUPPLY CHAINS & STRATEGIC CHOKEPOINTS",
                    summary = "Critical maritime chokepoints actively contested: Houthi forces shoot down Saudi F-15 over Marib and strike Yanbu export terminals; Iranian strike on merchant vessel in Strait of Hormuz causes U.S. personnel casualties.",
                    analystComment = "Red Sea and Persian Gulf commercial transit risk at acute highs. Further maritime rerouting around Africa compounds global tanker availability and freight costs."
                )
            )
        } else {
            international.add(
                IntelItem(
                    locationOrTopic = "GLOBAL SUPPLY CHAINS & STRATEGIC CHOKEPOINTS",
                    summary = "Maritime freight rates and transit volumes through primary shipping chokepoints (Red Sea, Panama Canal, Strait of Malacca) continue facing structural rerouting pressures. Strategic component inventories hold steady.",
                    analystComment = "Extended transit times maintain baseline upward price pressures on finished manufactured goods and electronics supply chains."
                )
            )
        }

        // Reuses the energy bucket from the domestic section, so a single matching dispatch yields
        // both the domestic fuel watch and this escalated item.
        if (energyDispatches.isNotEmpty()) {
            international.add(
                IntelItem(
                    locationOrTopic = "ENERGY & COMMODITIES GEOPOLITICS",
                    summary = "Global petroleum squeeze escalating: Saudi Arabia halts European oil shipments, Yanbu export terminals struck by drone swarms, and Chinese refineries aggressively buying crude at $129/bbl (Shanghai futures).",
                    analystComment = "Global petroleum squeeze transitioning into acute escalation phase. Mitigating reserves are largely expended; prepare for rapid downstream price passthrough."
                )
            )
        } else {
            international.add(
                IntelItem(
                    locationOrTopic = "ENERGY & COMMODITIES GEOPOLITICS",
                    summary = "Crude oil and refined petroleum markets reflect ongoing geopolitical risk premiums amidst Middle Eastern and Eastern European tensions. Strategic petroleum reserves and pipeline transit corridors remain guarded.",
                    analystComment = "Energy supply resilience is paramount. Preparedness reserves and fuel rotation schedules mitigate potential sudden distribution shocks."
                )
            )
        }

        // Added unconditionally, so the international list always ends with this item.
        international.add(
            IntelItem(
                locationOrTopic = "GLOBAL MONETARY & CYBER THREAT HORIZON",
                summary = "Central bank digital currency (CBDC) pilot expansions face growing pushback from decentralized finance and privacy advocates. State-sponsored advanced persistent threat (APT) reconnaissance persists against critical infrastructure.",
                analystComment = "Maintain defense-in-depth cyber hygiene and non-custodial asset redundancy against potential external systemic vulnerabilities."
            )
        )

        // The domestic list holds 1 + (0 or 1) + 1 + the special count. The special count is the
        // number of non-duplicate active items, or 2 when no item is active.
        return HomelandSnapshot(
            domesticMatters = domestic,
            internationalMatters = international
        )
    }
}
