package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * A user-facing message: a severity, a message line, an optional long-form detail,
 * an optional code and whether it may be dismissed.
 */
@Serializable
data class NoticeBody(
    val severity: String = "info",
    val message: String = "",
    val detail: String? = null,
    val code: String? = null,
    val dismissible: Boolean = false,
)
