/*
 * Condenses a bill list into status counts and per-currency minor-unit totals, computed once by of
 * and then read as plain values.
 */
package com.vallevik.billscanner.ui.results

import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus

/**
 * Aggregated list statistics.
 */
data class ResultsSummary(
    val billCount: Int,
    /** Sum of non-null totals, grouped by currency. */
    val totals: Map<String, Long>,
    val needsReview: Int,
    val inProgress: Int,
    val failed: Int,
) {
    /**
     * Fraction of bills no longer pending or processing; an empty list reports 1, and 4 bills with
     * 1 in progress give 0.75.
     */
    val progress: Float get() = if (billCount == 0) 1f else (billCount - inProgress).toFloat() / billCount

    companion object {
        /**
         * Bills with no currency are totalled under LKR, and null totals are skipped yet still
         * counted in billCount.
         */
        fun of(bills: List<BillEntity>): ResultsSummary = ResultsSummary(
            billCount = bills.size,
            totals = bills
                .filter { it.totalMinor != null }
                .groupBy { it.currency ?: "LKR" }
                .mapValues { (_, group) -> group.sumOf { it.totalMinor!! } },
            needsReview = bills.count { it.status == BillStatus.NEEDS_REVIEW },
            inProgress = bills.count {
                it.status == BillStatus.PENDING || it.status == BillStatus.PROCESSING
            },
            failed = bills.count { it.status == BillStatus.FAILED },
        )
    }
}
