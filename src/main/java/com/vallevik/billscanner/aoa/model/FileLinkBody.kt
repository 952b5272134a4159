package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of a `file_link` card: a file on the server; kind "export" marks an export. */
@Serializable
data class FileLinkBody(
    val url: String = "",
    val filename: String = "",
    @SerialName("media_type") val mediaType: String = "",
    val kind: String? = null,
)
