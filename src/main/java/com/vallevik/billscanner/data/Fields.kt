/*
 * Defines string keys for extracted bill fields; item() builds per-line keys by combining the
 * ITEMS prefix, an index and one of the item field names below.
 */
package com.vallevik.billscanner.data

/**
 * Flat field keys. Header fields use these names; per-item fields are addressed
 * as `items[i].<field>`.
 */
object Fields {
    const val VENDOR_NAME = "vendor_name"
    const val VENDOR_ADDRESS = "vendor_address"
    const val BILL_DATE = "bill_date"
    const val BILL_NUMBER = "bill_number"
    const val BILL_PURPOSE = "bill_purpose"
    const val CATEGORY = "category"
    const val LANGUAGE = "language"
    const val IS_HANDWRITTEN = "is_handwritten"
    const val CURRENCY = "currency"
    const val SUBTOTAL = "subtotal"
    const val DISCOUNT = "discount"
    const val TAX = "tax"
    const val TOTAL = "total"
    const val UNREADABLE_NOTES = "unreadable_notes"

    /**
     * Used as the prefix of every per-item key that item() builds.
     */
    const val ITEMS = "items"
    const val NAME_AS_WRITTEN = "name_as_written"
    const val NAME_ENGLISH = "name_english"
    const val ITEM_TYPE = "item_type"
    const val QUANTITY = "quantity"
    const val UNIT = "unit"
    const val UNIT_PRICE = "unit_price"
    const val LINE_TOTAL = "line_total"

    /**
     * Does not check the index or the field, so item(2, QUANTITY) yields "items[2].quantity" and a
     * negative index is kept as written.
     */
    fun item(index: Int, field: String) = "$ITEMS[$index].$field"
}
