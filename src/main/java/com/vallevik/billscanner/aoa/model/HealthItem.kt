/*
 * Describes one serializable health check entry; every field has a default, so absent keys decode.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key checked_at fills checkedAt.
 */
@Serializable
data class HealthItem(
    val state: String = "",
    val label: String = "",
    val detail: String? = null,
    val model: String? = null,
    @SerialName("checked_at") val checkedAt: String? = null,
)
