package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card

import kotlin.collections.Grouping

/** A [Grouping] of cards keyed by their `stage`. */
class StageCountsGrouping(
    private val snapshot: Iterable<Card>,
) : Grouping<Card, String?> {
    /**
     * Each call starts a new iterator, so the grouping can be evaluated again if snapshot can be
     * iterated again.
     */
    override fun sourceIterator(): Iterator<Card> = snapshot.iterator()
    override fun keyOf(element: Card): String? = element.stage
}
