package com.vallevik.billscanner.ui.cards

import com.vallevik.billscanner.data.LOW_CONFIDENCE

/**
 * One field of a card form. [key] is scoped to the row for line-item fields
 * (e.g. itemsTable[2].description), to the [group] when there is one, and is the plain [name] otherwise.
 */
data class FormField(
    val name: String,
    val label: String,
    val kind: FieldKind,
    val initial: String? = null,
    val required: Boolean = false,
    val placeholder: String? = null,
    val help: String? = null,
    val currency: String? = null,
    val options: List<FormOption> = emptyList(),
    val maxLength: Int? = null,
    val minLength: Int? = null,
    val pattern: String? = null,
    val numeric: Boolean = false,
    val group: String? = null,
    val confidence: Double? = null,
    val warning: String? = null,
    val arrayGroup: String? = null,
    val arrayIndex: Int? = null,
    val hidden: Boolean = false,
    val nullable: Boolean = false,
    val secondary: Boolean = false,
    /** Shown but not editable. */
    val readOnly: Boolean = false,
    /** Kept as typed: no autocorrection or capitals added. */
    val verbatim: Boolean = false,
) {
    /**
     * A missing confidence never counts as low, and exactly 0.70 is not low either, since the
     * comparison is strict.
     */
    val lowConfidence: Boolean get() = confidence != null && confidence < LOW_CONFIDENCE

    /**
     * Row scope wins over group: a field with both gives itemsTable[2].description. Having only
     * one of arrayGroup or arrayIndex falls through to group or name.
     */
    val key: String
        get() = if (arrayGroup != null && arrayIndex != null) {
            "$arrayGroup[$arrayIndex].$name"
        } else if (group != null) {
            "$group.$name"
        } else {
            name
        }
}
