/*
 * Serializable description of an agent; every field except name has a default, so decoding still
 * succeeds when those keys are absent.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentInfo(
    val name: String,
    val title: String = "",
    val description: String = "",
    val harness: String = "",
    val scopes: List<String> = emptyList(),
    @SerialName("card_types") val cardTypes: List<String> = emptyList(),
    val tools: List<String> = emptyList(),
    @SerialName("may_auto_post") val mayAutoPost: Boolean = false,
)
