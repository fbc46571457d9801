/*
 * Sorts checklist items into two groups for one date, with pending due items first; items in the
 * same group compare as equal.
 */
package com.example.lyra.ai

import com.example.lyra.data.models.ChecklistItem
import java.time.LocalDate
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class TodoCompletionDescendingComparator(
    private val currentLd: LocalDate
) : Comparator<ChecklistItem> {
    // Items that are due today and not yet completed come first
    override fun compare(a: ChecklistItem, b: ChecklistItem): Int {
        val bComp = (!b.isCompletedOn(currentLd) && b.isDueOn(currentLd, currentLd))
        val aComp = (!a.isCompletedOn(currentLd) && a.isDueOn(currentLd, currentLd))
        // The arguments are swapped because false sorts before true: if a is pending and b is
        // done, compareValues(false, true) = -1, so a comes first.
        return compareValues(bComp, aComp)
    }
}
