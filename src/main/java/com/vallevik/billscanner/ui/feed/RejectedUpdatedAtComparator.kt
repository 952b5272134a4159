/*
 * Orders cards by updatedAt descending; comparing b to a puts newest first.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card

internal class RejectedUpdatedAtComparator : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int = compareValues(b.updatedAt, a.updatedAt)
}
