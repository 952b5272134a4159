/*
 * Holds an approval request payload as kotlinx-serializable data, nesting ledger preview lines, an
 * optional threshold and a list of risks.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any of these keys still decodes, and the
 * snake_case keys map through SerialName.
 */
@Serializable
data class ApprovalRequestBody(
    @SerialName("proposal_id") val proposalId: String = "",
    val kind: String = "",
    val summary: String = "",
    val amount: Money? = null,
    @SerialName("requested_by") val requestedBy: String = "",
    val rationale: String = "",
    val confidence: Double? = null,
    val threshold: Threshold? = null,
    val risk: List<Risk> = emptyList(),
    val preview: List<PreviewLine> = emptyList(),
    @SerialName("expires_at") val expiresAt: String? = null,
) {
    /**
     * Debit and credit are both nullable, so a line may carry either, both or neither.
     */
    @Serializable
    data class PreviewLine(
        @SerialName("account_code") val accountCode: String = "",
        @SerialName("account_name") val accountName: String = "",
        val debit: Money? = null,
        val credit: Money? = null,
        val description: String? = null,
    )

    @Serializable
    data class Threshold(
        val name: String? = null,
        val limit: Money? = null,
        val scope: String? = null,
    )

    /**
     * A risk without a severity key decodes as "low".
     */
    @Serializable
    data class Risk(
        val code: String = "",
        val message: String = "",
        val severity: String = "low",
    )
}
