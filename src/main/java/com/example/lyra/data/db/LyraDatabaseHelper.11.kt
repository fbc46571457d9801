package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.UpmaAnalyticsSummary
import com.example.lyra.data.models.UpmaRateRecord
import org.json.JSONArray

class LyraDatabaseHelper(context: Context?) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    // UPSERT OSINT DISPATCH FROM CLOUD SYNC
    fun upsertOsintDispatchFromSync(dispatch: OsintDispatch) {
        val db = this.writableDatabase
        // These defaults apply only when no row with this dispatch_id exists; then the flags come
        // from the synced dispatch.
        var existingRead = 0
        var existingStarred = 0
        var exists = false

        // Check if this dispatch ID is already cached locally
        db.rawQuery(
            "SELECT id, is_read, is_starred FROM osint_dispatches WHERE dispatch_id = ?",
            arrayOf<String?>(dispatch.getDispatchId())
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                exists = true
                existingRead = cursor.getInt(1)
                existingStarred = cursor.getInt(2)
            }
        }

        val values = ContentValues()
        values.put("source", dispatch.getSource().name)
        values.put("dispatch_id", dispatch.getDispatchId())
        values.put("title", dispatch.getTitle())
        values.put("published_at", dispatch.getPublishedAt())
        values.put("precedence", dispatch.getPrecedence().name)
        values.put("bluf", dispatch.getBluf())
        values.put("full_text", dispatch.getFullText())
        values.put("source_url", dispatch.getSourceUrl())
        values.put("tags", dispatch.getTags())

        // An already stored dispatch keeps its local read and starred flags;
        // a new one takes the flags from the synced dispatch.
        values.put(
            "is_read",
            if (exists) existingRead else (if (dispatch.isRead()) 1 else 0)
        )
        values.put(
            "is_starred",
            if (exists) existingStarred else (if (dispatch.isStarred()) 1 else 0)
        )

        values.put("created_at", dispatch.getCreatedAt())

        // The existing row is matched by dispatch_id, not by local id, so the local id survives an
        // update.
        if (exists) {
            db.update(
                "osint_dispatches",
                values,
                "dispatch_id = ?",
                arrayOf<String?>(dispatch.getDispatchId())
            )
        } else {
            db.insert("osint_dispatches", null, values)
        }
    }

    // MARK AN INTEL DISPATCH AS READ OR UNREAD
    fun markOsintRead(id: Long, isRead: Boolean = true) {
        val values = ContentValues()
        values.put("is_read", if (isRead) 1 else 0)
        this.writableDatabase.update(
            "osint_dispatches",
            values,
            "id = ?",
            arrayOf<String?>(id.toString())
        )
    }

    // TOGGLE STARRED (PINNED) STATUS OF AN INTEL DISPATCH
    fun toggleOsintStarred(id: Long) {
        val db = this.writableDatabase
        // Any stored value other than 1, including NULL, becomes 1, so the column settles to 0 or
        // 1 after one toggle.
        db.execSQL(
            "UPDATE osint_dispatches SET is_starred = CASE WHEN " +
                    "is_starred = 1 THEN 0 ELSE 1 END WHERE id = ?",
            arrayOf<String?>(id.toString())
        )
    }

    // CLEANUP OLD OSINT DISPATCHES (starred dispatches are always kept)
    fun deleteOldOsintDispatches(keepCount: Int = 200) {
        val db = this.writableDatabase
        db.execSQL(
            "DELETE FROM osint_dispatches\nWHERE is_starred = 0 AND id NOT IN (\n    SELECT id FROM osint_dispatches ORDER BY published_at DESC LIMIT ?\n)",
            arrayOf<String?>(keepCount.toString())
        )
    }

    // =======================================================================
    // UPMA RATE RECORDS
    // =======================================================================
    fun insertOrUpdateUpmaRate(record: UpmaRateRecord): Long {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("rate_date", record.getRateDate())
        values.put("day_of_rate", record.getDayOfRate())
        values.put("previous_day_of_rate", record.getPreviousDayOfRate())
        values.put("gold_spot", record.getGoldSpot())
        values.put("silver_spot", record.getSilverSpot())
        values.put("gold_dollar_rate", record.getGoldDollarRate())
        values.put("gold_ounce_rate", record.getGoldOunceRate())
        values.put("silver_dollar_rate", record.getSilverDollarRate())
        values.put("goldback_rate", record.getGoldbackRate())
        values.put("goldback_official_price", record.getGoldbackOfficialPrice())
        values.put("gold_buy_back", record.getGoldBuyBack())
        values.put("silver_buy_back", record.getSilverBuyBack())
        values.put("goldback_buy_back", record.getGoldbackBuyBack())
        values.put("platinum_spot", record.getPlatinumSpot())
        values.put("copper_spot", record.getCopperSpot())
        values.put("nickel_spot", record.getNickelSpot())
        values.put("gold_rate_change", record.getGoldRateChange())
        values.put("silver_rate_change", record.getSilverRateChange())
        values.put("goldback_rate_change", record.getGoldbackRateChange())
        values.put("fetched_at_timestamp", record.getFetchedAtTimestamp())
        values.put("fetched_at_formatted", record.getFetchedAtFormatted())
        // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint is deleted and the new
        // one inserted, so the replaced record gets a new id. The return value is that id, or -1
        // when the insert fails.
        return db.insertWithOnConflict(
            "upma_rate_records",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun getLatestUpmaRate(): UpmaRateRecord? {
        val db = this.readableDatabase
        // When two records share a rate_date, the one inserted last, with the higher id, is
        // returned.
        db.rawQuery(
            "SELECT * FROM upma_rate_records ORDER BY rate_date DESC, id DESC LIMIT 1",
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursorToUpmaRateRecord(cursor)
            }
        }
        return null
    }

    fun getUpmaRateHistory(limit: Int = 30): MutableList<UpmaRateRecord> {
        val list: MutableList<UpmaRateRecord> = ArrayList<UpmaRateRecord>()
        val db = this.readableDatabase
        db.rawQuery(
            "SELECT * FROM upma_rate_records ORDER BY rate_date DESC LIMIT ?",
            arrayOf<String?>(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(cursorToUpmaRateRecord(cursor))
            }
        }
        return list
    }

    private fun cursorToUpmaRateRecord(c: Cursor): UpmaRateRecord {
        // getColumnIndex returns -1 for an absent column. Rows missing a metal price or holding
        // NULL for it read as 0.0 instead of throwing.
        val platIdx = c.getColumnIndex("platinum_spot")
        val copIdx = c.getColumnIndex("copper_spot")
        val nickIdx = c.getColumnIndex("nickel_spot")

        return UpmaRateRecord(
            c.getLong(c.getColumnIndexOrThrow("id")),
            c.getString(c.getColumnIndexOrThrow("rate_date")),
            c.getString(c.getColumnIndexOrThrow("day_of_rate")),
            c.getString(c.getColumnIndexOrThrow("previous_day_of_rate")) ?: "",
            c.getDouble(c.getColumnIndexOrThrow("gold_spot")),
            c.getDouble(c.getColumnIndexOrThrow("silver_spot")),
            c.getDouble(c.getColumnIndexOrThrow("gold_dollar_rate")),
            c.getDouble(c.getColumnIndexOrThrow("gold_ounce_rate")),
            c.getDouble(c.getColumnIndexOrThrow("silver_dollar_rate")),
            c.getDouble(c.getColumnIndexOrThrow("goldback_rate")),
            c.getDouble(c.getColumnIndexOrThrow("goldback_official_price")),
            c.getDouble(c.getColumnIndexOrThrow("gold_buy_back")),
            c.getDouble(c.getColumnIndexOrThrow("silver_buy_back")),
            c.getDouble(c.getColumnIndexOrThrow("goldback_buy_back")),
            if (platIdx != -1 && !c.isNull(platIdx)) c.getDouble(platIdx) else 0.0,
            if (copIdx != -1 && !c.isNull(copIdx)) c.getDouble(copIdx) else 0.0,
            if (nickIdx != -1 && !c.isNull(nickIdx)) c.getDouble(nickIdx) else 0.0,
            c.getString(c.getColumnIndexOrThrow("gold_rate_change")) ?: "0.0%",
            c.getString(c.getColumnIndexOrThrow("silver_rate_change")) ?: "0.0%",
            c.getString(c.getColumnIndexOrThrow("goldback_rate_change")) ?: "0.0%",
            c.getLong(c.getColumnIndexOrThrow("fetched_at_timestamp")),
            c.getString(c.getColumnIndexOrThrow("fetched_at_formatted")) ?: ""
        )
    }

    fun seedUpmaHistoryFromAssets(context: Context): Int {
        // Guard: count the records that already carry a platinum spot price
        val db = this.writableDatabase
        // Counting uses the writable handle because the same connection then runs the seed
        // transaction.
        var count = 0
        db.rawQuery(
            "SELECT COUNT(*) FROM upma_rate_records WHERE platinum_spot > 0",
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
        }

        // Only skip if we already have a full historical seed (at least 2,800 records with platinum_spot)
        if (count >= 2800) {
            return 0
        }

        var insertedCount = 0
        try {
            // Read the seeded JSON historical index from the bundled assets
            val inputStream = context.assets.open("upma_history_seed.json")
            val jsonString = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val jsonArray = JSONArray(jsonString)

            // All seed rows go in one transaction: a failure before setTransactionSuccessful rolls
            // back every row from this run.
            db.beginTransaction()
            try {
                for (i in 0..<jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)

                    val values = ContentValues()
                    values.put("rate_date", obj.optString("rateDate"))
                    values.put("day_of_rate", obj.optString("dayOfRate"))
                    // The seed carries no previous day, buy-back prices or change figures, so
                    // those columns get the same empty defaults the reader uses for NULL.
                    values.put("previous_day_of_rate", "")
                    values.put("gold_spot", obj.optDouble("goldSpot", 0.0))
                    values.put("silver_spot", obj.optDouble("silverSpot", 0.0))
                    values.put("gold_dollar_rate", obj.optDouble("goldDollarRate", 0.0))
                    values.put("gold_ounce_rate", obj.optDouble("goldOunceRate", 0.0))
                    values.put("silver_dollar_rate", obj.optDouble("silverDollarRate", 0.0))
                    values.put("goldback_rate", obj.optDouble("goldbackRate", 0.0))
                    values.put("goldback_official_price", obj.optDouble("goldbackOfficialPrice", 0.0))
                    values.put("gold_buy_back", 0.0)
                    values.put("silver_buy_back", 0.0)
                    values.put("goldback_buy_back", 0.0)
                    values.put("platinum_spot", obj.optDouble("platinumSpot", 0.0))
                    values.put("copper_spot", obj.optDouble("copperSpot", 0.0))
                    values.put("nickel_spot", obj.optDouble("nickelSpot", 0.0))
                    values.put("gold_rate_change", "0.0%")
                    values.put("silver_rate_change", "0.0%")
                    values.put("goldback_rate_change", "0.0%")
                    // Every seeded row gets about the same fetch time, the moment of seeding, not
                    // the date the rate applies to.
                    values.put("fetched_at_timestamp", System.currentTimeMillis())
                    values.put("fetched_at_formatted", "Historical Seed Archive")

                    // Re-running the seed replaces any conflicting rows instead of duplicating
                    // them.
                    val id = db.insertWithOnConflict(
                        "upma_rate_records",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                    if (id != -1L) {
                        insertedCount++
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            Log.i(
                "LyraDatabaseHelper",
                "Successfully seeded $insertedCount UPMA historical records from assets."
            )
        } catch (e: Exception) {
            Log.e("LyraDatabaseHelper", "Failed to seed UPMA history: " + e.message, e)
        }
        return insertedCount
    }

    // A limit of 0 or less returns the whole history
    fun getUpmaRateHistoryAsc(limit: Int = 365): MutableList<UpmaRateRecord> {
        val list: MutableList<UpmaRateRecord> = ArrayList<UpmaRateRecord>()
        val db = this.readableDatabase

        // The inner query takes the newest limit rows, and the outer one puts them oldest first.
        // With limit 365 and 1,000 stored days, the result is the latest 365 days in ascending
        // order.
        val query =
            if (limit > 0)
                ("SELECT * FROM (SELECT * FROM upma_rate_records " +
                        "ORDER BY rate_date DESC LIMIT ?) ORDER BY rate_date ASC")
            else
                ("SELECT * FROM upma_rate_records " +
                        "ORDER BY rate_date ASC")
        // The bind argument exists only for the limited form, matching the single placeholder.
        val args = if (limit > 0)
            arrayOf<String?>(limit.toString())
        else
            null

        db.rawQuery(query, args).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(cursorToUpmaRateRecord(cursor))
            }
        }
        return list
    }

    fun getUpmaRateHistoryRange(startDate: String, endDate: String): MutableList<UpmaRateRecord> {
        val list: MutableList<UpmaRateRecord> = ArrayList<UpmaRateRecord>()
        val db = this.readableDatabase
        // rate_date is compared as text, with both bounds inclusive. The range follows date order
        // only when the stored dates sort the same way as text.
        db.rawQuery(
            "SELECT * FROM upma_rate_records WHERE rate_date >= ? AND " +
                    "rate_date <= ? ORDER BY rate_date ASC",
            arrayOf<String?>(startDate, endDate)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(cursorToUpmaRateRecord(cursor))
            }
        }
        return list
    }

    fun getUpmaAnalyticsSummary(): UpmaAnalyticsSummary {
        // A limit of 0 loads the whole history into memory for the summary.
        val records = getUpmaRateHistoryAsc(0)
        return UpmaAnalyticsSummary.compute(records)
    }

    companion object {
        private const val DATABASE_NAME = "lyra_combat_ledger.db"
        const val DATABASE_VERSION: Int = 6
    }
}
