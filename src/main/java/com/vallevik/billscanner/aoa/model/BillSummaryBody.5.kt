package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without exports or claim, since neither has a default.
 */
@Serializable
data class BillSummaryBody(
    val exports: Exports,
    val claim: Claim,
) {
    /**
     * Missing keys decode to an empty status and null everywhere else.
     */
    @Serializable
    data class Claim(
        val status: String = "",
        val claimant: String? = null,
        @SerialName("claimant_key") val claimantKey: String? = null,
        @SerialName("reimbursed_date") val reimbursedDate: String? = null,
        val reference: String? = null,
    )

    @Serializable
    data class Exports(
        val csv: String? = null,
        val xlsx: String? = null,
    )
}
