/*
 * Holds editable text copies of a BillDraft's fields for the detail screen and rebuilds a draft
 * from them on demand. Each field is loaded once from the draft when the form is constructed. The
 * baseline captures toDraft's field values right after loading, and isDirty compares a fresh
 * toDraft result against it on every read. invalidNumbers lists the amount fields whose text fails
 * toAmount, so callers can flag them.
 */
package com.vallevik.billscanner.ui.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.vallevik.billscanner.data.BillDraft
import com.vallevik.billscanner.data.Fields
import com.vallevik.billscanner.data.fieldValues
import com.vallevik.billscanner.data.plain

/**
 * The editable, in-memory state behind the detail screen's cards.
 *
 * Loading converts the draft's [BigDecimal] amounts to plain display strings
 * so they can be edited and parsed back in [toDraft].
 *
 * State is backed by Compose snapshot state.
 */
class BillForm(draft: BillDraft) {

    var vendorName by mutableStateOf(draft.vendorName.orEmpty())
    var vendorAddress by mutableStateOf(draft.vendorAddress.orEmpty())
    var billDate by mutableStateOf(draft.billDate.orEmpty())
    var billNumber by mutableStateOf(draft.billNumber.orEmpty())
    var billPurpose by mutableStateOf(draft.billPurpose.orEmpty())
    var category by mutableStateOf(draft.category.orEmpty())
    var language by mutableStateOf(draft.language.orEmpty())
    var isHandwritten by mutableStateOf(draft.isHandwritten)
    var currency by mutableStateOf(draft.currency.orEmpty())

    /**
     * Amounts are edited as text. For example, "1,234.50" becomes 1234.50 in toDraft, because
     * commas and spaces are stripped before parsing, and blank text becomes null.
     */
    var subtotal by mutableStateOf(draft.subtotal?.plain().orEmpty())
    var discount by mutableStateOf(draft.discount?.plain().orEmpty())
    var tax by mutableStateOf(draft.tax?.plain().orEmpty())
    var total by mutableStateOf(draft.total?.plain().orEmpty())

    /**
     * Each draft item is wrapped in an ItemForm. Because the list is snapshot state, adding or
     * removing rows is observed just like the scalar fields.
     */
    val items: SnapshotStateList<ItemForm> =
        mutableStateListOf<ItemForm>().also { list ->
            list += draft.items.map(::ItemForm)
        }

    var unreadableNotes by mutableStateOf(draft.unreadableNotes.orEmpty())

    /** Non-editable metadata carried through to the saved draft. */
    private val overallConfidence: Double? = draft.overallConfidence
    private val fieldConfidence: Map<String, Double> = draft.fieldConfidence

    /**
     * This must stay below every field that toDraft reads, because initialisers run in order.
     * Since the baseline goes through toDraft, changes that toDraft normalises away, such as
     * trailing spaces or the letter case of the currency, leave isDirty false.
     */
    private val baseline: Map<String, String?> = toDraft().fieldValues()

    /** True once any field differs from the loaded state. */
    val isDirty: Boolean get() = toDraft().fieldValues() != baseline

    /** Amount fields holding text that doesn't parse as a number. */
    fun invalidNumbers(): Set<String> = buildSet {
        // Top-level amounts use bare keys, while item keys carry the row's current index, so
        // deleting a row shifts the keys of the rows after it.
        if (!subtotal.isNumberOrBlank()) add("subtotal")
        if (!discount.isNumberOrBlank()) add("discount")
        if (!tax.isNumberOrBlank()) add("tax")
        if (!total.isNumberOrBlank()) add("total")
        items.forEachIndexed { index, item ->
            if (!item.quantity.isNumberOrBlank()) add(Fields.item(index, "quantity"))
            if (!item.unitPrice.isNumberOrBlank()) add(Fields.item(index, "unit_price"))
            if (!item.lineTotal.isNumberOrBlank()) add(Fields.item(index, "line_total"))
        }
    }

    /**
     * Builds a new draft on each call and passes the confidence metadata through unchanged.
     */
    fun toDraft(): BillDraft = BillDraft(
        vendorName = vendorName.orNull(),
        vendorAddress = vendorAddress.orNull(),
        billDate = billDate.orNull(),
        billNumber = billNumber.orNull(),
        billPurpose = billPurpose.orNull(),
        category = category.orNull()?.lowercase(),
        language = language.orNull()?.lowercase(),
        isHandwritten = isHandwritten,
        currency = currency.orNull()?.uppercase(),
        subtotal = subtotal.toAmount(),
        discount = discount.toAmount(),
        tax = tax.toAmount(),
        total = total.toAmount(),
        items = items.map { it.toDraft() },
        overallConfidence = overallConfidence,
        fieldConfidence = fieldConfidence,
        unreadableNotes = unreadableNotes.orNull(),
    )
}
