package com.vallevik.billscanner.ui.results

import com.vallevik.billscanner.data.db.BillEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The Results-screen filter: which bills the summary and item view cover. */
data class ResultsFilter(
    /** Which bills to cover; all bills by default. */
    val scope: Scope = Scope.ALL,
    /** Defaults to the most recent session at apply time when null. */
    val sessionId: String? = null,
    /** Bill-date range for [Scope.DATE_RANGE]; null = open-ended. */
    val from: LocalDate? = null,
    val to: LocalDate? = null,
    val status: StatusFilter = StatusFilter.ALL,
    val notExportedOnly: Boolean = false,
) {
    /** The matching bills, preserving input order. */
    fun apply(bills: List<BillEntity>, zone: ZoneId = ZoneId.systemDefault()): List<BillEntity> {
        // With no sessionId, the session of the newest bill by createdAt is used. An empty list
        // leaves null, so SESSION keeps only bills with a null sessionId.
        val session = sessionId ?: bills.maxByOrNull { it.createdAt }?.sessionId
        return bills.filter { bill ->
            val scopeOk = when (scope) {
                Scope.SESSION -> bill.sessionId == session
                Scope.ALL -> true
                Scope.DATE_RANGE -> {
                    // The bill_date is used when it parses as an ISO date, or otherwise the
                    // createdAt day in zone. Both range ends are inclusive.
                    val date = billDay(bill, zone)
                    (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to))
                }
            }
            // A status with null statuses matches every bill.
            scopeOk &&
                (status.statuses?.contains(bill.status) ?: true) &&
                (!notExportedOnly || bill.exportId == null)
        }
    }

    /** Human-readable summary of the active filter. */
    fun describe(): String {
        val scopeText = when (scope) {
            Scope.SESSION -> "This session"
            Scope.ALL -> "All bills"
            // An open end prints as an ellipsis.
            Scope.DATE_RANGE -> "${from?.format(ISO) ?: "…"} to ${to?.format(ISO) ?: "…"}"
        }
        // Parts for ALL status or a false notExportedOnly are dropped before joining.
        return listOfNotNull(
            scopeText,
            status.takeIf { it != StatusFilter.ALL }?.label,
            "Not yet exported".takeIf { notExportedOnly },
        ).joinToString(" · ")
    }

    companion object {
        private val ISO = DateTimeFormatter.ISO_LOCAL_DATE

        /** The bill's calendar day: bill_date preferred, capture day fallback. */
        fun billDay(bill: BillEntity, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
            bill.billDate?.trim()?.let { raw -> runCatching { LocalDate.parse(raw) }.getOrNull() }
                ?: Instant.ofEpochMilli(bill.createdAt).atZone(zone).toLocalDate()
    }
}
