/*
 * Serializable model of a bill summary body, with nested vendor, linked-vendor and payment
 * records.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless schemaVersion, bill, vendor, potentialErrors and payment are present; each
 * other property becomes null when absent.
 */
@Serializable
data class BillSummaryBody(
    val schemaVersion: String,
    val bill: Bill,
    val vendor: Vendor,
    val currency: String? = null,
    val match: MatchInfo? = null,
    val potentialErrors: PotentialErrors,
    val approval: Approval? = null,
    val payment: Payment,
    val sourceDocument: SourceDocument? = null,
    val audit: Audit? = null,
) {
    /**
     * Every field has a default, so an empty object decodes.
     */
    @Serializable
    data class Vendor(
        val name: String = "",
        val phone: String? = null,
        val email: String? = null,
        val address: String? = null,
        val gstin: String? = null,
        val odoo: OdooVendor? = null,
    )

    /**
     * A missing id decodes as 0, and a missing confidence as null.
     */
    @Serializable
    data class OdooVendor(
        val id: Long = 0L,
        val name: String = "",
        val match: String = "",
        val confidence: Double? = null,
    )

    /**
     * When absent, state and label decode as empty strings rather than null.
     */
    @Serializable
    data class Payment(
        val state: String = "",
        val label: String = "",
        val by: String? = null,
        val date: String? = null,
        val method: String? = null,
        val reference: String? = null,
        val proposed: Proposed? = null,
    )
}
