/*
 * Models one conversation record for kotlinx.serialization, mapping snake_case keys to properties.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let JSON that lacks any field still decode, giving empty, zero or null values.
 */
@Serializable
data class ConversationBody(
    @SerialName("conversation_id") val conversationId: String = "",
    val title: String = "",
    val turns: Int = 0,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("last_asked_at") val lastAskedAt: String? = null,
)
