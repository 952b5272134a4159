/*
 * Holds a bill's scanned fields, totals, line items, status and nested rejection and trail records
 * as one serializable payload. Every property has a default, so decoding input that omits a key
 * yields an empty string, null, zero or empty list instead of failing.
 */
package com.vallevik.billscanner.aoa.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class BillSummaryBody internal constructor(
    val vendor: String = "",
    val billDate: String = "",
    val billNumber: String = "",
    val batch: String = "",
    val total: Double? = null,
    val subtotal: Double? = null,
    val tax: Double? = null,
    val fieldFlags: FieldFlags = FieldFlags(),
    val lines: List<LineItem> = emptyList(),
    val status: String = BillStatus.SCANNED.name,
    val rejectReason: String = "",
    val rejection: Rejection? = null,
    val odoo: Odoo? = null,
    val trail: Trail? = null,
) {
    /**
     * Empty, so it serves only as a receiver for companion extension functions.
     */
    companion object

    @Keep
    @Serializable
    data class Rejection(
        val reason: String = "",
        val label: String = "",
        val note: String? = null,
        val at: String? = null,
    )

    /**
     * When absent from the input, readAttempts decodes as zero and reads as an empty list.
     */
    @Keep
    @Serializable
    data class Trail(
        val scanned: Step? = null,
        val confirmed: Step? = null,
        val approved: Step? = null,
        val odoo: InOdoo? = null,
        val exportedCsvAt: String? = null,
        val exportedXlsxAt: String? = null,
        val readAttempts: Int = 0,
        val reads: List<Read> = emptyList(),
    )

}
