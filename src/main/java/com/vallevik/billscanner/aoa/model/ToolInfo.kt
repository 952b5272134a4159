package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/** A tool the agent advertises. */
@Serializable
data class ToolInfo(
    val name: String,
    val description: String = "",
    val scopes: List<String> = emptyList(),
    val writes: Boolean = false,
)
