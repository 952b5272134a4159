package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * Holds no fields of its own and only groups the nested payload types.
 */
@Serializable
class BillSummaryBody {

    /** Progress details; every field is optional and may be absent in the payload. */
    @Serializable
    data class Reading(
        val queued_at: String? = null,
        val started_at: String? = null,
        val elapsed_s: Int? = null,
        val attempt: Int? = null,
        val max_attempts: Int? = null,
        val counting_from: String? = null,
        val deadline_at: String? = null,
        val overdue: Boolean? = null,
        val waiting_for_model: Boolean? = null,
        val message: String? = null,
        val tier: String? = null,
        val label: String? = null,
        val tier_started_at: String? = null,
        val tier_elapsed_s: Int? = null
    )

    /**
     * Any coordinate missing from the payload decodes as 0.0 instead of failing, so an empty
     * object becomes a zero-size box at the origin.
     */
    @Serializable
    data class Region(
        val x: Double = 0.0,
        val y: Double = 0.0,
        val w: Double = 0.0,
        val h: Double = 0.0
    )
}
