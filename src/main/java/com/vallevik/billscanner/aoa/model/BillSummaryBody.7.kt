/*
 * Defines kotlinx.serialization models for a bill summary that wraps one vendor, plus nested
 * result types whose fields all have defaults, so sparse JSON still decodes.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillSummaryBody(
    val vendor: Vendor,
) {
    /**
     * None of the four fields has a default, so decoding fails if any key is missing.
     */
    @Serializable
    data class Vendor(
        val name: String,
        val address: String,
        val phone: String,
        val email: String,
    )

    @Serializable
    data class OdooVendor(val name: String)

    /**
     * Every field defaults to null or an empty list, and the snake_case keys are mapped through
     * SerialName.
     */
    @Serializable
    data class Odoo(
        val vendor: OdooVendor? = null,
        val status: String? = null,
        @SerialName("move_id")
        val moveId: Long? = null,
        val url: String? = null,
        val error: String? = null,
        val candidates: List<OdooCandidate> = emptyList(),
        @SerialName("out_of_step")
        val outOfStep: OutOfStep? = null,
    ) {
        @Serializable
        data class OutOfStep(
            val message: String = "",
            val since: String? = null,
        )
    }

    /**
     * A missing id decodes as 0, and a missing name decodes as an empty string.
     */
    @Serializable
    data class OdooCandidate(
        val id: Long = 0,
        val name: String = "",
    )
}
