/*
 * Uses previous first and breaks its ties by descending card id, so ids "b" then "a".
 */
package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card

import kotlin.comparisons.compareValues

class FeedThenIdDescendingComparator(
    private val previous: Comparator<Card>,
) : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(b.id, a.id)
    }
}
