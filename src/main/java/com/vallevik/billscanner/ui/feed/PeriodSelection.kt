package com.vallevik.billscanner.ui.feed

/**
 * The feed period: either a named preset or an explicit year, month or date range.
 */
sealed interface PeriodSelection {
    /** The period's name on the wire: the preset's name, the year, the month, or "custom". */
    val id: String
        get() = when (this) {
            None -> "none"
            Today -> "today"
            ThisWeek -> "this_week"
            ThisMonth -> "this_month"
            LastMonth -> "last_month"
            ThisYear -> "this_year"
            is Year -> yyyy
            is Month -> yyyyMm
            is Custom -> "custom"
        }

    /**
     * Presets are singletons, so each is always equal to itself. Year, Month and Custom compare by
     * their strings, and nothing here checks their format.
     */
    data object None : PeriodSelection
    data object ThisWeek : PeriodSelection
    data object ThisMonth : PeriodSelection
    data object LastMonth : PeriodSelection
    data object ThisYear : PeriodSelection
    data object Today : PeriodSelection

    /** A whole year as `yyyy`. */
    data class Year(val yyyy: String) : PeriodSelection

    /** A whole month as `yyyy-MM`. */
    data class Month(val yyyyMm: String) : PeriodSelection

    /** A range from [from] to [to]. */
    data class Custom(val from: String, val to: String) : PeriodSelection
}
