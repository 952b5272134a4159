/*
 * Models a bill batch for kotlinx.serialization: totals and the bill list, plus optional groups
 * for ready counts, left-out bills, the applied filter, Odoo readiness and filter sections.
 * Properties without SerialName use their Kotlin name as the key, so renaming them changes the
 * expected key.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload of a bill batch. Every field has a default, so keys missing from
 * the payload decode to empty or null values.
 */
@Serializable
data class BillBatchBody(
    val stage: String = "",
    val count: Int = 0,
    val total: Money = Money("0"),
    @SerialName("last_exported_at") val lastExportedAt: String? = null,
    val bills: List<Bill> = emptyList(),

    val ready: Int? = null,
    @SerialName("ready_total") val readyTotal: Money? = null,
    @SerialName("left_out") val leftOut: List<LeftOut> = emptyList(),

    val filter: Filter? = null,
    val odoo: Odoo? = null,

    val sections: List<Section> = emptyList(),
    val active: List<String> = emptyList(),
    val matched: Int? = null,
    val selectable: Int? = null,
) {
    /**
     * A bill is keyed by card_id, and its total defaults to Money("0"), as the batch total does.
     */
    @Serializable
    data class Bill(
        @SerialName("card_id") val cardId: String = "",
        val vendor: String = "",
        val total: Money = Money("0"),
    )

    /**
     * Each left-out bill carries its reason as free text, not as a fixed code.
     */
    @Serializable
    data class LeftOut(
        @SerialName("card_id") val cardId: String = "",
        val vendor: String = "",
        val reason: String = "",
    )

    /**
     * All three fields are nullable, so a missing key decodes to null rather than an empty string.
     */
    @Serializable
    data class Filter(
        val q: String? = null,
        @SerialName("bill_from") val billFrom: String? = null,
        @SerialName("bill_to") val billTo: String? = null,
    )

    /**
     * The waiting list splits the not-ready bills into counts per reason, beside the single ready
     * count.
     */
    @Serializable
    data class Odoo(
        val ready: Int = 0,
        val waiting: List<Waiting> = emptyList(),
    ) {
        @Serializable
        data class Waiting(val reason: String = "", val count: Int = 0)
    }

    /**
     * A section's options each hold their own count and active flag, apart from the batch-level
     * active list of strings.
     */
    @Serializable
    data class Section(
        val key: String = "",
        val title: String = "",
        val options: List<Option> = emptyList(),
    ) {
        @Serializable
        data class Option(
            val value: String = "",
            val label: String = "",
            val count: Int = 0,
            val active: Boolean = false,
        )
    }
}
