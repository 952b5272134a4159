/*
 * Holds one bill summary decoded with kotlinx.serialization, with three optional nested objects:
 * ReadFailed, Reading and ReadBy. Every property has a default, so a JSON object that lacks any
 * key still decodes, and any nested object it omits stays null.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ids and cents default to zero and strings to empty, so a zero id or an empty merchantDisplay can
 * mean the key was absent.
 */
@Serializable
data class BillSummaryBody(
    val id: Long = 0,
    val merchantDisplay: String = "",
    val totalCents: Long = 0,
    val dueDate: String? = null,
    val fetchedAt: String = "",
    val readyForBiller: Boolean = false,
    val metadataReadyToTrust: Boolean = false,
    val previouslyPaid: Boolean = false,
    val duplicateOfId: Long? = null,
    val readFailed: ReadFailed? = null,
    val reading: Reading? = null,
    val readBy: ReadBy? = null,
    val correctionOfId: Long? = null,
) {
    /**
     * Only reasonText here and keptAt in ReadFailed have explicit snake_case key names. The other
     * keys match by property name.
     */
    @Serializable
    data class ReadBy(
        val badge: String = "",
        val model: String = "",
        val tier: String = "",
        val reason: String? = null,
        @SerialName("reason_text")
        val reasonText: String? = null,
        val label: String? = null,
    )

    @Serializable
    data class ReadFailed(
        val reason: String = "",
        val message: String = "",
        val stopped: String? = null,
        @SerialName("kept_at")
        val keptAt: String? = null,
    )

    /**
     * Every field is nullable and defaults to null, so any subset of these keys decodes.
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
        val tierElapsedS: Int? = null,
    )
}
