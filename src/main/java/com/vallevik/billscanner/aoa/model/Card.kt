package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A card of a given [type]. [body] is kept as a raw JSON object.
 */
@Serializable
data class Card(
    val id: String,
    val type: String,
    val version: Int = 1,
    @SerialName("company_id") val companyId: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val locale: String? = null,
    /** Raw status value; see [cardStatus]. */
    val status: String = "info",
    /** Raw type-keyed payload. */
    val body: JsonObject = JsonObject(emptyMap()),
    val actions: List<CardAction> = emptyList(),
    @SerialName("source_links") val sourceLinks: List<SourceLink> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("session_id") val sessionId: String? = null,
    val agent: String? = null,
    val confidence: Double? = null,
    @SerialName("trace_id") val traceId: String? = null,
) {
    /** Typed status derived from [status]. */
    val cardStatus: CardStatus get() = CardStatus.from(status)

    /** The "stage" entry of [body], if it is a primitive. */
    val stage: String? get() = (body["stage"] as? JsonPrimitive)?.contentOrNull
}
