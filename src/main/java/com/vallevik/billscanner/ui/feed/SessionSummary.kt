package com.vallevik.billscanner.ui.feed

/**
 * Counts describing where a scanning session stands.
 */
data class SessionSummary(
    val scanned: Int,
    val stillArriving: Int,
    val reading: Int,
    val toCheck: Int,
    val toApprove: Int,
    val approved: Int,
    val failed: Int,
) {
    /** True when nothing is still arriving or being read. */
    val settled: Boolean get() = stillArriving == 0 && reading == 0

    /** True when settled and nothing is left to check, approve or retry. */
    val nothingToDo: Boolean get() = settled && toCheck == 0 && toApprove == 0 && failed == 0
}
