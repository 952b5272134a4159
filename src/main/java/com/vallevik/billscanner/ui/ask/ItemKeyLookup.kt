package com.vallevik.billscanner.ui.ask

import com.vallevik.billscanner.aoa.model.Card

// Maps a list index to the key computed for the item at that index
class ItemKeyLookup(
    private val key: (Card) -> Any,
    private val items: List<Card>,
) : (Int) -> Any {
    /**
     * Lazy lists require keys that are unique across all items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
