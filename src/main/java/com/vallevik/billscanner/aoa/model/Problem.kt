package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An `application/problem+json` error body (RFC 7807) with the server's `code` and `trace_id`. */
@Serializable
data class Problem(
    val type: String? = null,
    val title: String? = null,
    val status: Int? = null,
    val detail: String? = null,
    val code: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
)
