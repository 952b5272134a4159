package com.vallevik.billscanner.ui.feed

/** Read counts for one card, split into local and paid. */
data class ReadByCounts(val local: Int, val paid: Int) {
    /**
     * Derived on each read, so it always matches: 3 local and 2 paid give 5.
     */
    val total: Int get() = local + paid
}
