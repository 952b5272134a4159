package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Upload limits advertised by the server.
 *
 * Every field has a default, so a payload that omits a field still
 * deserializes: a missing [maxUploadBytes] falls back to 26214400 bytes,
 * a missing [feedLimitMax] to 100, the media type lists to empty and
 * [officeMaxBytes] to null.
 */
@Serializable
data class Limits(
    @SerialName("max_upload_bytes")
    val maxUploadBytes: Long = 26214400L,
    /**
     * Maximum page count the server advertises for feed requests.
     * Defaults to 100.
     */
    @SerialName("feed_limit_max")
    val feedLimitMax: Int = 100,
    /**
     * MIME types the server advertises as acceptable upload bodies.
     * Empty when the server does not send the field.
     */
    @SerialName("accepted_media_types")
    val acceptedMediaTypes: List<String> = emptyList(),
    /**
     * Additional MIME types the server intakes as documents.
     * Empty when the server does not send the field.
     */
    @SerialName("intake_media_types")
    val intakeMediaTypes: List<String> = emptyList(),
    /**
     * Maximum bytes the server accepts for a document upload, or null
     * when the server does not send the field.
     */
    @SerialName("office_max_bytes")
    val officeMaxBytes: Long? = null,
)
