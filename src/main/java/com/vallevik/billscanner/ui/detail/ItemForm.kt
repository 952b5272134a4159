/*
 * Holds one item draft's fields as Compose state text for editing, with null values shown as empty
 * strings, and builds a new draft from the current text through toDraft.
 */
package com.vallevik.billscanner.ui.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.vallevik.billscanner.data.ItemDraft
import com.vallevik.billscanner.data.plain

class ItemForm(draft: ItemDraft = ItemDraft()) {
    var nameAsWritten by mutableStateOf(draft.nameAsWritten ?: "")
    var nameEnglish by mutableStateOf(draft.nameEnglish ?: "")
    var itemType by mutableStateOf(draft.itemType ?: "")
    /**
     * Numbers are shown as text through plain and read back in toDraft with toAmount.
     */
    var quantity by mutableStateOf(draft.quantity?.plain() ?: "")
    var unit by mutableStateOf(draft.unit ?: "")
    var unitPrice by mutableStateOf(draft.unitPrice?.plain() ?: "")
    var lineTotal by mutableStateOf(draft.lineTotal?.plain() ?: "")
    /**
     * Not editable; passed unchanged into every draft toDraft builds.
     */
    val confidence: Double? = draft.confidence

    fun toDraft() = ItemDraft(
        nameAsWritten.orNull(), nameEnglish.orNull(), itemType.orNull(),
        quantity.toAmount(), unit.orNull(), unitPrice.toAmount(), lineTotal.toAmount(),
        confidence,
    )
}
