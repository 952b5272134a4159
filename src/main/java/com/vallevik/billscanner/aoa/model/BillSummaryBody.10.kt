package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class BillSummaryBody {
    /**
     * Every field has a default, so partial JSON still decodes, and a missing ready flag reads as
     * false.
     */
    @Serializable
    data class ProposedEntry(
        val ready: Boolean = false,
        @SerialName("why_not") val whyNot: String? = null,
        @SerialName("entry_id") val entryId: String? = null,
        val reference: String? = null,
        val status: String? = null,
        val description: String? = null,
        val confidence: Double? = null,
        val agent: String? = null,
        val rationale: String? = null,
        val lines: List<EntryLine> = emptyList(),
    ) {
        /**
         * Absent fields decode to defaults, so a line without a direction counts as a debit.
         */
        @Serializable
        data class EntryLine(
            @SerialName("account_code") val accountCode: String = "",
            @SerialName("account_name") val accountName: String = "",
            val amount: Money = Money("0"),
            val direction: String = "debit",
            @SerialName("in_words") val inWords: String? = null,
        )

    }
}
