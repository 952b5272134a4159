/*
 * Defines a serializable request body for a model call, plus a nested scan-status record;
 * kotlinx.serialization uses each property name as its JSON key, so snake_case names like
 * max_tokens appear as written.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * All five properties lack defaults, so decoding fails if any key is missing, while Reading
 * defaults every field to null.
 */
@Serializable
data class BillSummaryBody(
    val system: String,
    val messages: List<MessageParam>,
    val max_tokens: Int,
    val thinking: ThinkingConfig,
    val output_config: OutputConfig
) {
    /**
     * Status and timing of a scan in progress. Every field is optional.
     */
    @Serializable
    data class Reading(
        val queuedAt: String? = null,
        val startedAt: String? = null,
        val elapsedS: Int? = null,
        val attempt: Int? = null,
        val maxAttempts: Int? = null,
        val countingFrom: String? = null,
        val deadlineAt: String? = null,
        val overdue: Boolean? = null,
        val waitingForModel: Boolean? = null,
        val message: String? = null,
        val tier: String? = null,
        val label: String? = null,
        val tierStartedAt: String? = null,
        val tierElapsedS: Int? = null
    )
}
