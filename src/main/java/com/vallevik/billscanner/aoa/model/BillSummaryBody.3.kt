package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * `BillSummaryBody` — the bill summary record produced by the scanner.
 */
@Serializable
class BillSummaryBody {
    /**
     * Every property has a default, so a line missing any field still decodes. A missing amount
     * becomes Money("0") and a missing description becomes an empty string, not null, so readers
     * cannot tell an absent value from a zero or blank one.
     */
    @Serializable
    class BillLine(
        val lineNo: Int? = null,

        val description: String = "",

        val quantity: String? = null,

        val unitPrice: Money? = null,

        val amount: Money = Money("0"),

        val taxCode: String? = null,

        // ──────────────────────────────────────────────────────────
        // Autofill labels carried with every scanned item; absent ⇒ null.
        // ──────────────────────────────────────────────────────────
        val accountCode: String? = null,

        val category: String? = null,

        // ──────────────────────────────────────────────────────────
        // Confidence and region geometry of the line item. Either may be
        // absent (wire ⇒ null).
        // ──────────────────────────────────────────────────────────
        val confidence: Double? = null,

        /** Region geometry (absent ⇒ null). */
        val region: Region? = null,

        // ──────────────────────────────────────────────────────────
        // Translation fields: `nameEnglish` = the English-normalized name,
        // `nameAsWritten` = the raw text as written. Absent ⇒ null.
        // ──────────────────────────────────────────────────────────
        val nameEnglish: String? = null,

        val nameAsWritten: String? = null,
    )

}
