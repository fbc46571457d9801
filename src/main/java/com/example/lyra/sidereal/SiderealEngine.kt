package com.example.lyra.sidereal

import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.OsintDispatch

/**
 * The primary Sidereal Intel Layer engine.
 * Combines weather, market, homeland and stored OSINT data into a snapshot.
 *
 * The database can be supplied at construction or passed per call.
 */
class SiderealEngine(private val dbHelper: LyraDatabaseHelper? = null) {

    /**
     * Generates a Sidereal Intel snapshot.
     *
     * @param customDbHelper Optional database instance override.
     * @return SiderealSnapshot The complete analyzed snapshot.
     */
    suspend fun generateSnapshot(customDbHelper: LyraDatabaseHelper? = null): SiderealSnapshot {
        // A per-call helper wins over the constructor one; with neither, every watchlist and
        // stored dispatch list is empty.
        val db = customDbHelper ?: dbHelper
        
        // 1. Retrieve customized watchlists from DB
        val allLocations = db?.getAllWeatherLocations() ?: emptyList()
        // An empty active list becomes null rather than an empty list before it is passed to
        // WeatherService.
        val activeLocations = allLocations.filter { it.isActive }.takeIf { it.isNotEmpty() }
        val allAttention = db?.getAllSpecialAttention() ?: emptyList()
        val activeAttention = allAttention.filter { it.isActive }
        val allAssets = db?.getAllFinancialAssets() ?: emptyList()
        // Same as locations: no active assets means null is passed to MarketService.
        val activeFinancial = allAssets.filter { it.isActive }.takeIf { it.isNotEmpty() }
        
        // 1.1 Load stored OSINT dispatches for risk calculations
        val localOsint = db?.getAllOsintDispatches() ?: emptyList()

        // 2. Fetch and store current UPMA exchange rates
        val upmaRecord = UpmaRateService.fetchAndSaveRates(db)

        // 3. Fetch weather and market data
        val weatherSnapshots = WeatherService.fetchAllWeather(activeLocations)
        val marketSnapshot = MarketService.getMarketSnapshot(activeFinancial, upmaRecord)

        // 4. Aggregate all severe weather alerts for the homeland assessment
        val allSevereAlerts = weatherSnapshots.flatMap { it.alerts }
        // Homeland assessment gets all assets, not only active ones, while the special-attention
        // list is filtered to active entries.
        val homelandIntel = HomelandService.getHomelandIntel(
            activeSevereAlerts = allSevereAlerts,
            marketAlerts = marketSnapshot.flashCrashAlerts,
            specialAttention = activeAttention,
            financialAssets = allAssets,
            tacticalWire = localOsint
        )

        // The snapshot carries the unfiltered lists so callers can show inactive entries too.
        return SiderealSnapshot(
            weatherReports = weatherSnapshots,
            marketSummary = marketSnapshot,
            homelandSnapshot = homelandIntel,
            specialAttention = allAttention,
            weatherLocations = allLocations,
            trackedAssets = allAssets,
            tacticalWire = localOsint
        )
    }

    /**
     * Directly collects real-time OSINT dispatches.
     *
     * @return List<OsintDispatch> Collected dispatches.
     */
    suspend fun fetchLiveOsintDirect(): List<OsintDispatch> {
        // Bypasses the database and returns whatever the collector fetches now.
        return OsintCollector.fetchAll()
    }
}
