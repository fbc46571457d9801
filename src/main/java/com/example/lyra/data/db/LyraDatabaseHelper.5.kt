package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.lyra.data.models.AttentionCategory
import com.example.lyra.data.models.AttentionScope
import com.example.lyra.data.models.EventCategory
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RecurringReminder
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.RuleType
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation

/**
 * SQLite helper holding the app's tables. Each reader opens its own cursor and closes it with use,
 * so no cursor outlives its call.
 */
class LyraDatabaseHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    companion object {
        const val TABLE_PEOPLE = "people"
        const val TABLE_DATES = "significant_dates"
        const val TABLE_EVENTS = "multi_day_events"
        const val TABLE_RECURRING_REMINDERS = "recurring_reminders"
        const val TABLE_SPECIAL_ATTENTION = "special_attention"
        const val TABLE_WEATHER_LOCATIONS = "weather_locations"
        const val TABLE_FINANCIAL_ASSETS = "financial_assets"
        const val TABLE_TOMBSTONES = "tombstones"
    }

    // ── Tombstone Registry ────────────────────────────────────────────────────

    fun isPersonTombstoned(personId: Long, displayName: String?): Boolean {
        val db = readableDatabase
        return try {
            // A blank or null name matches by id only. Otherwise blank names would hit every
            // tombstone whose name trims to empty.
            val sql = if (displayName != null && displayName.isNotBlank()) {
                "SELECT id FROM $TABLE_TOMBSTONES WHERE entity_type = 'PERSON' AND (entity_id = ? OR LOWER(TRIM(entity_name)) = LOWER(TRIM(?))) LIMIT 1"
            } else {
                "SELECT id FROM $TABLE_TOMBSTONES WHERE entity_type = 'PERSON' AND entity_id = ? LIMIT 1"
            }
            // The argument list must match the placeholder count in the chosen SQL: two for the
            // name form, one for the id-only form.
            val args = if (displayName != null && displayName.isNotBlank()) {
                arrayOf(personId.toString(), displayName)
            } else {
                arrayOf(personId.toString())
            }
            // moveToFirst is true only when at least one row came back. LIMIT 1 stops the scan at
            // the first hit.
            db.rawQuery(sql, args).use { c -> c.moveToFirst() }
        } catch (e: Exception) { false }
    }

    /**
     * Returns every tombstoned person id, duplicates included. Any failure yields an empty list.
     */
    fun getTombstonedPersonIds(): List<Long> {
        return try {
            val ids = mutableListOf<Long>()
            readableDatabase.rawQuery(
                "SELECT entity_id FROM $TABLE_TOMBSTONES WHERE entity_type = 'PERSON'", null
            ).use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
            ids
        } catch (e: Exception) { emptyList() }
    }

    /**
     * DISTINCT plus the null and empty filters means each non-empty name appears once, with its
     * stored casing and spacing. Any failure yields an empty list.
     */
    fun getTombstonedPersonNames(): List<String> {
        return try {
            val names = mutableListOf<String>()
            readableDatabase.rawQuery(
                "SELECT DISTINCT entity_name FROM $TABLE_TOMBSTONES WHERE entity_type = 'PERSON' AND entity_name IS NOT NULL AND entity_name != ''", null
            ).use { c -> while (c.moveToNext()) names.add(c.getString(0)) }
            names
        } catch (e: Exception) { emptyList() }
    }

    // ── ADVANCED QUERIES ─────────────────────────────────────────────────────

    fun getAllPeopleWithDates(): List<Pair<Person, SignificantDate>> {
        val result = mutableListOf<Pair<Person, SignificantDate>>()
        val sql = """
            SELECT p.id, p.display_name, p.full_name, p.relationship_class, p.notes,
                   d.id AS date_id, d.date_type, d.month, d.day, d.year, d.description
            FROM $TABLE_PEOPLE p
            JOIN $TABLE_DATES d ON p.id = d.person_id
            ORDER BY p.display_name ASC
        """.trimIndent()

        readableDatabase.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) {
                val person = Person(
                    id = c.getLong(0),
                    displayName = c.getString(1),
                    fullName = c.getString(2),
                    relationshipClass = RelationshipClass.valueOf(c.getString(3)),
                    notes = c.getString(4) ?: ""
                )
                // Year is optional, and getInt would turn NULL into 0, so it is checked with
                // isNull first.
                val year = if (c.isNull(9)) null else c.getInt(9)
                val date = SignificantDate(
                    id = c.getLong(5),
                    personId = person.id,
                    dateType = c.getString(6),
                    month = c.getInt(7),
                    day = c.getInt(8),
                    year = year,
                    description = c.getString(10) ?: ""
                )
                result.add(Pair(person, date))
            }
        }
        return result
    }

    // ── MULTI-DAY EVENTS ─────────────────────────────────────────────────────

    fun insertEvent(event: MultiDayEvent): Long {
        val values = ContentValues().apply {
            put("title", event.title)
            put("start_date", event.startDate)
            put("end_date", event.endDate)
            put("category", event.category.name)
            put("location", event.location)
            put("notes", event.notes)
            put("is_active", if (event.isActive) 1 else 0)
        }
        return writableDatabase.insert(TABLE_EVENTS, null, values)
    }

    /**
     * Matches on event.id and returns the number of rows changed, 0 if no such id exists. Every
     * column is overwritten.
     */
    fun updateEvent(event: MultiDayEvent): Int {
        val values = ContentValues().apply {
            put("title", event.title)
            put("start_date", event.startDate)
            put("end_date", event.endDate)
            put("category", event.category.name)
            put("location", event.location)
            put("notes", event.notes)
            put("is_active", if (event.isActive) 1 else 0)
        }
        return writableDatabase.update(TABLE_EVENTS, values, "id = ?", arrayOf(event.id.toString()))
    }

    fun deleteEvent(eventId: Long): Int {
        return writableDatabase.delete(TABLE_EVENTS, "id = ?", arrayOf(eventId.toString()))
    }

    fun getAllEvents(): List<MultiDayEvent> {
        val events = mutableListOf<MultiDayEvent>()
        // Dates are ordered as stored values, so ascending order is chronological only if they are
        // stored in a sortable form such as yyyy-MM-dd.
        readableDatabase.rawQuery("SELECT id, title, start_date, end_date, category, location, notes, is_active FROM $TABLE_EVENTS ORDER BY start_date ASC", null).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(MultiDayEvent(
                    id = cursor.getLong(0),
                    title = cursor.getString(1),
                    startDate = cursor.getString(2),
                    endDate = cursor.getString(3),
                    category = try { EventCategory.valueOf(cursor.getString(4)) } catch (_: Exception) { EventCategory.VACATION },
                    location = cursor.getString(5),
                    notes = cursor.getString(6) ?: "",
                    isActive = cursor.getInt(7) == 1
                ))
            }
        }
        return events
    }

    // ── RECURRING REMINDERS ───────────────────────────────────────────────────

    fun getAllRecurringReminders(): List<RecurringReminder> {
        val reminders = mutableListOf<RecurringReminder>()
        readableDatabase.rawQuery("SELECT id, title, rule_type, time_of_day, category, notes, is_active FROM $TABLE_RECURRING_REMINDERS", null).use { c ->
            while (c.moveToNext()) {
                reminders.add(RecurringReminder(
                    id = c.getLong(0),
                    title = c.getString(1),
                    ruleType = RuleType.valueOf(c.getString(2)),
                    timeOfDay = c.getString(3),
                    category = c.getString(4) ?: "CHORE",
                    notes = c.getString(5) ?: "",
                    isActive = c.getInt(6) == 1
                ))
            }
        }
        return reminders
    }

    // ── SPECIAL ATTENTION ─────────────────────────────────────────────────────

    fun getAllSpecialAttention(): List<SpecialAttentionItem> {
        // The table name is written literally here but matches TABLE_SPECIAL_ATTENTION. Both must
        // change together.
        val sql = "SELECT id, name, scope, category, location_query, start_date, end_date, exit_condition, notes, is_active FROM special_attention ORDER BY id ASC"
        val result = mutableListOf<SpecialAttentionItem>()
        readableDatabase.rawQuery(sql, null).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(SpecialAttentionItem(
                    id = cursor.getLong(0),
                    name = cursor.getString(1),
                    scope = try { AttentionScope.valueOf(cursor.getString(2)) } catch (_: Exception) { AttentionScope.BOTH },
                    category = try { AttentionCategory.valueOf(cursor.getString(3)) } catch (_: Exception) { AttentionCategory.TOPIC },
                    locationQuery = cursor.getString(4),
                    startDate = cursor.getString(5),
                    endDate = cursor.getString(6),
                    exitCondition = cursor.getString(7),
                    notes = cursor.getString(8) ?: "",
                    isActive = cursor.getInt(9) == 1
                ))
            }
        }
        return result
    }

    fun insertSpecialAttention(item: SpecialAttentionItem): Long {
        val values = ContentValues().apply {
            put("name", item.name)
            put("scope", item.scope.name)
            put("category", item.category.name)
            put("location_query", item.locationQuery)
            put("start_date", item.startDate)
            put("end_date", item.endDate)
            put("exit_condition", item.exitCondition)
            put("notes", item.notes)
            put("is_active", if (item.isActive) 1 else 0)
        }
        return writableDatabase.insert(TABLE_SPECIAL_ATTENTION, null, values)
    }

    fun updateSpecialAttention(item: SpecialAttentionItem): Int {
        val values = ContentValues().apply {
            put("name", item.name)
            put("scope", item.scope.name)
            put("category", item.category.name)
            put("location_query", item.locationQuery)
            put("start_date", item.startDate)
            put("end_date", item.endDate)
            put("exit_condition", item.exitCondition)
            put("notes", item.notes)
            put("is_active", if (item.isActive) 1 else 0)
        }
        return writableDatabase.update(TABLE_SPECIAL_ATTENTION, values, "id = ?", arrayOf(item.id.toString()))
    }

    fun deleteSpecialAttention(id: Long): Int {
        return writableDatabase.delete(TABLE_SPECIAL_ATTENTION, "id = ?", arrayOf(id.toString()))
    }

    // ── WEATHER LOCATIONS CRUD ────────────────────────────────────────────────

    fun getAllWeatherLocations(): List<TrackedWeatherLocation> {
        val sql = "SELECT id, name, identifier, latitude, longitude, notes, is_active FROM $TABLE_WEATHER_LOCATIONS ORDER BY id ASC"
        val result = mutableListOf<TrackedWeatherLocation>()
        readableDatabase.rawQuery(sql, null).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(TrackedWeatherLocation(
                    id = cursor.getLong(0),
                    name = cursor.getString(1),
                    identifier = cursor.getString(2) ?: "CUSTOM",
                    latitude = cursor.getDouble(3),
                    longitude = cursor.getDouble(4),
                    notes = cursor.getString(5) ?: "",
                    isActive = cursor.getInt(6) == 1
                ))
            }
        }
        return result
    }

    fun insertWeatherLocation(loc: TrackedWeatherLocation): Long {
        val values = ContentValues().apply {
            put("name", loc.name)
            put("identifier", loc.identifier)
            put("latitude", loc.latitude)
            put("longitude", loc.longitude)
            put("notes", loc.notes)
            put("is_active", if (loc.isActive) 1 else 0)
        }
        return writableDatabase.insert(TABLE_WEATHER_LOCATIONS, null, values)
    }

    fun updateWeatherLocation(loc: TrackedWeatherLocation): Int {
        val values = ContentValues().apply {
            put("name", loc.name)
            put("identifier", loc.identifier)
            put("latitude", loc.latitude)
            put("longitude", loc.longitude)
            put("notes", loc.notes)
            put("is_active", if (loc.isActive) 1 else 0)
        }
        return writableDatabase.update(TABLE_WEATHER_LOCATIONS, values, "id = ?", arrayOf(loc.id.toString()))
    }

    fun deleteWeatherLocation(id: Long): Int {
        return writableDatabase.delete(TABLE_WEATHER_LOCATIONS, "id = ?", arrayOf(id.toString()))
    }

    // ── FINANCIAL ASSETS CRUD ──────────────────────────────────────────────────

    fun getAllFinancialAssets(): List<TrackedFinancialAsset> {
        val sql = "SELECT id, symbol, name, current_price, change_24h, notes, is_active FROM $TABLE_FINANCIAL_ASSETS ORDER BY id ASC"
        val result = mutableListOf<TrackedFinancialAsset>()
        readableDatabase.rawQuery(sql, null).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(TrackedFinancialAsset(
                    id = cursor.getLong(0),
                    symbol = cursor.getString(1),
                    name = cursor.getString(2),
                    currentPrice = cursor.getString(3) ?: "",
                    change24hPercent = cursor.getDouble(4),
                    notes = cursor.getString(5) ?: "",
                    isActive = cursor.getInt(6) == 1
                ))
            }
        }
        return result
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    fun insertFinancialAsset(asset: TrackedFinancialAsset): Long {
        val values = ContentValues().apply {
            put("symbol", asset.symbol)
            put("name", asset.name)
            put("current_price", asset.currentPrice)
            put("change_24h", asset.change24hPercent)
            put("notes", asset.notes)
            put("is_active", if (asset.isActive) 1 else 0)
        }
        return writableDatabase.insert(TABLE_FINANCIAL_ASSETS, null, values)
    }

    fun updateFinancialAsset(asset: TrackedFinancialAsset): Int {
        val values = ContentValues().apply {
            put("symbol", asset.symbol)
            put("name", asset.name)
            put("current_price", asset.currentPrice)
            put("change_24h", asset.change24hPercent)
            put("notes", asset.notes)
            put("is_active", if (asset.isActive) 1 else 0)
        }
        return writableDatabase.update(TABLE_FINANCIAL_ASSETS, values, "id = ?", arrayOf(asset.id.toString()))
    }

    fun deleteFinancialAsset(id: Long): Int {
        return writableDatabase.delete(TABLE_FINANCIAL_ASSETS, "id = ?", arrayOf(id.toString()))
    }
}
