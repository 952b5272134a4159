/*
 * Adapts a per-field contentType function to an index-based lookup over a fixed field list.
 */
package com.vallevik.billscanner.ui.panel

import com.vallevik.billscanner.ui.cards.FormField

// contentType variant of FieldsKeyAt.
class FieldsContentTypeAt(
    private val contentType: (FormField) -> Any?,
    private val items: List<FormField>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
