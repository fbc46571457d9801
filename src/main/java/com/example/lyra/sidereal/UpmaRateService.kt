package com.example.lyra.sidereal

import android.util.Log
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.UpmaRateRecord
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Direct public UPMA ingest: fetches the current fix, stores it (one row per rate date) and
 * returns it. When the fetch fails the latest stored record is returned instead (null if none).
 * The JSON is read with the hub's UPMA field names.
 */
object UpmaRateService {
    private const val RATES_URL = "https://api.upma.org/api/public/rates"

    suspend fun fetchAndSaveRates(db: LyraDatabaseHelper?): UpmaRateRecord? = withContext(Dispatchers.IO) {
        val fetched = try {
            fetchRates()
        } catch (e: Exception) {
            Log.w("UpmaRateService", "UPMA rate fetch failed: ${e.message}")
            null
        }
        if (fetched != null) {
            db?.insertOrUpdateUpmaRate(fetched)
            fetched
        } else {
            db?.getLatestUpmaRate()
        }
    }

    private fun fetchRates(): UpmaRateRecord? {
        val conn = URL(RATES_URL).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Accept", "application/json")
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val u = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val date = u.optString("rate_date", "")
            if (date.isBlank()) return null
            val goldDollar = u.optDouble("gold_dollar_rate", 0.0)
            val goldOunce = u.optDouble("gold_ounce_rate", goldDollar * 50.0)
            return UpmaRateRecord(
                rateDate = date,
                dayOfRate = u.optString("day_of_rate", ""),
                previousDayOfRate = u.optString("previous_day_of_rate", ""),
                goldSpot = u.optDouble("gold_spot", 0.0),
                silverSpot = u.optDouble("silver_spot", 0.0),
                goldDollarRate = if (goldDollar > 0) goldDollar else goldOunce / 50.0,
                goldOunceRate = goldOunce,
                silverDollarRate = u.optDouble("silver_dollar_rate", 0.0),
                goldbackRate = u.optDouble("goldback_rate", 0.0),
                goldbackOfficialPrice = u.optDouble("goldback_official_price", 0.0),
                goldBuyBack = u.optDouble("gold_buy_back", 0.0),
                silverBuyBack = u.optDouble("silver_buy_back", 0.0),
                goldbackBuyBack = u.optDouble("goldback_buy_back", 0.0),
                platinumSpot = u.optDouble("platinum_spot", 0.0),
                copperSpot = u.optDouble("copper_spot", 0.0),
                nickelSpot = u.optDouble("nickel_spot", 0.0),
                goldRateChange = u.optString("gold_rate_change", "0.0%"),
                silverRateChange = u.optString("silver_rate_change", "0.0%"),
                goldbackRateChange = u.optString("goldback_rate_change", "0.0%"),
                fetchedAtFormatted = u.optString("fetched_at_formatted", "")
            )
        } finally {
            conn.disconnect()
        }
    }
}
