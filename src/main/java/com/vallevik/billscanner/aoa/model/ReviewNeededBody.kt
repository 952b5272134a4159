package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload of a review-needed message: the fields a human must confirm.
 * Every property has a default, so any of them may be absent on the wire.
 */
@Serializable
data class ReviewNeededBody(
    @SerialName("document_id") val documentId: String = "",
    val reasons: List<String> = emptyList(),
    /** A readable explanation of why the review is needed, if given. */
    val explanation: String? = null,
    val fields: List<Field> = emptyList(),
    /** The recipient the review was escalated to, if any. */
    @SerialName("escalated_to") val escalatedTo: String? = null,
    /** The id of the document this one duplicates, if any. */
    @SerialName("duplicate_of") val duplicateOf: String? = null,
) {
    /** One reviewable field as it should be presented. */
    @Serializable
    data class Field(
        val name: String = "",
        /** Human-facing name of the field. */
        val label: String = "",
        val value: String? = null,
        val suggested: String? = null,
        val confidence: Double? = null,
        /** A one-line description of the problem with this field, if any. */
        val problem: String? = null,
        /** Page the field appears on, if known. */
        val page: Int? = null,
        /** Kind of input used to edit the field; "text" by default. */
        @SerialName("input_type") val inputType: String = "text",
        /** Choices offered for the field. */
        val options: List<String> = emptyList(),
    )
}
