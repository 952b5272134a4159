package com.vallevik.billscanner.ui.results

/** Which records to view. */
enum class Scope(val label: String) {
    /**
     * Selected initially when the view model gets a session id.
     */
    SESSION("This session"),
    ALL("All bills"),
    DATE_RANGE("Date range"),
}
