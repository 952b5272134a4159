package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server response for an accepted document. Everything except [documentId] and
 * [status] is optional on the wire and falls back to a default when absent.
 */
@Serializable
data class DocumentAccepted(
    @SerialName("document_id") val documentId: String,
    /** e.g. "duplicate" or "replayed" */
    val status: String,
    @SerialName("duplicate_of") val duplicateOf: String? = null,
    // Per-page progress.
    val page: Int = 1,
    val pages: Int = 1,
    val sha256: String = "",
    @SerialName("media_type") val mediaType: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0L,
    @SerialName("image_url") val imageUrl: String = "",
    val cards: List<Card> = emptyList(),
    val message: String? = null,
    @SerialName("already_in") val alreadyIn: AlreadyIn? = null,
) {
    /**
     * Exact, case-sensitive match on status; any other spelling or casing reads as false.
     * duplicateOf is not consulted, so it can be set while this is false.
     */
    val isDuplicate: Boolean get() = status == "duplicate"
    /**
     * Same exact match; since status holds one value, this and isDuplicate are never both true.
     */
    val isReplayed: Boolean get() = status == "replayed"

    /**
     * `{stage, label, card_id}` of the place the document already is in.
     * Every field is optional.
     */
    @Serializable
    data class AlreadyIn(
        val stage: String? = null,
        val label: String? = null,
        @SerialName("card_id") val cardId: String? = null,
    )

}
