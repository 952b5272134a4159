/*
 * Describes a server's advertised capabilities, decoded from JSON. Every property has a default,
 * so a missing key decodes to an empty collection, a null SHA or "LKR", and two derived flags read
 * the features map.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server capabilities. Camel-case property names are mapped to
 * snake_case JSON names with [SerialName].
 */
@Serializable
data class Capabilities(
    @SerialName("server_version") val serverVersion: String = "",
    @SerialName("contract_version") val contractVersion: String = "",
    @SerialName("server_sha") val serverSha: String? = null,
    @SerialName("card_types") val cardTypes: List<CardTypeInfo> = emptyList(),
    @SerialName("fallback_card_types") val fallbackCardTypes: List<String> = emptyList(),
    val features: Map<String, Boolean> = emptyMap(),
    val limits: Limits = Limits(),
    val languages: List<String> = emptyList(),
    @SerialName("default_currency") val defaultCurrency: String = "LKR",
    val agents: List<AgentInfo> = emptyList(),
    val tools: List<ToolInfo> = emptyList(),
) {
    /**
     * True only when "dev_auth" is present and true; an absent key counts as off.
     */
    val devAuth: Boolean get() = features["dev_auth"] == true
    /**
     * On by default: an absent "stream" key yields true, and only an explicit false disables it.
     */
    val hasStream: Boolean get() = features["stream"] != false
}
