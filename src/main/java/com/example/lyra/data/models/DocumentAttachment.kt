/*
 * Describes a file linked to an entity by type and id, with type checks and a readable size.
 */
package com.example.lyra.data.models

import java.util.Locale

data class DocumentAttachment(
    val id: Long = 0,
    val entityType: String,
    val entityId: Long,
    val fileName: String,
    val filePath: String,
    val mimeType: String,
    val fileSize: Long = 0,
    val label: String? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    fun isImage(): Boolean = mimeType.startsWith("image/", ignoreCase = true)
    /**
     * A file counts as PDF if either the MIME type or the .pdf extension matches, ignoring case.
     */
    fun isPdf(): Boolean = mimeType.equals("application/pdf", ignoreCase = true)
        || fileName.endsWith(".pdf", ignoreCase = true)

    /**
     * KB truncates (1536 -> 1 KB); MB keeps one decimal, with Locale.US forcing a dot (1572864 ->
     * 1.5 MB).
     */
    fun formattedSize(): String {
        return when {
            fileSize < 1024 -> "$fileSize B"
            fileSize < 1024 * 1024 -> "${fileSize / 1024} KB"
            else -> "%.1f MB".format(Locale.US, fileSize.toDouble() / (1024 * 1024))
        }
    }
}
