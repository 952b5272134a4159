/*
 * Sorts latest updatedAt first by swapping the arguments to compareValues.
 */
package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card

import kotlin.comparisons.compareValues

class FeedUpdatedAtComparator : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int = compareValues(b.updatedAt, a.updatedAt)
}
