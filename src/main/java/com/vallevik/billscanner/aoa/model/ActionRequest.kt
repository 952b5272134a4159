package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Identifies an action on a card that the user triggered, with an optional
 * [payload] and the [sessionId] it belongs to.
 */
@Serializable
data class ActionRequest(
    @SerialName("card_id") val cardId: String,
    @SerialName("action_id") val actionId: String,
    val payload: JsonObject? = null,
    @SerialName("session_id") val sessionId: String? = null,
)
