package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * A pointer the agent surfaces: { kind, ref, label, page?, url? }.
 */
@Serializable
data class SourceLink(
    val kind: String,
    val ref: String,
    val label: String,
    val page: Int? = null,
    val url: String? = null,
) {
    /** True when this source points at a document or a document page. */
    fun isImage(): Boolean = kind == "document" || kind == "document_page"
}
