/*
 * Orders triples by their Long third element alone, ignoring the first two.
 */
package com.example.lyra.briefing

class TripleByThirdComparator<T> : Comparator<Triple<String, T, Long>> {
    override fun compare(a: Triple<String, T, Long>, b: Triple<String, T, Long>): Int {
        return compareValues(a.third, b.third)
    }
}
