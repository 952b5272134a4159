/*
 * Wraps another card comparator and settles its ties by id, largest first.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card

internal class CardIdThenComparator(private val previous: Comparator<Card>) : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int {
        val primary = previous.compare(a, b)
        // Swapped arguments put the higher id first.
        return if (primary != 0) primary else compareValues(b.id, a.id)
    }
}
