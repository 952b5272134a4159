/*
 * Carries one scan session's counts and an optional money total as a serializable body, mapping
 * multiword fields to snake_case keys.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to an empty id, zero counts or a null total.
 */
@Serializable
data class SessionSummaryBody(
    @SerialName("session_id") val sessionId: String = "",
    val scanned: Int = 0,
    val bills: Int = 0,
    @SerialName("still_reading") val stillReading: Int = 0,
    @SerialName("to_check") val toCheck: Int = 0,
    @SerialName("needs_attention") val needsAttention: Int = 0,
    val duplicates: Int = 0,
    val total: Money? = null,
)
