/*
 * Renders the subscriptions screen under Robolectric inside PickingFile with a fixed invoice URI,
 * and logs every callback into one list. One test checks the header totals and each card's cost,
 * cycle and days-to-billing text. The other walks every control of a single card and the add
 * dialog, then compares the calls in order. Billing dates are offsets from today in a fixed zone,
 * so the day counts in the labels stay constant.
 */
package com.example.lyra.ui.subscriptions

import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.lyra.data.models.BillingCycle
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.SubscriptionItem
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
class SubscriptionsScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private val today = LocalDate.now(ZoneId.of("America/New_York"))
    /**
     * No cycle is given, and its card is expected to read Monthly: 12.50 a month, next bill in 10
     * days.
     */
    private val cloud = SubscriptionItem(id = 6, title = "Cloud", cost = 12.5, nextBillingDate = today.plusDays(10).toString())
    /**
     * Annual at 120.00, billed in 3 days.
     */
    private val paper = SubscriptionItem(id = 9, title = "Paper", cost = 120.0, billingCycle = BillingCycle.ANNUAL, nextBillingDate = today.plusDays(3).toString())
    private val calls = mutableListOf<Any>()

    private fun show(subscriptions: List<SubscriptionItem>, attachments: Map<Long, List<DocumentAttachment>> = emptyMap()) = rule.setContent {
        PickingFile(Uri.parse("content://docs/invoice.pdf")) {
            SubscriptionsScreen(subscriptions, attachments,
                onAddSubscription = { calls += if (it.id == 0L) "new:0:${it.title}" else it },
                onDeleteSubscription = { calls += "delete:$it" },
                onAdvanceBillingCycle = { calls += "advance:${it.id}" },
                onAddAttachment = { type, id, uri, label -> calls += "attach:$type:$id:$uri:$label" },
                onDeleteAttachment = { calls += "unattach:$it" },
                onSyncWithSbx = { calls += "sync" })
        }
    }

    @Test @Config(qualifiers = "w400dp-h2000dp") // every card in view (a dialog's text field never idles in so tall a window)
    fun listShowsCostCycleAndNextBilling() {
        show(listOf(cloud, paper))
        // Monthly total is 12.50 + 120/12 = 22.50. Yearly total is 12.50 × 12 + 120 = 270.00.
        rule.onNodeWithText("2 active • 22.50/mo • 270.00/yr").assertExists()
        // Each card shows the cost with its cycle's suffix, and the next billing date followed by
        // the days remaining in parentheses.
        listOf("USD 12.50/mo", "Monthly", "${cloud.nextBillingDate} (10d)", "USD 120.00/yr", "Annual", "${paper.nextBillingDate} (3d)")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun controlsCallBackWithTheSubscription() {
        val bill = DocumentAttachment(id = 7, entityType = "SUBSCRIPTION", entityId = 6, fileName = "bill.pdf", filePath = "/none/bill.pdf", mimeType = "application/pdf")
        // The bill and a PERMIT-typed copy share subscription 6's key. Only the SUBSCRIPTION one
        // is expected on the card, so licence.pdf is absent and the Delete icon removes id 7.
        show(listOf(cloud), mapOf(6L to listOf(bill, bill.copy(id = 8, entityType = "PERMIT", fileName = "licence.pdf"))))
        rule.onNodeWithText("SYNC").performClick()
        rule.onNodeWithText("NEW SUBSCRIPTION").performClick()
        rule.onNodeWithText("Title *").performTextInput("News")
        rule.onNodeWithText("ADD SUBSCRIPTION").performScrollTo().performClick()
        rule.onNodeWithText("licence.pdf").assertDoesNotExist()
        rule.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        rule.onNodeWithText("ADD").performScrollTo().performClick()
        rule.onNodeWithText("Description").performTextInput("march")
        // The attach call carries the entity type, the subscription id, the picked URI and the
        // typed description.
        rule.onNodeWithText("ATTACH").performClick()
        // ADVANCE CYCLE reports only the card's id.
        rule.onNodeWithText("ADVANCE CYCLE").performScrollTo().performClick()
        rule.onNodeWithText("DELETE").performScrollTo().performClick()
        // EDIT followed by SAVE CHANGES with nothing changed returns cloud itself, which the final
        // list checks by equality.
        rule.onNodeWithText("EDIT").performScrollTo().performClick()
        rule.onNodeWithText("SAVE CHANGES").performScrollTo().performClick()
        assertEquals(listOf("sync", "new:0:News", "unattach:7", "attach:SUBSCRIPTION:6:content://docs/invoice.pdf:march",
            "advance:6", "delete:6", cloud), calls)
    }
}
