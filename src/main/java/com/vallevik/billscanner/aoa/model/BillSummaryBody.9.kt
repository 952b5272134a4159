package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * `lines` has no default, so kotlinx.serialization rejects input that omits it, unlike the nested
 * types, whose absent fields fall back to null, false or an empty list.
 */
@Serializable
data class BillSummaryBody(val lines: List<BillLine>) {

    /**
     * Payment details of the bill. `proposed` holds a suggested payment that has
     * not been recorded yet.
     */
    @Serializable
    data class Payment(
        val state: String? = null,
        val label: String? = null,
        val by: String? = null,
        val date: String? = null,
        val method: String? = null,
        val reference: String? = null,
        val proposed: Proposed? = null,
    ) {
        /**
         * Every field defaults to null, so an empty object decodes into a Proposed with nothing
         * set.
         */
        @Serializable
        data class Proposed(
            val state: String? = null,
            val by: String? = null,
            val method: String? = null,
            val evidence: String? = null,
        )
    }

    /**
     * A proposed ledger entry for the bill. `whyNot` gives the reason when the
     * entry is not `ready`.
     */
    @Serializable
    data class ProposedEntry(
        val ready: Boolean = false,
        val whyNot: String? = null,
        val entryId: String? = null,
        val reference: String? = null,
        val status: String? = null,
        val description: String? = null,
        val confidence: Double? = null,
        val agent: String? = null,
        val rationale: String? = null,
        val lines: List<EntryLine> = emptyList(),
    )
}
