package com.vallevik.billscanner.ui.results

import com.vallevik.billscanner.data.db.ExportEntity

/** State of the export flow: pending warning, progress flags, result and message. */
data class ExportUiState(
    val warning: ExportWarning? = null,
    val waiting: Boolean = false,
    val exporting: Boolean = false,
    val export: ExportEntity? = null,
    val message: String? = null,
)
