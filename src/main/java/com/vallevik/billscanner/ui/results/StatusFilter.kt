package com.vallevik.billscanner.ui.results

import com.vallevik.billscanner.data.db.BillStatus

/** The statuses a result filter can include (maps onto a set of [BillStatus]). */
enum class StatusFilter(val label: String, val statuses: Set<BillStatus>?) {
    /**
     * A null set means no status restriction.
     */
    ALL("All statuses", null),
    DONE("Done", setOf(BillStatus.DONE)),
    NEEDS_REVIEW("Needs review", setOf(BillStatus.NEEDS_REVIEW)),
    /**
     * Covers both unfinished statuses, as counted before an export.
     */
    IN_PROGRESS("Pending / processing", setOf(BillStatus.PENDING, BillStatus.PROCESSING)),
    FAILED("Failed", setOf(BillStatus.FAILED)),
}
