/*
 * Serializable status and version pair; decoding needs both fields present.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

@Serializable
data class Health(
    val status: String,
    val version: String,
)
