package com.example.lyra.data.backup

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.example.lyra.ai.AiPreferences
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.data.db.LyraDatabaseHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local vault: one JSON file in app storage holding every table of lyra.db plus the AI
 * settings. It is rewritten after each change and read back when the app starts on an empty
 * database (fresh install or wipe).
 */
object VaultBackupManager {
    const val VAULT_FILE_NAME = "lyra_vault_backup.json"

    fun vaultFile(context: Context): File = File(context.filesDir, VAULT_FILE_NAME)

    /**
     * Writes every table row by row (column name to value) and the AI settings, replacing the
     * previous vault. The file is written to a temporary name first, so a failed write leaves the
     * last good vault in place.
     */
    suspend fun saveAutoBackup(context: Context, dbHelper: LyraDatabaseHelper, aiPreferences: AiPreferences): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val db = dbHelper.readableDatabase
                val tables = JSONObject()
                for (table in tableNames(db)) {
                    val rows = JSONArray()
                    db.query(table, null, null, null, null, null, null).use { c ->
                        while (c.moveToNext()) {
                            val row = JSONObject()
                            for (i in 0 until c.columnCount) {
                                row.put(c.getColumnName(i), when (c.getType(i)) {
                                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                                    Cursor.FIELD_TYPE_STRING -> c.getString(i)
                                    else -> JSONObject.NULL
                                })
                            }
                            rows.put(row)
                        }
                    }
                    tables.put(table, rows)
                }
                val ai = aiPreferences.loadSettings()
                val vault = JSONObject()
                    .put("savedAt", System.currentTimeMillis())
                    .put("databaseVersion", db.version)
                    .put("aiSettings", JSONObject()
                        .put("isEnabled", ai.isEnabled)
                        .put("provider", ai.provider.name)
                        .put("apiKey", ai.apiKey)
                        .put("customModel", ai.customModel ?: JSONObject.NULL))
                    .put("tables", tables)
                val tmp = File(context.filesDir, "$VAULT_FILE_NAME.tmp")
                tmp.writeText(vault.toString())
                tmp.renameTo(vaultFile(context))
            } catch (e: Exception) {
                false
            }
        }

    /**
     * Fills the database from the vault, if there is one: each table the vault holds is emptied
     * (opening the database may have seeded it afresh) and gets the vault's rows with their own ids;
     * tombstones come first and are added to the ones already here, so people deleted before or
     * after the backup (and their dates) stay deleted. The AI settings are restored too. Returns true when a vault
     * was read.
     */
    suspend fun autoRestoreIfAvailable(context: Context, dbHelper: LyraDatabaseHelper, aiPreferences: AiPreferences): Boolean =
        withContext(Dispatchers.IO) {
            val file = vaultFile(context)
            if (!file.exists()) return@withContext false
            try {
                val vault = JSONObject(file.readText())
                val tables = vault.getJSONObject("tables")
                val db = dbHelper.writableDatabase
                val present = tableNames(db)
                val order = listOf(LyraDatabaseHelper.TABLE_TOMBSTONES) +
                    tables.keys().asSequence().filter { it != LyraDatabaseHelper.TABLE_TOMBSTONES }
                val skippedPeople = mutableSetOf<Long>()
                db.beginTransaction()
                try {
                    for (table in order) {
                        if (table !in present || !tables.has(table)) continue
                        if (table != LyraDatabaseHelper.TABLE_TOMBSTONES) db.delete(table, null, null)
                        val rows = tables.getJSONArray(table)
                        for (i in 0 until rows.length()) {
                            val row = rows.getJSONObject(i)
                            if (table == LyraDatabaseHelper.TABLE_PEOPLE &&
                                dbHelper.isPersonTombstoned(row.optLong("id"), row.optString("display_name"))
                            ) {
                                skippedPeople.add(row.optLong("id"))
                                continue
                            }
                            if (table == LyraDatabaseHelper.TABLE_SIGNIFICANT_DATES && row.optLong("person_id") in skippedPeople) continue
                            val values = ContentValues()
                            for (key in row.keys()) {
                                when (val v = row.get(key)) {
                                    JSONObject.NULL -> values.putNull(key)
                                    is Int -> values.put(key, v.toLong())
                                    is Long -> values.put(key, v)
                                    is Number -> values.put(key, v.toDouble())
                                    is Boolean -> values.put(key, if (v) 1 else 0)
                                    else -> values.put(key, v.toString())
                                }
                            }
                            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        }
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                vault.optJSONObject("aiSettings")?.let { ai ->
                    aiPreferences.saveSettings(
                        AiSettings(
                            isEnabled = ai.optBoolean("isEnabled", false),
                            provider = try { AiProvider.valueOf(ai.optString("provider")) } catch (e: Exception) { AiProvider.NONE },
                            apiKey = ai.optString("apiKey", ""),
                            customModel = if (ai.isNull("customModel")) null else ai.optString("customModel")
                        )
                    )
                }
                true
            } catch (e: Exception) {
                false
            }
        }

    private fun tableNames(db: SQLiteDatabase): List<String> {
        val names = mutableListOf<String>()
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')",
            null
        ).use { c -> while (c.moveToNext()) names.add(c.getString(0)) }
        return names
    }
}
