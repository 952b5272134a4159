package com.vallevik.billscanner.ui.ask

import com.vallevik.billscanner.aoa.model.Card

// Maps a list index to the content type computed for the item at that index
class ItemContentTypeLookup(
    private val contentType: (Card) -> Any?,
    private val items: List<Card>,
) : (Int) -> Any? {
    /**
     * An index outside items throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
