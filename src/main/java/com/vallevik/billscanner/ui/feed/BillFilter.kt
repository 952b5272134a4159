package com.vallevik.billscanner.ui.feed

/**
 * The filter bar of one tab: the search text, the period, the chosen section values and
 * filter chips, and the date the period applies to (null for the scan date).
 */
data class BillFilter(
    val q: String = "",
    val period: PeriodSelection = PeriodSelection.None,
    val sections: List<String> = emptyList(),
    val chosen: List<String> = emptyList(),
    val dateBasis: String? = null,
) {
    /** True while a search or a section or chip narrows the list. */
    val active: Boolean get() = q.isNotBlank() || sections.isNotEmpty() || chosen.isNotEmpty()
}
