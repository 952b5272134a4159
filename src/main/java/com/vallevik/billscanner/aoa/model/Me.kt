/*
 * A user record decoded from JSON with kotlinx.serialization, where snake_case keys map onto the
 * camelCase properties.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that lacks a key still decodes, taking empty
 * strings, empty lists, false, "en" or null.
 */
@Serializable
data class Me(
    @SerialName("user_id") val userId: String = "",
    val subject: String = "",
    val name: String? = null,
    val email: String? = null,
    val locale: String = "en",
    val memberships: List<Membership> = emptyList(),
    val scopes: List<String> = emptyList(),
    @SerialName("is_agent") val isAgent: Boolean = false,
    @SerialName("join_requests") val joinRequests: List<JoinRequest> = emptyList(),
)
