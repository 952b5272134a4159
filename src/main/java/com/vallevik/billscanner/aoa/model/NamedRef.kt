package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/** Generic "something with a name" reference. */
@Serializable
data class NamedRef(
    val id: String? = null,
    val name: String = "",
)
