package com.vallevik.billscanner.ui.detail

/** Highlight state and optional note for a field. */
internal data class Flag(
    val amber: Boolean = false,
    val error: Boolean = false,
    val note: String? = null,
)
