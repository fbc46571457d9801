/*
 * Fetches live and historical market prices over HTTP and turns a list of tracked assets into a
 * MarketSummary. Live sync asks Yahoo Finance's chart endpoint for each asset first and falls back
 * to Coinbase's spot price. Each refreshed price is formatted by formatPrice and passed to
 * buildSummary, which adds a gold/silver ratio, flash-move alerts and a sound-money note.
 * getMarketSnapshot runs the same summary step on stored values without any network call. Daily
 * close history is cached for five minutes per resolved symbol and range in a map shared by all
 * callers.
 */
package com.example.lyra.sidereal

import android.util.Log
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.UpmaRateRecord
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Singleton with blocking HttpURLConnection calls; the public suspend functions move all network
 * work onto Dispatchers.IO, and the private fetch helpers are only called from there.
 */
object MarketService {
    /**
     * Applied separately to connect and read, so one source can take up to about eight seconds;
     * syncLiveMarketQuotes queries assets one after another and may try two sources each.
     */
    private const val TIMEOUT_MS = 4000
    /**
     * Sent to the Yahoo endpoints only; the Coinbase request sets its own User-Agent string.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14; Mobile)"

    /**
     * Maps loose user symbols or names to Yahoo tickers; branches are tested top to bottom and the
     * first match wins, and anything unmatched is returned upper-cased and trimmed, e.g. " pltr "
     * becomes "PLTR".
     */
    fun resolveYahooSymbol(symbol: String): String {
        val clean = symbol.uppercase().trim()
        return when {
            // && binds tighter than ||, so "XAU" always matches while names need GOLD without BACK
            // or DOLLAR; "GOLDBACK" falls through every branch and stays "GOLDBACK".
            clean == "XAU" || clean.contains("GOLD") && !clean.contains("BACK") && !clean.contains("DOLLAR") -> "GC=F"
            clean == "XAG" || clean.contains("SILVER") && !clean.contains("DOLLAR") -> "SI=F"
            clean == "XPT" || clean == "PL" || clean.contains("PLATINUM") -> "PL=F"
            clean == "HG" || clean.contains("COPPER") || clean == "XCU" -> "HG=F"
            clean == "XPD" || clean == "PA" || clean.contains("PALLADIUM") -> "PA=F"
            clean == "NICKEL" || clean == "NI" || clean == "JJN" -> "JJN"
            clean == "BTC" || clean.contains("BITCOIN") -> "BTC-USD"
            clean == "XRP" || clean.contains("RIPPLE") -> "XRP-USD"
            clean == "ETH" || clean.contains("ETHEREUM") -> "ETH-USD"
            else -> clean
        }
    }

