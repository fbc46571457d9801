package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.data.models.BillingCycle
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.PermitCategory
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.SubscriptionCategory
import com.example.lyra.data.models.SubscriptionItem

class LyraDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "lyra_database.db"
        private const val DATABASE_VERSION = 14

        private const val TABLE_NOTES = "field_notes"

        const val COL_ID = "id"
        const val COL_TIMESTAMP = "timestamp"
        const val COL_DATE = "date"
        const val COL_TITLE = "title"
        const val COL_CONTENT = "content"
        const val COL_CATEGORY = "category"
        const val COL_TAGS = "tags"
        const val COL_IS_PINNED = "is_pinned"
        const val COL_CREATED_AT = "created_at"
        const val COL_UPDATED_AT = "updated_at"

        private const val TABLE_AI_CHAT_MESSAGES = "ai_chat_messages"
        const val COL_AI_CHAT_ID = "id"
        const val COL_AI_CHAT_SENDER = "sender"
        const val COL_AI_CHAT_CONTENT = "content"
        const val COL_AI_CHAT_ACTIONS_JSON = "actions_json"
        const val COL_AI_CHAT_TIMESTAMP = "timestamp"
        const val COL_AI_CHAT_CREATED_AT = "created_at"

        private const val TABLE_PERMITS = "permits_licenses"
        private const val COL_PERMIT_ID = "id"
        private const val COL_PERMIT_TITLE = "title"
        private const val COL_PERMIT_CATEGORY = "category"
        private const val COL_PERMIT_NUMBER = "identifying_number"
        private const val COL_PERMIT_AUTHORITY = "issuing_authority"
        private const val COL_PERMIT_ISSUE = "issue_date"
        private const val COL_PERMIT_EXPIRY = "expiration_date"
        private const val COL_PERMIT_RENEWAL_DAYS = "renewal_window_days"
        private const val COL_PERMIT_COST = "cost"
        private const val COL_PERMIT_REQS = "requirements"
        private const val COL_PERMIT_NOTES = "notes"
        private const val COL_PERMIT_ACTIVE = "is_active"
        const val COL_PERMIT_SNOOZED_UNTIL = "snoozed_until_date"

        private const val TABLE_SUBS = "subscriptions"
        private const val COL_SUB_ID = "id"
        private const val COL_SUB_TITLE = "title"
        private const val COL_SUB_VENDOR = "vendor"
        private const val COL_SUB_CATEGORY = "category"
        private const val COL_SUB_COST = "cost"
        private const val COL_SUB_CURRENCY = "currency"
        private const val COL_SUB_CYCLE = "billing_cycle"
        private const val COL_SUB_FIRST_DATE = "first_billing_date"
        private const val COL_SUB_NEXT_DATE = "next_billing_date"
        private const val COL_SUB_PAYMENT = "payment_method"
        private const val COL_SUB_AUTO_RENEW = "auto_renew"
        private const val COL_SUB_REMINDER = "reminder_days_before"
        private const val COL_SUB_CANCEL = "cancellation_url_or_info"
        private const val COL_SUB_NOTES = "notes"
        private const val COL_SUB_ACTIVE = "is_active"
        const val COL_SUB_SNOOZED_UNTIL = "snoozed_until_date"
    }

    // Field Notes and AI Chat Operations
    fun insertFieldNote(note: FieldNote): Long {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put(COL_TIMESTAMP, note.timestamp)
            put(COL_DATE, note.date)
            put(COL_TITLE, note.title)
            put(COL_CONTENT, note.content)
            put(COL_CATEGORY, note.category)
            put(COL_TAGS, note.tags)
            put(COL_IS_PINNED, if (note.isPinned) 1 else 0)
            // A positive createdAt from the caller is kept, so a note can be stored with an
            // earlier creation time; updated_at is always the insert time.
            put(COL_CREATED_AT, if (note.createdAt > 0) note.createdAt else now)
            put(COL_UPDATED_AT, now)
        }
        return db.insert(TABLE_NOTES, null, values)
    }

    fun updateFieldNote(note: FieldNote): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_TIMESTAMP, note.timestamp)
            put(COL_DATE, note.date)
            put(COL_TITLE, note.title)
            put(COL_CONTENT, note.content)
            put(COL_CATEGORY, note.category)
            put(COL_TAGS, note.tags)
            put(COL_IS_PINNED, if (note.isPinned) 1 else 0)
            // created_at is left out so an edit never changes the original creation time.
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        return db.update(TABLE_NOTES, values, "$COL_ID = ?", arrayOf(note.id.toString()))
    }

    fun deleteFieldNote(id: Long): Int {
        return writableDatabase.delete(TABLE_NOTES, "$COL_ID = ?", arrayOf(id.toString()))
    }

    fun toggleFieldNotePinned(id: Long, isPinned: Boolean): Boolean {
        val values = ContentValues().apply {
            put(COL_IS_PINNED, if (isPinned) 1 else 0)
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        return writableDatabase.update(TABLE_NOTES, values, "$COL_ID = ?", arrayOf(id.toString())) > 0
    }

    fun upsertFieldNoteFromSync(note: FieldNote) {
        val values = ContentValues().apply {
            // With a positive id, CONFLICT_REPLACE deletes any row holding that id and writes this
            // one, so every column comes from the synced note, including createdAt and updatedAt
            // as given. Without an id a new row is added.
            if (note.id > 0) put(COL_ID, note.id)
            put(COL_TIMESTAMP, note.timestamp)
            put(COL_DATE, note.date)
            put(COL_TITLE, note.title)
            put(COL_CONTENT, note.content)
            put(COL_CATEGORY, note.category)
            put(COL_TAGS, note.tags)
            put(COL_IS_PINNED, if (note.isPinned) 1 else 0)
            put(COL_CREATED_AT, note.createdAt)
            put(COL_UPDATED_AT, note.updatedAt)
        }
        writableDatabase.insertWithOnConflict(TABLE_NOTES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }


    fun getAllAiChatMessages(): List<AiChatMessage> {
        val list = mutableListOf<AiChatMessage>()
        readableDatabase.query(
            TABLE_AI_CHAT_MESSAGES,
            null,
            null,
            null,
            null,
            null,
            "$COL_AI_CHAT_ID ASC"
        ).use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_ID)
            val senderIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_SENDER)
            val contentIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_CONTENT)
            val actionsIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_ACTIONS_JSON)
            val tsIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_TIMESTAMP)
            val createdIdx = cursor.getColumnIndexOrThrow(COL_AI_CHAT_CREATED_AT)

            while (cursor.moveToNext()) {
                list.add(
                    AiChatMessage(
                        id = cursor.getLong(idIdx),
                        sender = cursor.getString(senderIdx),
                        content = cursor.getString(contentIdx),
                        actionsJson = cursor.getString(actionsIdx),
                        timestamp = cursor.getString(tsIdx),
                        createdAt = cursor.getLong(createdIdx)
                    )
                )
            }
        }
        return list
    }

    fun insertAiChatMessage(msg: AiChatMessage): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_AI_CHAT_SENDER, msg.sender)
            put(COL_AI_CHAT_CONTENT, msg.content)
            put(COL_AI_CHAT_ACTIONS_JSON, msg.actionsJson)
            put(COL_AI_CHAT_TIMESTAMP, msg.timestamp)
            put(COL_AI_CHAT_CREATED_AT, if (msg.createdAt > 0) msg.createdAt else System.currentTimeMillis())
        }
        return db.insert(TABLE_AI_CHAT_MESSAGES, null, values)
    }

    // Compatibility wrappers and sync helpers
    fun saveFieldNote(note: FieldNote): Long {
        // An id above zero is always treated as an existing row: the update result is ignored, so
        // a missing row is not inserted and the given id is still returned.
        return if (note.id > 0) {
            updateFieldNote(note)
            note.id
        } else {
            insertFieldNote(note)
        }
    }

    fun togglePinFieldNote(id: Long): Boolean {
        // Toggle by flipping is_pinned inverse of current value
        val db = writableDatabase
        // Attempt to update by toggling: CASE WHEN is_pinned=1 THEN 0 ELSE 1 END
        db.execSQL("UPDATE $TABLE_NOTES SET $COL_IS_PINNED = CASE WHEN $COL_IS_PINNED = 1 THEN 0 ELSE 1 END WHERE $COL_ID = ?", arrayOf(id.toString()))
        return true
    }

    fun saveAiChatMessage(msg: AiChatMessage): Long = insertAiChatMessage(msg)

    fun getRecentAiChatMessages(limit: Int = 50): List<AiChatMessage> {
        val all = getAllAiChatMessages()
        // All rows are loaded, sorted by id ascending, and the newest limit are kept in that
        // order. A limit of zero or less is passed to takeLast, which throws for a negative count.
        return if (all.size > limit) all.takeLast(limit) else all
    }

    fun clearAiChatHistory(): Int = clearAiChatMessages()

    fun clearAiChatMessages(): Int {
        val db = writableDatabase
        return db.delete(TABLE_AI_CHAT_MESSAGES, null, null)
    }

    fun upsertAiChatMessageFromSync(msg: AiChatMessage) {
        val db = writableDatabase
        val values = ContentValues().apply {
            // Replacement keeps the synced id; createdAt still defaults to now when the incoming
            // value is not positive, unlike the note upsert which stores it as given.
            if (msg.id > 0) put(COL_AI_CHAT_ID, msg.id)
            put(COL_AI_CHAT_SENDER, msg.sender)
            put(COL_AI_CHAT_CONTENT, msg.content)
            put(COL_AI_CHAT_ACTIONS_JSON, msg.actionsJson)
            put(COL_AI_CHAT_TIMESTAMP, msg.timestamp)
            put(COL_AI_CHAT_CREATED_AT, if (msg.createdAt > 0) msg.createdAt else System.currentTimeMillis())
        }
        db.insertWithOnConflict(TABLE_AI_CHAT_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }


    fun getAllPermits(): List<PermitLicenseItem> {
        val list = mutableListOf<PermitLicenseItem>()
        // Columns are read by position below, so this SELECT order and the indexes 0 to 12 must
        // change together.
        val cursor = readableDatabase.rawQuery("""
            SELECT $COL_PERMIT_ID, $COL_PERMIT_TITLE, $COL_PERMIT_CATEGORY, $COL_PERMIT_NUMBER, $COL_PERMIT_AUTHORITY,
                   $COL_PERMIT_ISSUE, $COL_PERMIT_EXPIRY, $COL_PERMIT_RENEWAL_DAYS, $COL_PERMIT_COST,
                   $COL_PERMIT_REQS, $COL_PERMIT_NOTES, $COL_PERMIT_ACTIVE, $COL_PERMIT_SNOOZED_UNTIL
            FROM $TABLE_PERMITS
            ORDER BY $COL_PERMIT_EXPIRY ASC, $COL_PERMIT_TITLE ASC
        """.trimIndent(), null)
        
        cursor.use {
            while (it.moveToNext()) {
                // A null category is read as "OTHER", and names no longer in the enum also map to
                // OTHER, so rows written with older category names still load.
                val catStr = if (!it.isNull(2)) it.getString(2) else "OTHER"
                val category = try { PermitCategory.valueOf(catStr) } catch(e: Exception) { PermitCategory.OTHER }
                list.add(
                    PermitLicenseItem(
                        id = it.getLong(0),
                        title = it.getString(1),
                        category = category,
                        identifyingNumber = if (!it.isNull(3)) it.getString(3) else null,
                        issuingAuthority = if (!it.isNull(4)) it.getString(4) else null,
                        issueDate = if (!it.isNull(5)) it.getString(5) else null,
                        expirationDate = it.getString(6),
                        renewalWindowDays = it.getInt(7),
                        cost = if (!it.isNull(8)) it.getString(8) else null,
                        requirements = if (!it.isNull(9)) it.getString(9) else null,
                        notes = if (!it.isNull(10)) it.getString(10) else "",
                        isActive = it.getInt(11) == 1,
                        snoozedUntilDate = if (!it.isNull(12)) it.getString(12) else null
                    )
                )
            }
        }
        return list
    }

    fun getPermit(id: Long): PermitLicenseItem? {
        // Loads every permit and filters in memory; returns null when no row has this id.
        return getAllPermits().find { it.id == id }
    }

    fun savePermit(item: PermitLicenseItem): Long {
        val values = ContentValues().apply {
            put(COL_PERMIT_TITLE, item.title)
            put(COL_PERMIT_CATEGORY, item.category.name)
            put(COL_PERMIT_NUMBER, item.identifyingNumber)
            put(COL_PERMIT_AUTHORITY, item.issuingAuthority)
            put(COL_PERMIT_ISSUE, item.issueDate)
            put(COL_PERMIT_EXPIRY, item.expirationDate)
            put(COL_PERMIT_RENEWAL_DAYS, item.renewalWindowDays)
            put(COL_PERMIT_COST, item.cost)
            put(COL_PERMIT_REQS, item.requirements)
            put(COL_PERMIT_NOTES, item.notes)
            put(COL_PERMIT_ACTIVE, if (item.isActive) 1 else 0)
            put(COL_PERMIT_SNOOZED_UNTIL, item.snoozedUntilDate)
        }
        // Same rule as notes: a positive id means update, and the id is returned even when no row
        // matched.
        return if (item.id > 0) {
            writableDatabase.update(TABLE_PERMITS, values, "$COL_PERMIT_ID = ?", arrayOf(item.id.toString()))
            item.id
        } else {
            writableDatabase.insert(TABLE_PERMITS, null, values)
        }
    }

    fun deletePermit(id: Long): Int {
        // Attachments are removed first, before the permit row, under the "PERMIT" entity key.
        deleteAttachmentsForEntity("PERMIT", id)
        return writableDatabase.delete(TABLE_PERMITS, "$COL_PERMIT_ID = ?", arrayOf(id.toString()))
    }

    fun upsertPermitFromSync(item: PermitLicenseItem) {
        val values = ContentValues().apply {
            // A positive id replaces the whole permit row with the synced values; a missing id
            // inserts a new row.
            if (item.id > 0) put(COL_PERMIT_ID, item.id)
            put(COL_PERMIT_TITLE, item.title)
            put(COL_PERMIT_CATEGORY, item.category.name)
            put(COL_PERMIT_NUMBER, item.identifyingNumber)
            put(COL_PERMIT_AUTHORITY, item.issuingAuthority)
            put(COL_PERMIT_ISSUE, item.issueDate)
            put(COL_PERMIT_EXPIRY, item.expirationDate)
            put(COL_PERMIT_RENEWAL_DAYS, item.renewalWindowDays)
            put(COL_PERMIT_COST, item.cost)
            put(COL_PERMIT_REQS, item.requirements)
            put(COL_PERMIT_NOTES, item.notes)
            put(COL_PERMIT_ACTIVE, if (item.isActive) 1 else 0)
            put(COL_PERMIT_SNOOZED_UNTIL, item.snoozedUntilDate)
        }
        writableDatabase.insertWithOnConflict(TABLE_PERMITS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getAllSubscriptions(
        autoAdvance: Boolean = true,
        referenceDate: java.time.LocalDate = java.time.LocalDate.now()
    ): List<SubscriptionItem> {
        // Advancing runs before the read, so callers see next billing dates already rolled past
        // referenceDate. Pass autoAdvance = false for a read that never writes.
        if (autoAdvance) {
            autoAdvanceAutoPaySubscriptions(referenceDate)
        }
        return getAllSubscriptionsRaw()
    }

    fun autoAdvanceAutoPaySubscriptions(referenceDate: java.time.LocalDate = java.time.LocalDate.now()): Int {
        val list = getAllSubscriptionsRaw()
        var advanced = 0
        for (sub in list) {
            if (!sub.isActive || !sub.autoRenew) continue
            try {
                val nextDate = java.time.LocalDate.parse(sub.nextBillingDate)
                if (nextDate.isBefore(referenceDate)) {
                    var targetDate = nextDate
                    // The loop stops at the first cycle date on or after referenceDate, so a date
                    // already equal to referenceDate is left as is. Example: next 2024-01-31,
                    // MONTHLY, reference 2024-04-10 gives 02-29, 03-29, 04-29; plusMonths clamps
                    // to the month's last day, so the day of month can drift down and never climbs
                    // back.
                    while (targetDate.isBefore(referenceDate)) {
                        targetDate = when (sub.billingCycle) {
                            BillingCycle.WEEKLY -> targetDate.plusWeeks(1)
                            BillingCycle.MONTHLY -> targetDate.plusMonths(1)
                            BillingCycle.QUARTERLY -> targetDate.plusMonths(3)
                            BillingCycle.BI_ANNUAL -> targetDate.plusMonths(6)
                            BillingCycle.ANNUAL -> targetDate.plusYears(1)
                        }
                    }
                    // Update database
                    val dateString = targetDate.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                    val values = ContentValues().apply {
                        put(COL_SUB_NEXT_DATE, dateString)
                        // Moving the billing date clears any snooze, because a snooze set against
                        // the old date no longer applies to the new one.
                        putNull(COL_SUB_SNOOZED_UNTIL)
                    }
                    writableDatabase.update(TABLE_SUBS, values, "$COL_SUB_ID = ?", arrayOf(sub.id.toString()))
                    advanced++
                }
            } catch (e: Exception) {
                continue
            }
        }
        return advanced
    }

    private fun getAllSubscriptionsRaw(): List<SubscriptionItem> {
        val list = mutableListOf<SubscriptionItem>()
        // Column order here fixes the indexes 0 to 15 used below; keep both in step.
        val cursor = readableDatabase.rawQuery(
            "SELECT $COL_SUB_ID, $COL_SUB_TITLE, $COL_SUB_VENDOR, $COL_SUB_CATEGORY, " +
                "$COL_SUB_COST, $COL_SUB_CURRENCY, $COL_SUB_CYCLE, $COL_SUB_FIRST_DATE, $COL_SUB_NEXT_DATE, " +
                "$COL_SUB_PAYMENT, $COL_SUB_AUTO_RENEW, $COL_SUB_REMINDER, " +
                "$COL_SUB_CANCEL, $COL_SUB_NOTES, $COL_SUB_ACTIVE, $COL_SUB_SNOOZED_UNTIL " +
                "FROM $TABLE_SUBS ORDER BY $COL_SUB_NEXT_DATE ASC", null)
        
        cursor.use {
            while (it.moveToNext()) {
                val catStr = it.getString(3)
                // An unknown or null stored name falls back to DIGITAL_SERVICES instead of failing
                // the whole read; a null name makes valueOf throw, which the catch absorbs.
                val category = try { SubscriptionCategory.valueOf(catStr) } catch(e: Exception) { SubscriptionCategory.DIGITAL_SERVICES }
                val cycleStr = it.getString(6)
                // Unreadable cycle names fall back to MONTHLY, which then also drives auto-advance
                // for that row.
                val cycle = try { BillingCycle.valueOf(cycleStr) } catch(e: Exception) { BillingCycle.MONTHLY }
                
                list.add(
                    SubscriptionItem(
                        id = it.getLong(0),
                        title = it.getString(1),
                        vendor = if (!it.isNull(2)) it.getString(2) else null,
                        category = category,
                        cost = it.getDouble(4),
                        currency = it.getString(5) ?: "USD",
                        billingCycle = cycle,
                        firstBillingDate = if (!it.isNull(7)) it.getString(7) else null,
                        nextBillingDate = it.getString(8),
                        paymentMethod = if (!it.isNull(9)) it.getString(9) else null,
                        autoRenew = it.getInt(10) == 1,
                        reminderDaysBefore = it.getInt(11),
                        cancellationUrlOrInfo = if (!it.isNull(12)) it.getString(12) else null,
                        notes = if (!it.isNull(13)) it.getString(13) else "",
                        isActive = it.getInt(14) == 1,
                        snoozedUntilDate = if (!it.isNull(15)) it.getString(15) else null
                    )
                )
            }
        }
        return list
    }

    fun getSubscription(id: Long): SubscriptionItem? {
        // This goes through getAllSubscriptions with its defaults, so looking up one item also
        // advances every overdue auto-renewing subscription against today's date and loads the
        // whole table.
        return getAllSubscriptions().find { it.id == id }
    }

    fun saveSubscription(item: SubscriptionItem): Long {
        val values = ContentValues().apply {
            put(COL_SUB_TITLE, item.title)
            put(COL_SUB_VENDOR, item.vendor)
            put(COL_SUB_CATEGORY, item.category.name)
            put(COL_SUB_COST, item.cost)
            put(COL_SUB_CURRENCY, item.currency)
            put(COL_SUB_CYCLE, item.billingCycle.name)
            put(COL_SUB_FIRST_DATE, item.firstBillingDate)
            put(COL_SUB_NEXT_DATE, item.nextBillingDate)
            put(COL_SUB_PAYMENT, item.paymentMethod)
            put(COL_SUB_AUTO_RENEW, if (item.autoRenew) 1 else 0)
            put(COL_SUB_REMINDER, item.reminderDaysBefore)
            put(COL_SUB_CANCEL, item.cancellationUrlOrInfo)
            put(COL_SUB_NOTES, item.notes)
            put(COL_SUB_ACTIVE, if (item.isActive) 1 else 0)
            put(COL_SUB_SNOOZED_UNTIL, item.snoozedUntilDate)
        }
        // A positive id means update and is returned regardless of rows affected; otherwise insert
        // returns the new row id, or -1 on failure.
        return if (item.id > 0) {
            writableDatabase.update(TABLE_SUBS, values, "$COL_SUB_ID = ?", arrayOf(item.id.toString()))
            item.id
        } else {
            writableDatabase.insert(TABLE_SUBS, null, values)
        }
    }

    fun deleteSubscription(id: Long): Int {
        // Attachments under the "SUBSCRIPTION" key are removed before the subscription row.
        deleteAttachmentsForEntity("SUBSCRIPTION", id)
        return writableDatabase.delete(TABLE_SUBS, "$COL_SUB_ID = ?", arrayOf(id.toString()))
    }

}
