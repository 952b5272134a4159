/*
 * Defines the serializable shape of a bill summary, mapping snake_case JSON keys to camelCase
 * properties through SerialName.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if bill_id or vendor is missing, because neither has a default.
 */
@Serializable
data class BillSummaryBody(
    @SerialName("bill_id") val billId: String,
    val vendor: Vendor,
) {
    @Serializable
    data class Vendor(
        val id: String? = null,
        val name: String = "",
        @SerialName("tax_id") val taxId: String? = null,
        @SerialName("is_name") val isName: Boolean? = null,
        val known: Boolean? = null,
    ) {
        /**
         * Only an explicit false gives false; a missing or null is_name counts as true.
         */
        val nameIsAName: Boolean get() = isName != false
    }

    /**
     * Trail has no properties of its own and only groups Step.
     */
    @Serializable
    class Trail {
        /** One step of the AoA's audit trail. */
        @Serializable
        data class Step(
            val by: String? = null,
            val at: String? = null,
            val note: String? = null,
        )
    }
}
