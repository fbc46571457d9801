package com.example.lyra.version

/**
 * One release in [LyraVersion.RELEASES]: its version, date (yyyy-MM-dd), title, the list of changes, a free-text
 * type ("PATCH", "FEATURE", ...) and, when the release raised the database version, that version.
 */
data class ChangelogEntry(
    val version: String,
    val date: String,
    val title: String,
    val changes: List<String>,
    val type: String,
    val migrationVersion: Int? = null
)
