/*
 * A nullable-field holder for one bill line item; any field can be absent, with amounts kept as
 * BigDecimal.
 */
package com.vallevik.billscanner.data

import java.math.BigDecimal

data class ItemDraft(
    val nameAsWritten: String? = null,
    val nameEnglish: String? = null,
    val itemType: String? = null,
    val quantity: BigDecimal? = null,
    val unit: String? = null,
    val unitPrice: BigDecimal? = null,
    val lineTotal: BigDecimal? = null,
    val confidence: Double? = null,
)
