package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card

import kotlin.collections.Grouping

/** A [Grouping] of cards keyed by their `stage`. */
class FilteredStageGrouping(
    private val source: Iterable<Card>,
) : Grouping<Card, String?> {
    override fun sourceIterator(): Iterator<Card> = source.iterator()
    /**
     * Cards whose stage is null are grouped together under the null key.
     */
    override fun keyOf(element: Card): String? = element.stage
}
