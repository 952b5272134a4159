package com.vallevik.billscanner.ui.panel

import com.vallevik.billscanner.ui.cards.FormField

// Maps a row index to the key of the item at that index.
class FieldsKeyAt(
    private val key: (FormField) -> Any,
    private val items: List<FormField>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
