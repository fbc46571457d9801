/*
 * Drives the watchlist screen with three fixed items and records every callback as a string in
 * `calls`, which lets a test check which callback fired, with which id and in what order. One test
 * clicks the scope and status tabs and types a search, then checks which cards remain. The other
 * taps a card's actions and compares the log.
 */
package com.example.lyra.ui.attention

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.lyra.data.models.AttentionCategory
import com.example.lyra.data.models.AttentionScope
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.ui.ComposeHostActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp") // the whole list in view
class SpecialAttentionScreenTest {
    @get:Rule(order = 0) val host = ComposeHostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * `bond` is SIDEREAL and `zoning` is PERIGEE with notes. `lease` is inactive, so the tests use
     * it as the only resolved item.
     */
    private val bond = SpecialAttentionItem(id = 1, name = "Gold bond", scope = AttentionScope.SIDEREAL, category = AttentionCategory.FINANCIAL)
    private val zoning = SpecialAttentionItem(id = 2, name = "Zoning vote", scope = AttentionScope.PERIGEE, notes = "city council")
    private val lease = SpecialAttentionItem(id = 3, name = "Old lease", isActive = false)
    private val calls = mutableListOf<String>()

    private fun show(items: List<SpecialAttentionItem>) = rule.setContent {
        SpecialAttentionScreen(items, onSaveItem = { calls += "save:${it.id}" }, onDeleteItem = { calls += "delete:$it" }, onToggleActive = { calls += "toggle:$it" })
    }

    /**
     * Checks all three fixtures every time. Items named here must exist and every other item must
     * be absent, so a filter that shows too much fails as surely as one that shows too little.
     */
    private fun assertShown(vararg names: String) = listOf(bond, zoning, lease).forEach {
        if (it.name in names) rule.onNodeWithText(it.name).assertExists() else rule.onNodeWithText(it.name).assertDoesNotExist()
    }

    @Test fun tabsAndSearchPickTheirItems() {
        show(listOf(bond, zoning, lease))
        // The PERIGEE text can also appear as a label on the zoning card, so the match is limited
        // to a clickable node, which picks the tab.
        rule.onNode(hasText("PERIGEE") and hasClickAction()).performClick()
        assertShown("Zoning vote")
        // RESOLVED must show only the inactive lease and hide both active items.
        rule.onNodeWithText("RESOLVED").performClick()
        assertShown("Old lease")
        rule.onNodeWithText("ALL").performClick()
        // Leading and trailing spaces and a capital C are typed on purpose. "Council" appears only
        // in zoning's notes ("city council"), so the expected result needs the search to read
        // notes, trim the query and ignore case.
        rule.onNode(hasSetTextAction()).performTextInput(" Council ")
        assertShown("Zoning vote")
    }

    @Test fun cardActionsCallBackWithTheItemsId() {
        show(listOf(zoning))
        // Toggle is found by its content description and reports id 2 before any other action.
        rule.onNodeWithContentDescription("Deactivate").performClick()
        // DELETE is reached only after this section is expanded, and the expected log puts its
        // call after the toggle.
        rule.onNodeWithText("▼ DEFINE CLASSIFICATION & DETAILS").performClick()
        rule.onNodeWithText("DELETE").performClick()
        assertEquals(listOf("toggle:2", "delete:2"), calls)
    }
}
