@file:JvmName("BillFormKt")

package com.vallevik.billscanner.ui.detail

import java.math.BigDecimal

/** Trim; blank (or whitespace-only) content means the field was cleared. */
internal fun String.orNull(): String? =
    trim().takeIf { it.isNotEmpty() }

/**
 * Parse display text (commas and spaces stripped) back to an amount; null when
 * blank or unparseable.
 */
internal fun String.toAmount(): BigDecimal? =
    replace(",", "").replace(" ", "").takeIf { it.isNotEmpty() }?.toBigDecimalOrNull()

/** True when the text is blank or parses as a number. */
internal fun String.isNumberOrBlank(): Boolean = isBlank() || toAmount() != null
