package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Though private, odoo is still written and read under the key odoo by kotlinx serialization.
 */
@Serializable
class BillSummaryBody(private val odoo: Odoo) {

    /**
     * Every field has a default, so a record missing any key still decodes; an absent attempt
     * count becomes 0 and absent reads an empty list.
     */
    @Serializable
    data class Trail(
        val scanned: Step? = null,
        val confirmed: Step? = null,
        val approved: Step? = null,
        val odoo: InOdoo? = null,
        @SerialName("exported_csv_at")
        val exportedCsvAt: String? = null,
        @SerialName("exported_xlsx_at")
        val exportedXlsxAt: String? = null,
        @SerialName("read_attempts")
        val readAttempts: Int = 0,
        val reads: List<Read> = emptyList(),
    ) {
        /** Reference to the account move created for this bill in Odoo. */
        @Serializable
        data class InOdoo(
            @SerialName("move_id")
            val moveId: Long? = null,
            @SerialName("sent_at")
            val sentAt: String? = null,
        )
    }
}
