package com.example.lyra.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.OsintSource
import com.example.lyra.data.models.SubscriptionItem
import java.io.File

class LyraDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    7
) {

    companion object {
        private const val DATABASE_NAME = "lyra.db"

        private const val TABLE_SUBSCRIPTIONS = "subscriptions"
    }

    // ───────── subscription helpers ─────────

    fun upsertSubscriptionFromSync(item: SubscriptionItem) {
        val values = ContentValues().apply {
            // An id of zero or less is left out so the table assigns one; the row is then always a
            // plain insert and can never replace an existing subscription.
            if (item.id > 0L) {
                put("id", item.id)
            }
            put("title", item.title)
            put("vendor", item.vendor)
            put("category", item.category.name)
            put("cost", item.cost)
            put("currency", item.currency)
            put("billing_cycle", item.billingCycle.name)
            put("first_billing_date", item.firstBillingDate)
            put("next_billing_date", item.nextBillingDate)
            put("payment_method", item.paymentMethod)
            put("auto_renew", if (item.autoRenew) 1 else 0)
            put("reminder_days_before", item.reminderDaysBefore)
            put("cancellation_url_or_info", item.cancellationUrlOrInfo)
            put("notes", item.notes)
            put("is_active", if (item.isActive) 1 else 0)
            put("snoozed_until_date", item.snoozedUntilDate)
        }

        // CONFLICT_REPLACE deletes the conflicting row and inserts a fresh one, so any column not
        // put into the values is reset to its default rather than kept from the old row.
        writableDatabase.insertWithOnConflict(
            TABLE_SUBSCRIPTIONS,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    // ───────── Document Attachment Methods ─────────

    fun getAttachmentsForEntity(entityType: String, entityId: Long): List<DocumentAttachment> {
        val list = mutableListOf<DocumentAttachment>()
        val c = readableDatabase.rawQuery(
            "SELECT id, entity_type, entity_id, file_name, file_path, mime_type, file_size, label, created_at FROM document_attachments WHERE entity_type = ? AND entity_id = ? ORDER BY id ASC",
            arrayOf(entityType, entityId.toString())
        )
        // use closes the cursor even when building a row throws.
        c.use {
            while (it.moveToNext()) {
                list.add(
                    DocumentAttachment(
                        id = it.getLong(0),
                        entityType = it.getString(1),
                        entityId = it.getLong(2),
                        fileName = it.getString(3),
                        filePath = it.getString(4),
                        mimeType = it.getString(5),
                        fileSize = it.getLong(6),
                        label = if (it.isNull(7)) null else it.getString(7),
                        createdAt = it.getLong(8)
                    )
                )
            }
        }
        return list
    }

    fun getAttachment(id: Long): DocumentAttachment? {
        val c = readableDatabase.rawQuery(
            "SELECT id, entity_type, entity_id, file_name, file_path, mime_type, file_size, label, created_at FROM document_attachments WHERE id = ?",
            arrayOf(id.toString())
        )
        return c.use {
            if (it.moveToFirst()) {
                DocumentAttachment(
                    id = it.getLong(0),
                    entityType = it.getString(1),
                    entityId = it.getLong(2),
                    fileName = it.getString(3),
                    filePath = it.getString(4),
                    mimeType = it.getString(5),
                    fileSize = it.getLong(6),
                    label = if (it.isNull(7)) null else it.getString(7),
                    createdAt = it.getLong(8)
                )
            } else null
        }
    }

    fun getAllAttachments(): List<DocumentAttachment> {
        val list = mutableListOf<DocumentAttachment>()
        val c = readableDatabase.rawQuery(
            "SELECT id, entity_type, entity_id, file_name, file_path, mime_type, file_size, label, created_at FROM document_attachments ORDER BY id ASC",
            null
        )
        c.use {
            while (it.moveToNext()) {
                list.add(
                    DocumentAttachment(
                        id = it.getLong(0),
                        entityType = it.getString(1),
                        entityId = it.getLong(2),
                        fileName = it.getString(3),
                        filePath = it.getString(4),
                        mimeType = it.getString(5),
                        fileSize = it.getLong(6),
                        label = if (it.isNull(7)) null else it.getString(7),
                        createdAt = it.getLong(8)
                    )
                )
            }
        }
        return list
    }

    fun saveAttachment(attachment: DocumentAttachment): Long {
        val cv = ContentValues().apply {
            put("entity_type", attachment.entityType)
            put("entity_id", attachment.entityId)
            put("file_name", attachment.fileName)
            put("file_path", attachment.filePath)
            put("mime_type", attachment.mimeType)
            put("file_size", attachment.fileSize)
            put("label", attachment.label)
            put("created_at", attachment.createdAt)
        }
        // A positive id is treated as an existing row and updated in place; the update count is
        // ignored, so an id with no matching row still returns that id although nothing was
        // written.
        return if (attachment.id > 0L) {
            writableDatabase.update("document_attachments", cv, "id = ?", arrayOf(attachment.id.toString()))
            attachment.id
        } else {
            // insert returns -1 when the row cannot be written, and that value reaches the caller
            // unchanged.
            writableDatabase.insert("document_attachments", null, cv)
        }
    }

    fun deleteAttachment(id: Long): Int {
        // The row is read first because the file path lives only in the row; once the row is
        // deleted the file could no longer be found.
        val att = getAttachment(id)
        if (att != null) {
            try {
                val f = File(att.filePath)
                // A failed or impossible file delete is swallowed so the row is still removed,
                // which can leave a file on disk with no row pointing to it.
                if (f.exists()) f.delete()
            } catch (_: Exception) {}
        }
        // Returns the number of rows deleted, 0 when no row has this id.
        return writableDatabase.delete("document_attachments", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Files are removed before the rows, and the removed attachments are returned so the caller
     * still has their details after the rows are gone.
     */
    fun deleteAttachmentsForEntity(entityType: String, entityId: Long): List<DocumentAttachment> {
        val list = getAttachmentsForEntity(entityType, entityId)
        for (att in list) {
            try {
                val f = File(att.filePath)
                if (f.exists()) f.delete()
            } catch (_: Exception) {}
        }
        // Rows are deleted even when their file could not be deleted.
        writableDatabase.delete("document_attachments", "entity_type = ? AND entity_id = ?", arrayOf(entityType, entityId.toString()))
        return list
    }

    fun upsertAttachmentFromSync(attachment: DocumentAttachment) {
        val cv = ContentValues().apply {
            // Same id rule as the subscription sync: a positive id replaces the stored row with
            // that id, anything else inserts a new row.
            if (attachment.id > 0L) put("id", attachment.id)
            put("entity_type", attachment.entityType)
            put("entity_id", attachment.entityId)
            put("file_name", attachment.fileName)
            put("file_path", attachment.filePath)
            put("mime_type", attachment.mimeType)
            put("file_size", attachment.fileSize)
            put("label", attachment.label)
            put("created_at", attachment.createdAt)
        }
        // Replacing a row here never touches the file at file_path, unlike deleteAttachment, so a
        // file the old row pointed to stays on disk.
        writableDatabase.insertWithOnConflict(
            "document_attachments",
            null,
            cv,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    // ───────── OSINT Dispatch Methods ─────────

    fun getAllOsintDispatches(limit: Int = 100): List<OsintDispatch> {
        val list = mutableListOf<OsintDispatch>()
        val c = readableDatabase.rawQuery(
            "SELECT id, source, dispatch_id, title, published_at, precedence, bluf, full_text, source_url, tags, is_read, is_starred, created_at\n" +
            "FROM osint_dispatches\n" +
            "ORDER BY published_at DESC, id DESC\n" +
            "LIMIT ?",
            arrayOf(limit.toString())
        )
        c.use {
            while (it.moveToNext()) {
                // An unknown or null source name, for example one written by a newer enum, is
                // mapped to S2_WIRE instead of failing the whole read.
                val source = try {
                    OsintSource.valueOf(it.getString(1))
                } catch (_: Exception) {
                    OsintSource.S2_WIRE
                }
                // An unknown or null precedence reads as ROUTINE.
                val precedence = try {
                    OsintPriority.valueOf(it.getString(5))
                } catch (_: Exception) {
                    OsintPriority.ROUTINE
                }
                list.add(
                    OsintDispatch(
                        id = it.getLong(0),
                        source = source,
                        dispatchId = it.getString(2),
                        title = it.getString(3),
                        publishedAt = it.getString(4),
                        precedence = precedence,
                        bluf = it.getString(6) ?: "",
                        fullText = it.getString(7) ?: "",
                        sourceUrl = if (it.isNull(8)) null else it.getString(8),
                        tags = it.getString(9) ?: "",
                        isRead = it.getInt(10) == 1,
                        isStarred = it.getInt(11) == 1,
                        createdAt = it.getLong(12)
                    )
                )
            }
        }
        return list
    }

    fun getOsintDispatchesBySource(source: OsintSource, limit: Int = 50): List<OsintDispatch> {
        val list = mutableListOf<OsintDispatch>()
        val c = readableDatabase.rawQuery(
            "SELECT id, source, dispatch_id, title, published_at, precedence, bluf, full_text, source_url, tags, is_read, is_starred, created_at\n" +
            "FROM osint_dispatches\n" +
            "WHERE source = ?\n" +
            "ORDER BY published_at DESC, id DESC\n" +
            "LIMIT ?",
            arrayOf(source.name, limit.toString())
        )
        c.use {
            while (it.moveToNext()) {
                val s = try {
                    OsintSource.valueOf(it.getString(1))
                } catch (_: Exception) {
                    OsintSource.S2_WIRE
                }
                val precedence = try {
                    OsintPriority.valueOf(it.getString(5))
                } catch (_: Exception) {
                    OsintPriority.ROUTINE
                }
                list.add(
                    OsintDispatch(
                        id = it.getLong(0),
                        source = s,
                        dispatchId = it.getString(2),
                        title = it.getString(3),
                        publishedAt = it.getString(4),
                        precedence = precedence,
                        bluf = it.getString(6) ?: "",
                        fullText = it.getString(7) ?: "",
                        sourceUrl = if (it.isNull(8)) null else it.getString(8),
                        tags = it.getString(9) ?: "",
                        isRead = it.getInt(10) == 1,
                        isStarred = it.getInt(11) == 1,
                        createdAt = it.getLong(12)
                    )
                )
            }
        }
        return list
    }

    fun getUnreadFlashDispatches(): List<OsintDispatch> {
        val list = mutableListOf<OsintDispatch>()
        val c = readableDatabase.rawQuery(
            "SELECT id, source, dispatch_id, title, published_at, precedence, bluf, full_text, source_url, tags, is_read, is_starred, created_at\n" +
            "FROM osint_dispatches\n" +
            "WHERE is_read = 0 AND (precedence = 'FLASH' OR precedence = 'PRIORITY')\n" +
            "ORDER BY published_at DESC\n" +
            "LIMIT 20",
            null
        )
        c.use {
            while (it.moveToNext()) {
                val source = try {
                    OsintSource.valueOf(it.getString(1))
                } catch (_: Exception) {
                    OsintSource.S2_WIRE
                }
                val precedence = try {
                    OsintPriority.valueOf(it.getString(5))
                } catch (_: Exception) {
                    // The fallback here is FLASH rather than ROUTINE because every row this query
                    // returns was matched as FLASH or PRIORITY.
                    OsintPriority.FLASH
                }
                list.add(
                    OsintDispatch(
                        id = it.getLong(0),
                        source = source,
                        dispatchId = it.getString(2),
                        title = it.getString(3),
                        publishedAt = it.getString(4),
                        precedence = precedence,
                        bluf = it.getString(6) ?: "",
                        fullText = it.getString(7) ?: "",
                        sourceUrl = if (it.isNull(8)) null else it.getString(8),
                        tags = it.getString(9) ?: "",
                        isRead = it.getInt(10) == 1,
                        isStarred = it.getInt(11) == 1,
                        createdAt = it.getLong(12)
                    )
                )
            }
        }
        return list
    }

    fun saveOsintDispatch(dispatch: OsintDispatch): Long {
        val cv = ContentValues().apply {
            put("source", dispatch.source.name)
            put("dispatch_id", dispatch.dispatchId)
            put("title", dispatch.title)
            put("published_at", dispatch.publishedAt)
            put("precedence", dispatch.precedence.name)
            put("bluf", dispatch.bluf)
            put("full_text", dispatch.fullText)
            put("source_url", dispatch.sourceUrl)
            put("tags", dispatch.tags)
            put("is_read", if (dispatch.isRead) 1 else 0)
            put("is_starred", if (dispatch.isStarred) 1 else 0)
            put("created_at", dispatch.createdAt)
        }
        // CONFLICT_IGNORE makes a duplicate insert a no-op: when a row hits a uniqueness
        // constraint the existing row, with its is_read and is_starred flags, stays unchanged and
        // the call returns -1 instead of a row id, so callers cannot treat the result as the
        // stored row's id.
        return writableDatabase.insertWithOnConflict("osint_dispatches", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    }
}
