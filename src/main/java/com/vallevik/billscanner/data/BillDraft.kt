package com.vallevik.billscanner.data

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
