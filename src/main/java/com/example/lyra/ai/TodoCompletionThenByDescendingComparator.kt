/*
 * Wraps another comparator. Only where that comparator reports a tie, it puts items due on the
 * given date ahead of the rest, whether or not they are completed.
 */
package com.example.lyra.ai

import com.example.lyra.data.models.ChecklistItem
import java.time.LocalDate
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class TodoCompletionThenByDescendingComparator(
    private val previous: Comparator<ChecklistItem>,
    private val currentLd: LocalDate
) : Comparator<ChecklistItem> {
    override fun compare(a: ChecklistItem, b: ChecklistItem): Int {
        val primaryCmp = previous.compare(a, b)
        if (primaryCmp != 0) {
            return primaryCmp
        }
        // Example: a and b are tied, a is due and b is not, so compareValues(false, true) = -1 and
        // a sorts first.
        val bComp = b.isDueOn(currentLd, currentLd)
        val aComp = a.isDueOn(currentLd, currentLd)
        return compareValues(bComp, aComp)
    }
}
