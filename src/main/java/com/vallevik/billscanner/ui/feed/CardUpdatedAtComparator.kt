/*
 * Sorts cards by updatedAt, newest first, because b is compared before a.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card

internal class CardUpdatedAtComparator : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int = compareValues(b.updatedAt, a.updatedAt)
}
