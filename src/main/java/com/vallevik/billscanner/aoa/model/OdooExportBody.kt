package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Progress of an Odoo export run: overall status, counters and per-bill outcomes,
 * tagged with the `run_id` of the run they belong to.
 */
@Serializable
data class OdooExportBody(
    val status: String = "running",
    val sent: Int = 0,
    val linked: Int = 0,
    val failed: Int = 0,
    val bills: List<Bill> = emptyList(),
    val stage: String? = null,
    @SerialName("run_id") val runId: String? = null,
) {
    /**
     * Only the exact string "done" counts as finished; the default "running" and any other status
     * read as not done.
     */
    val done: Boolean get() = status == "done"

    /**
     * Every field has a default, so missing keys decode as empty strings or null.
     */
    @Serializable
    data class Bill(
        @SerialName("card_id") val cardId: String = "",
        val vendor: String = "",
        val status: String = "",
        @SerialName("move_id") val moveId: Long? = null,
        val url: String? = null,
        val error: String? = null,
    )
}
