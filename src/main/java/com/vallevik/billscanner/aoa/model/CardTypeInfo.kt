/*
 * Serializable description of a card type and its actions.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * An absent version decodes as 1, absent actions as empty.
 */
@Serializable
data class CardTypeInfo(
    val type: String,
    val version: Int = 1,
    val actions: List<String> = emptyList(),
)
