package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of dispatching an action. [status] defaults to `"applied"`; `"queued"`
 * and `"rejected"` are exposed through [queued] and [rejected].
 */
@Serializable
data class ActionResult(
    val status: String = "applied",
    val message: String? = null,
    val cards: List<Card> = emptyList(),
    val replayed: Boolean = false,
    @SerialName("then_filter") val thenFilter: String? = null,
) {
    /**
     * Exact, case-sensitive match, so "applied" or any unrecognised status leaves both queued and
     * rejected false.
     */
    val queued: Boolean get() = status == "queued"
    val rejected: Boolean get() = status == "rejected"
}
