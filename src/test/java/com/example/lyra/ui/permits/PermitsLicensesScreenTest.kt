/*
 * Drives the permits screen in Robolectric and logs every callback it fires into one list, so
 * tests can check which cards each filter tab keeps and the exact order of calls the controls
 * produce. The host rule runs before the compose rule. show installs the screen inside PickingFile
 * with a fixed document URI, so the attach flow gets a file without a real picker. assertShown
 * checks the four fixture permits against the titles allowed on screen, and all fixture dates are
 * offsets from today in one fixed zone.
 */
package com.example.lyra.ui.permits

import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.ui.ComposeHostActivity
import com.example.lyra.ui.PickingFile
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PermitsLicensesScreenTest {
    /**
     * Order 0 makes this rule apply before the compose rule at order 1.
     */
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Fixtures are offsets from this date, so the expected tab counts hold on any run day.
     */
    private val today = LocalDate.now(ZoneId.of("America/New_York"))
    /**
     * Three days past expiry, so this is the only permit the test expects under EXPIRED.
     */
    private val lapsed = PermitLicenseItem(id = 1, title = "Boat registration", expirationDate = today.minusDays(3).toString())
    // the same expiry, inside one renewal window and outside the other
    private val carry = PermitLicenseItem(id = 2, title = "Carry permit", expirationDate = today.plusDays(50).toString(), renewalWindowDays = 60)
    /**
     * Same 50 days left as carry but a 30-day window, so the test expects it under ACTIVE, while
     * carry's 60-day window puts carry under EXPIRING SOON.
     */
    private val ham = PermitLicenseItem(id = 3, title = "Ham licence", expirationDate = today.plusDays(50).toString(), renewalWindowDays = 30)
    /**
     * Inactive and long expired; the test expects it only under ALL, so inactivity keeps it out of
     * the EXPIRED count even though its date has passed.
     */
    private val passport = PermitLicenseItem(id = 4, title = "Old passport", expirationDate = today.minusDays(400).toString(), isActive = false)
    /**
     * Every callback appends here in firing order, and the final assertEquals compares the whole
     * sequence.
     */
    private val calls = mutableListOf<Any>()

    /**
     * The fixed content URI given to PickingFile shows up verbatim in the attach call. A new
     * permit has id 0 and is logged as a short string with the typed title, so its other dialog
     * defaults don't matter. An edit is logged as the item itself so it can be compared by
     * equality.
     */
    private fun show(permits: List<PermitLicenseItem>, attachments: Map<Long, List<DocumentAttachment>> = emptyMap()) = rule.setContent {
        PickingFile(Uri.parse("content://docs/renewal.pdf")) {
            PermitsLicensesScreen(permits, attachments,
                onAddPermit = { calls += if (it.id == 0L) "new:0:${it.title}" else it },
                onDeletePermit = { calls += "delete:$it" },
                onMarkPermitRenewed = { item, date -> calls += "renew:${item.id}:$date" },
                onAddAttachment = { type, id, uri, label -> calls += "attach:$type:$id:$uri:$label" },
                onDeleteAttachment = { calls += "unattach:$it" },
                onSyncWithSbx = { calls += "sync" })
        }
    }

    /**
     * Asserts each named title is present and every other fixture title is absent, so the four
     * titles must stay distinct.
     */
    private fun assertShown(vararg titles: String) = listOf(lapsed, carry, ham, passport).forEach {
        if (it.title in titles) rule.onNodeWithText(it.title).assertExists() else rule.onNodeWithText(it.title).assertDoesNotExist()
    }

    @Test @Config(qualifiers = "w400dp-h2000dp") // every card in view (a dialog's text field never idles in so tall a window)
    fun filtersPickByEachPermitsDatesAndWindow() {
        show(listOf(lapsed, carry, ham, passport))
        // Each tab label carries its count, so clicking by exact text also checks the count.
        rule.onNodeWithText("EXPIRING SOON (1)").performClick()
        assertShown("Carry permit")
        rule.onNodeWithText("ACTIVE (1)").performClick()
        assertShown("Ham licence")
        rule.onNodeWithText("EXPIRED (1)").performClick()
        assertShown("Boat registration")
        // ALL counts all four permits, the inactive one included.
        rule.onNodeWithText("ALL (4)").performClick()
        assertShown("Boat registration", "Carry permit", "Ham licence", "Old passport")
    }

    @Test fun controlsCallBackWithThePermit() {
        // This attachment and a copy with another entity type sit under permit 2's key. The test
        // expects only the PERMIT one on the card, so receipt.pdf is absent and the single Delete
        // icon removes id 7.
        val scan = DocumentAttachment(id = 7, entityType = "PERMIT", entityId = 2, fileName = "scan.pdf", filePath = "/none/scan.pdf", mimeType = "application/pdf")
        show(listOf(carry), mapOf(2L to listOf(scan, scan.copy(id = 8, entityType = "SUBSCRIPTION", fileName = "receipt.pdf"))))
        rule.onNodeWithText("SYNC").performClick()
        rule.onNodeWithText("NEW PERMIT").performClick()
        rule.onNodeWithText("Permit / License Title *").performTextInput("Fishing licence")
        rule.onNodeWithText("SAVE").performScrollTo().performClick()
        rule.onNodeWithText("receipt.pdf").assertDoesNotExist()
        rule.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        rule.onNodeWithText("ADD").performScrollTo().performClick()
        rule.onNodeWithText("Description").performTextInput("front")
        rule.onNodeWithText("ATTACH").performClick()
        // RENEW is expected to call back with a date one year from today.
        rule.onNodeWithText("RENEW").performScrollTo().performClick()
        rule.onNodeWithText("DELETE").performScrollTo().performClick()
        // EDIT followed by UPDATE with no changes returns the unchanged carry, which the final
        // list compares by equality.
        rule.onNodeWithText("EDIT").performScrollTo().performClick()
        rule.onNodeWithText("UPDATE").performScrollTo().performClick()
        assertEquals(listOf("sync", "new:0:Fishing licence", "unattach:7", "attach:PERMIT:2:content://docs/renewal.pdf:front",
            "renew:2:${today.plusYears(1)}", "delete:2", carry), calls)
    }
}
