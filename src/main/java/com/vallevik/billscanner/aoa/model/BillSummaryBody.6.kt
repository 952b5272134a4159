package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Vendor and extraction are required when decoding; a missing "push" key gives null.
 */
@Serializable
class BillSummaryBody(
    private val vendor: Vendor,
    private val extraction: Extraction,
    /** Optional Odoo push summary. */
    val push: Odoo? = null,
) {
    /**
     * Every field has a default, so an empty object decodes to language "unknown", confidence 0.0
     * and one page.
     */
    @Serializable
    data class Extraction(
        val language: String = "unknown",
        val handwritten: Boolean = false,
        val confidence: Double = 0.0,
        @SerialName("model_tier") val modelTier: String? = null,
        val pages: Int = 1,
    )

    /** Outcome of the Odoo push step. */
    @Serializable
    data class Odoo(
        /** Resolved Odoo vendor, if any. */
        val vendor: OdooVendor? = null,
        val status: String? = null,
        @SerialName("move_id") val moveId: Long? = null,
        val url: String? = null,
        /** Error message if the push failed. */
        val error: String? = null,
        /** Vendor match candidates; empty when there are none. */
        val candidates: List<OdooCandidate> = emptyList(),
        @SerialName("out_of_step") val outOfStep: OutOfStep? = null,
    )
}
