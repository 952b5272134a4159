/*
 * Converts a stored bill and its items into an editable draft and back, with every money amount
 * passing through Money's minor-unit conversion using the bill's own currency. Reading goes
 * through toDraft. Saving is split: withDraft rewrites only the bill's header fields, and
 * itemEntities builds the item rows separately, so both are needed to store a full edit.
 * fieldValues flattens a draft into string values keyed by Fields names, with amounts printed
 * through plain.
 */
package com.vallevik.billscanner.data

import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.ItemEntity
import java.math.BigDecimal

/**
 * The fields read off a bill. Anything that was not read stays null.
 *
 * [fieldConfidence] defaults to empty and a missing entry means nothing,
 * so the map is sparse rather than complete.
 */
data class BillDraft(
    val vendorName: String? = null,
    val vendorAddress: String? = null,
    val billDate: String? = null,
    val billNumber: String? = null,
    val billPurpose: String? = null,
    val category: String? = null,
    val language: String? = null,
    val isHandwritten: Boolean? = null,
    val currency: String? = null,
    val items: List<ItemDraft> = emptyList(),
    val subtotal: BigDecimal? = null,
    val discount: BigDecimal? = null,
    val tax: BigDecimal? = null,
    val total: BigDecimal? = null,
    val overallConfidence: Double? = null,
    val fieldConfidence: Map<String, Double> = emptyMap(),
    val unreadableNotes: String? = null,
)

/** Confidence threshold below which a value counts as low. */
const val LOW_CONFIDENCE = 0.7

/** Fixed category values. */
val CATEGORIES = listOf("fuel", "food", "stationery", "utilities", "transport", "hardware", "medical", "other")

/** Language values. */
val LANGUAGES = listOf("si", "ta", "en", "mixed")

/**
 * Drops trailing zeros so equal amounts print alike, for example 12.50 becomes "12.5". A whole
 * number such as 100.00 strips to 1E+2 with scale -2, so the scale is set back to 0 and it prints
 * "100".
 */
fun BigDecimal.plain(): String = this.stripTrailingZeros().let {
    if (it.scale() < 0) it.setScale(0) else it
}.toPlainString()

/**
 * Goes through the Double's decimal string, so 0.1 becomes exactly 0.1 rather than the longer
 * binary expansion the BigDecimal(Double) constructor would give.
 */
fun Double.toBigDecimalExact(): BigDecimal = BigDecimal(this.toString())

/** Build an editable draft from a stored bill + its items. */
fun BillEntity.toDraft(items: List<ItemEntity>, fieldConfidence: Map<String, Double>): BillDraft {
    // Every item and total is converted with this one bill currency.
    val cur = currency
    // Items are ordered by their stored position, so the draft lists them in saved order whatever
    // order the caller passes.
    val sortedItems = items.sortedBy { it.position }.map { i ->
        ItemDraft(
            nameAsWritten = i.nameAsWritten,
            nameEnglish = i.nameEnglish,
            itemType = i.itemType,
            quantity = i.quantity?.toBigDecimalExact(),
            unit = i.unit,
            unitPrice = Money.fromMinor(i.unitPriceMinor, cur),
            lineTotal = Money.fromMinor(i.lineTotalMinor, cur),
            confidence = i.confidence,
        )
    }
    // Field confidence is not kept on the entity, so it comes only from the caller's map.
    return BillDraft(
        vendorName = vendor,
        vendorAddress = vendorAddress,
        billDate = billDate,
        billNumber = billNumber,
        billPurpose = billPurpose,
        category = category,
        language = language,
        isHandwritten = isHandwritten,
        currency = cur,
        items = sortedItems,
        subtotal = Money.fromMinor(subtotalMinor, cur),
        discount = Money.fromMinor(discountMinor, cur),
        tax = Money.fromMinor(taxMinor, cur),
        total = Money.fromMinor(totalMinor, cur),
        overallConfidence = overallConfidence,
        fieldConfidence = fieldConfidence,
        unreadableNotes = unreadableNotes,
    )
}

/** Overwrite this bill's extracted fields from an edited draft (other fields are kept). */
fun BillEntity.withDraft(d: BillDraft): BillEntity {
    // Items are not part of this copy; they must be written separately through itemEntities.
    val cur = d.currency
    return copy(
        vendor = d.vendorName,
        vendorAddress = d.vendorAddress,
        billDate = d.billDate,
        billNumber = d.billNumber,
        billPurpose = d.billPurpose,
        category = d.category,
        language = d.language,
        isHandwritten = d.isHandwritten,
        currency = cur,
        subtotalMinor = Money.toMinor(d.subtotal, cur),
        discountMinor = Money.toMinor(d.discount, cur),
        taxMinor = Money.toMinor(d.tax, cur),
        totalMinor = Money.toMinor(d.total, cur),
        overallConfidence = d.overallConfidence,
        unreadableNotes = d.unreadableNotes,
    )
}

/**
 * Positions are renumbered from the list index starting at 0, so the draft's current order becomes
 * the stored order. Quantity is turned back into a Double, the reverse of toDraft.
 */
fun BillDraft.itemEntities(billId: Long): List<ItemEntity> {
    val cur = currency
    return items.mapIndexed { idx, i ->
        ItemEntity(
            billId = billId,
            position = idx,
            nameAsWritten = i.nameAsWritten,
            nameEnglish = i.nameEnglish,
            itemType = i.itemType,
            quantity = i.quantity?.toDouble(),
            unit = i.unit,
            unitPriceMinor = Money.toMinor(i.unitPrice, cur),
            lineTotalMinor = Money.toMinor(i.lineTotal, cur),
            confidence = i.confidence,
        )
    }
}

/** Flat header + indexed item fields as strings. */
fun BillDraft.fieldValues(): Map<String, String?> {
    // Every header key is added even when its value is null, so a missing field shows up as a null
    // entry rather than an absent key.
    return buildMap<String, String?> {
        this[Fields.VENDOR_NAME] = vendorName
        this[Fields.VENDOR_ADDRESS] = vendorAddress
        this[Fields.BILL_DATE] = billDate
        this[Fields.BILL_NUMBER] = billNumber
        this[Fields.BILL_PURPOSE] = billPurpose
        this[Fields.CATEGORY] = category
        this[Fields.LANGUAGE] = language
        this[Fields.IS_HANDWRITTEN] = isHandwritten?.toString()
        this[Fields.CURRENCY] = currency
        // Amounts go through plain, so 12.50 and 12.5 give the same string.
        this[Fields.SUBTOTAL] = subtotal?.plain()
        this[Fields.DISCOUNT] = discount?.plain()
        this[Fields.TAX] = tax?.plain()
        this[Fields.TOTAL] = total?.plain()
        this[Fields.UNREADABLE_NOTES] = unreadableNotes
        // Each item's keys are built from its index in the draft list, which matches the position
        // that itemEntities would assign.
        items.forEachIndexed { i, it ->
            this[Fields.item(i, Fields.NAME_AS_WRITTEN)] = it.nameAsWritten
            this[Fields.item(i, Fields.NAME_ENGLISH)] = it.nameEnglish
            this[Fields.item(i, Fields.ITEM_TYPE)] = it.itemType
            this[Fields.item(i, Fields.QUANTITY)] = it.quantity?.plain()
            this[Fields.item(i, Fields.UNIT)] = it.unit
            this[Fields.item(i, Fields.UNIT_PRICE)] = it.unitPrice?.plain()
            this[Fields.item(i, Fields.LINE_TOTAL)] = it.lineTotal?.plain()
        }
    }
}
