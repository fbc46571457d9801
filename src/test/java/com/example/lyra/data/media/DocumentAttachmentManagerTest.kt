/*
 * Copies a file from the cache dir in as an attachment, then checks the copy, the view intent and
 * deletion. The copy sits under filesDir/attachments and keeps the source's name and size. Viewing
 * goes through the app's FileProvider authority with a read grant, and deleting removes only the
 * copy.
 */
package com.example.lyra.data.media

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentAttachmentManagerTest {
    @Test
    fun attachmentIsCopiedIntoAppStorageViewedThroughTheFileProviderAndDeleted() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val bytes = "permit scan".toByteArray()
        val picked = File(context.cacheDir, "permit scan.pdf").apply { writeBytes(bytes) }

        val doc = DocumentAttachmentManager.saveAttachmentFromUri(context, Uri.fromFile(picked), "PERMIT", 7L, "front")
        assertNotNull(doc)
        val copy = File(doc!!.filePath)
        // Canonical paths resolve any relative parts before the prefix check.
        assertTrue(copy.canonicalPath.startsWith(File(context.filesDir, "attachments").canonicalPath))
        assertArrayEquals(bytes, copy.readBytes())
        assertEquals("permit scan.pdf", doc.fileName)
        assertEquals(bytes.size.toLong(), doc.fileSize)

        val intent = DocumentAttachmentManager.getViewIntent(context, doc)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.example.lyra.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        DocumentAttachmentManager.deleteAttachmentFile(doc.filePath)
        assertFalse(copy.exists())
        // The picked source file is left in place.
        assertTrue(picked.exists())
    }
}
