package com.vallevik.billscanner.ui.detail

import com.vallevik.billscanner.data.db.BillEntity

/** UI state for a single bill's detail screen. */
data class DetailState(
    val bill: BillEntity? = null,
    val form: BillForm? = null,
    val fieldConfidence: Map<String, Double> = emptyMap(),
    val loaded: Boolean = false,
    val isSaving: Boolean = false,
)
