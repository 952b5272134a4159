/*
 * Swaps the arguments to compareValues, reversing the lexical order of updatedAt strings.
 */
package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card

import kotlin.comparisons.compareValues

/** Newest `updated_at` first. */
class SynthesizedUpdatedAtComparator : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int = compareValues(b.updatedAt, a.updatedAt)
}
