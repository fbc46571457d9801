/*
 * Writes a real 400×300 PNG into the app's files directory, builds one attachment pointing at it,
 * and shows it in the attachments view. The test opens the image viewer with VIEW, closes it, then
 * deletes the attachment and checks that the delete callback got the attachment's id and nothing
 * else.
 */
package com.example.lyra.ui.components

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.ui.ComposeHostActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentAttachmentsViewTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun viewOpensTheImageViewerAndDeleteCallsBackWithTheId() {
        val file = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "permit.png")
        // Writes a decodable image so the viewer has a real file at `filePath` to open.
        file.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val doc = DocumentAttachment(id = 7, entityType = "PERMIT", entityId = 1, fileName = "permit.png", filePath = file.path, mimeType = "image/png")
        val deleted = mutableListOf<Long>()
        rule.setContent { DocumentAttachmentsView(listOf(doc), onAddAttachmentUri = { _, _ -> }, onDeleteAttachment = { deleted += it }) }

        rule.onNodeWithText("VIEW").performClick()
        rule.onNodeWithContentDescription("Close").performClick()
        // Closing removes the viewer, so its Close control is gone.
        rule.onNodeWithContentDescription("Close").assertDoesNotExist()
        rule.onNodeWithContentDescription("Delete").performClick()
        // The id goes out as a Long exactly once, with 7 matching the attachment.
        assertEquals(listOf(7L), deleted)
    }
}