    /**
     * Returns null on any non-200 status, missing JSON node, missing price or exception, which
     * lets the caller try Coinbase next.
     */
    private fun fetchYahooQuote(symbol: String): LiveQuote? {
        val ySymbol = resolveYahooSymbol(symbol)
        val endpoint = "https://query1.finance.yahoo.com/v8/finance/chart/$ySymbol?interval=1d&range=1d"
        return try {
            val url = URL(endpoint)
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                // These elvis returns exit fetchYahooQuote itself with null, not just the try
                // block.
                val chart = json.optJSONObject("chart") ?: return null
                val resultArray = chart.optJSONArray("result") ?: return null
                if (resultArray.length() > 0) {
                    val resultObj = resultArray.getJSONObject(0)
                    val meta = resultObj.optJSONObject("meta") ?: return null
                    val currentPrice = meta.optDouble("regularMarketPrice", Double.NaN)
                    val changePercent = meta.optDouble("regularMarketChangePercent", Double.NaN)
                    if (!currentPrice.isNaN()) {
                        // Rounds to two decimals, e.g. 1.2345 becomes 123.45, rounds to 123 and
                        // yields 1.23; a missing change becomes 0.0, which the sync step treats as
                        // "keep the old change".
                        val parsedChange = if (!changePercent.isNaN()) Math.round(changePercent * 100.0) / 100.0 else 0.0
                        LiveQuote(currentPrice, parsedChange)
                    } else null
                } else null
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Any symbol containing GOLD maps to PAXG-USD here with no BACK or DOLLAR exclusion; unmatched
     * symbols just get "-USD" appended, e.g. "PLTR-USD".
     */
    private fun fetchCoinbaseQuote(symbol: String): LiveQuote? {
        val clean = symbol.uppercase().trim()
        val pair = when {
            clean == "XAU" || clean.contains("GOLD") -> "PAXG-USD"
            clean == "BTC" || clean.contains("BITCOIN") -> "BTC-USD"
            clean == "XRP" || clean.contains("RIPPLE") -> "XRP-USD"
            clean == "ETH" || clean.contains("ETHEREUM") -> "ETH-USD"
            else -> "${clean}-USD"
        }
        val endpoint = "https://api.coinbase.com/v2/prices/$pair/spot"
        return try {
            val url = URL(endpoint)
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "LYRA/1.5")
            }
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val res = conn.inputStream.bufferedReader().use { it.readText() }
                val obj = JSONObject(res)
                val data = obj.optJSONObject("data") ?: return null
                // The amount comes as a string; a missing field gives an empty string and any
                // non-numeric text gives null, so no quote is returned.
                val amount = data.optString("amount").toDoubleOrNull()
                // Spot responses carry no daily change, so the change is always 0.0 and the caller
                // keeps the asset's previous percentage.
                if (amount != null) LiveQuote(amount, 0.0) else null
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Picks the precision by size: 4476.6 gives "$4,476.60", 66.75 gives "$66.75", and 1.42 gives
     * "$1.4200"; negative values take the four-decimal branch.
     */
    fun formatPrice(price: Double): String {
        return when {
            price >= 1000.0 -> String.format(Locale.US, "$%,.2f", price)
            price >= 2.0 -> String.format(Locale.US, "$%.2f", price)
            else -> String.format(Locale.US, "$%.4f", price)
        }
    }

    /**
     * Builds the summary in one pass without network access; the gold and silver prices are
     * re-parsed from the formatted strings, not taken from raw quotes.
     */
    private fun buildSummary(
        rawAssets: List<TrackedFinancialAsset>,
        upmaRecord: UpmaRateRecord? = null
    ): MarketSummary {
        val mappedAssets = rawAssets.map {
            MarketAsset(
                symbol = it.symbol,
                name = it.name,
                currentPrice = it.currentPrice.ifBlank { "$0.00" },
                change24hPercent = it.change24hPercent,
                isFlashMove = kotlin.math.abs(it.change24hPercent) >= 10.0,
                notes = it.notes,
                id = it.id
            )
        }

        // Dynamically calculate GSR using Gold and Silver prices from the synced list
        val goldAsset = mappedAssets.find { it.symbol.equals("XAU", ignoreCase = true) || it.name.contains("Gold", ignoreCase = true) }
        // The first list entry matching by symbol or by name wins, so an earlier asset whose name
        // contains "Silver" is chosen over a later XAG.
        val silverAsset = mappedAssets.find { it.symbol.equals("XAG", ignoreCase = true) || it.name.contains("Silver", ignoreCase = true) }

        // Strips everything but digits and dots, so "$4,476.60" becomes 4476.60; fixed constants
        // are used when no asset is found or parsing fails.
        val goldPrice = goldAsset?.currentPrice?.replace(Regex("[^0-9.]"), "")?.toDoubleOrNull() ?: 4476.60
        val silverPrice = silverAsset?.currentPrice?.replace(Regex("[^0-9.]"), "")?.toDoubleOrNull() ?: 66.75
        // A zero silver price, such as from a blank "$0.00", selects the fixed ratio instead of
        // dividing by zero.
        val calculatedGsr = if (silverPrice > 0.0) goldPrice / silverPrice else 67.07
        // A positive ratio from the UPMA record takes precedence over the calculated one
        val gsr = if (upmaRecord != null && upmaRecord.wmGsr > 0.0) upmaRecord.wmGsr else calculatedGsr

        // Detect flash events (crashes or surges >= 10%)
        val flashAlerts = mutableListOf<String>()
        // An asset at exactly ±10.0% triggers an alert; one alert string is added per qualifying
        // asset, in list order.
        mappedAssets.forEach { asset ->
            if (kotlin.math.abs(asset.change24hPercent) >= 10.0) {
                val action = if (asset.change24hPercent > 0) "SURGE" else "FLASH CRASH"
                // Negative values already print their own minus sign, e.g. -12.5 produces "FLASH
                // CRASH -12.5%".
                val sign = if (asset.change24hPercent > 0) "+" else ""
                flashAlerts.add("${asset.name} (${asset.symbol}): $action $sign${asset.change24hPercent}% intraday move detected.")
            }
        }

        val soundMoneyContext = if (upmaRecord != null) {
            // Zero or positive spreads get an explicit "+", e.g. 3 prints "+3".
            val spreadStr = if (upmaRecord.spread >= 0) "+${upmaRecord.spread}" else "${upmaRecord.spread}"
            val goldDollarStr = String.format(Locale.US, "%.2f", upmaRecord.goldDollarRate)
            val silverDollarStr = String.format(Locale.US, "%.2f", upmaRecord.silverDollarRate)
            // In the template below, "$$name" produces a literal dollar sign followed by the
            // interpolated value.
            val goldbackStr = String.format(Locale.US, "%.2f", upmaRecord.goldbackRate)
            "UPMA Fix: ${upmaRecord.dayOfRate}. GeSeR: ${upmaRecord.upmaGeser}:1 | Spread (GSR-GeSeR): $spreadStr. Gold Dollar: $$goldDollarStr, Silver Dollar: $$silverDollarStr, Goldback: $$goldbackStr."
        } else {
            "UPMA & Alpine Gold Exchange 100% reserve gold/silver accounts nominal. Goldback circulation expands with ongoing state-level legal tender legislation initiatives."
        }

        // The ratio is rounded to two decimals, e.g. 1000 / 3 = 333.333… is stored as 333.33.
        return MarketSummary(
            assets = mappedAssets,
            goldSilverRatio = Math.round(gsr * 100.0) / 100.0,
            flashCrashAlerts = flashAlerts,
            soundMoneyNotes = soundMoneyContext,
            upmaRate = upmaRecord
        )
    }

    /**
     * Rebuilds the summary from the stored asset values only, with no quote fetching.
     */
    suspend fun getMarketSnapshot(
        customAssets: List<TrackedFinancialAsset>? = null,
        upmaRecord: UpmaRateRecord? = null
    ): MarketSummary = withContext(Dispatchers.IO) {
        // A null or empty list falls back to DEFAULT_ASSETS.
        val sourceList = if (customAssets.isNullOrEmpty()) DEFAULT_ASSETS else customAssets
        buildSummary(sourceList, upmaRecord)
    }

    suspend fun syncLiveMarketQuotes(
        customAssets: List<TrackedFinancialAsset>? = null,
        upmaRecord: UpmaRateRecord? = null
    ): MarketSummary = withContext(Dispatchers.IO) {
        val sourceList = if (customAssets.isNullOrEmpty()) DEFAULT_ASSETS else customAssets
        // Order and count of assets are preserved; an asset keeps its old price and change when
        // both sources fail.
        val updatedAssets = sourceList.map { asset ->
            val quote = fetchYahooQuote(asset.symbol) ?: fetchCoinbaseQuote(asset.symbol)

            if (quote != null) {
                // Preserve existing 24h change percentage if fetch reports 0.00 from sources missing intraday session change,
                // but update the spot price.
                val finalizedChange = if (quote.change24hPercent != 0.0) {
                    // A Yahoo change of exactly 0.0 is also treated as missing, so an asset that
                    // truly closed flat keeps its previous percentage.
                    quote.change24hPercent
                } else {
                    asset.change24hPercent
                }

                // Only price and change are replaced; id, symbol, name and notes carry over
                // through copy.
                asset.copy(
                    currentPrice = formatPrice(quote.price),
                    change24hPercent = finalizedChange
                )
            } else {
                asset
            }
        }
        buildSummary(updatedAssets, upmaRecord)
    }

    /**
     * Keyed by resolved Yahoo symbol plus range, e.g. "GC=F-1mo", so "XAU" and "GOLD" share one
     * entry; each value holds the store time in milliseconds and the points.
     */
    private val historyCache = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, List<HistoricalPricePoint>>>()
    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    private const val CACHE_TTL_MS = 5 * 60 * 1000L

    suspend fun fetchCommodityHistory(symbol: String, range: String = "1mo"): List<HistoricalPricePoint> = withContext(Dispatchers.IO) {
        val yahooSymbol = resolveYahooSymbol(symbol)
        val cacheKey = "$yahooSymbol-$range"
        val cached = historyCache[cacheKey]
        // An expired entry is not removed; it stays available as the fallback returned at the end.
        if (cached != null && System.currentTimeMillis() - cached.first < CACHE_TTL_MS) {
            return@withContext cached.second
        }

        val endpoint = "https://query1.finance.yahoo.com/v8/finance/chart/$yahooSymbol?interval=1d&range=$range"
        try {
            val url = URL(endpoint)
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                // A missing or empty JSON node returns an empty list right away, skipping the
                // stale-cache fallback used for HTTP errors and exceptions.
                val chart = json.optJSONObject("chart") ?: return@withContext emptyList()
                val resultArray = chart.optJSONArray("result") ?: return@withContext emptyList()
                if (resultArray.length() == 0) return@withContext emptyList()
                val resultObj = resultArray.getJSONObject(0)
                val timestamps = resultObj.optJSONArray("timestamp") ?: return@withContext emptyList()
                val indicators = resultObj.optJSONObject("indicators") ?: return@withContext emptyList()
                val quoteArray = indicators.optJSONArray("quote") ?: return@withContext emptyList()
                if (quoteArray.length() == 0) return@withContext emptyList()
                val quote = quoteArray.getJSONObject(0)
                val closes = quote.optJSONArray("close") ?: return@withContext emptyList()

                val points = mutableListOf<HistoricalPricePoint>()
                // A new formatter is created per call so concurrent calls share none, and UTC
                // keeps the date from shifting with the device time zone.
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                // Timestamps and closes are paired by index; the shorter array bounds the loop so
                // neither is read past its end.
                val maxLen = minOf(timestamps.length(), closes.length())
                for (i in 0 until maxLen) {
                    // Yahoo timestamps are in seconds; multiplying by 1000 gives the milliseconds
                    // Date expects.
                    val ts = timestamps.optLong(i) * 1000L
                    val closeValue = closes.optDouble(i, Double.NaN)
                    // Null or non-positive closes are skipped without breaking index pairing, so
                    // the result can have fewer points than timestamps.
                    if (!closeValue.isNaN() && closeValue > 0.0) {
                        val dateStr = sdf.format(Date(ts))
                        val roundedPrice = Math.round(closeValue * 100.0) / 100.0
                        points.add(HistoricalPricePoint(timestamp = ts, dateIso = dateStr, closePrice = roundedPrice))
                    }
                }
                // Only non-empty results are cached, so an empty response never replaces older
                // data.
                if (points.isNotEmpty()) {
                    historyCache[cacheKey] = Pair(System.currentTimeMillis(), points)
                }
                return@withContext points
            }
        } catch (e: Exception) {
            Log.w("MarketService", "Error fetching commodity history for $symbol: ${e.message}")
        }
        // Reached on a non-200 status or an exception; it returns the cached points even when
        // expired, or an empty list if none exist.
        return@withContext cached?.second ?: emptyList()
    }

    /**
     * Used whenever callers pass no assets; prices are stored pre-formatted in formatPrice's
     * style, and the XAU and XAG entries feed the ratio calculation.
     */
    val DEFAULT_ASSETS = listOf(
        TrackedFinancialAsset(1, "XAU", "Gold (oz)", "$4,476.60", -1.39, "Bullion steady; sound-money hedge demand firm"),
        TrackedFinancialAsset(2, "XAG", "Silver (oz)", "$66.75", -1.41, "Physical premium elevated; industrial demand sustained"),
        TrackedFinancialAsset(3, "BTC", "Bitcoin", "$80,180.00", 0.44, "Consolidating within macro range"),
        TrackedFinancialAsset(4, "XRP", "Ripple XRP", "$1.4200", 0.57, "Cross-border liquidity corridor testing"),
        TrackedFinancialAsset(5, "PLTR", "Palantir Technologies", "$174.33", -4.49, "Government & defense enterprise contracts expanding"),
        TrackedFinancialAsset(6, "NOC", "Northrop Grumman", "$514.98", -2.51, "Defense budget authorizations & aerospace pipeline robust"),
        TrackedFinancialAsset(7, "WRAP", "WRAP Technologies", "$1.67", -0.59, "BolaWrap public-safety deployments steady"),
        TrackedFinancialAsset(8, "WMT", "Walmart Inc.", "$107.14", -1.18, "Essential consumer staples index baseline"),
        TrackedFinancialAsset(9, "USOI", "Credit Suisse Crude Oil", "$46.09", 0.50, "Energy index dividend allocation"),
        TrackedFinancialAsset(10, "XPT", "Platinum (oz)", "$1,789.80", -0.43, "Catalytic & precious bullion baseline"),
        TrackedFinancialAsset(11, "HG", "Copper (lb)", "$6.48", -1.08, "Strategic electrification & infrastructure commodity"),
        TrackedFinancialAsset(12, "JJN", "Nickel (ETN)", "$28.40", 0.0, "Strategic battery & stainless alloy metal")
    )
}
