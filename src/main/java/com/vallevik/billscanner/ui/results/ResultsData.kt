package com.vallevik.billscanner.ui.results

import com.vallevik.billscanner.data.db.BillEntity

/** Everything the screen renders from: bills, their items and the summary. */
data class ResultsData(
    val bills: List<BillEntity> = emptyList(),
    val itemRows: List<ItemRow> = emptyList(),
    val summary: ResultsSummary = ResultsSummary.of(emptyList()),
    /** Whether the data has been loaded. */
    val loaded: Boolean = false,
)
