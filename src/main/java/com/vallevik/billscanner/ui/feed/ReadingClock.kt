package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.BillSummaryBody
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * The clock shown while a job is being read. The anchor falls back from countingFrom to
 * startedAt, queuedAt and finally the creation time.
 *
 * [line] leads with the active reader and its own clock and puts the job-level total in
 * parentheses: "Reading… reader · 2:10 (5:55 in all)".
 */
object ReadingClock {
    private const val SECOND_CLOCK_GAP_S = 10L // sub-clocks started this close coalesce

    /**
     * A blank or unparseable field falls through to the next candidate. The result is null only
     * when createdAt fails too.
     */
    fun anchor(reading: BillSummaryBody.Reading?, createdAt: String? = null): Instant? =
        parse(reading?.countingFrom) ?: parse(reading?.startedAt)
            ?: parse(reading?.queuedAt) ?: parse(createdAt)

    /**
     * An anchor later than now gives 0, never a negative count.
     */
    fun elapsedSeconds(anchor: Instant?, now: Instant): Long? =
        anchor?.let { Duration.between(it, now).seconds.coerceAtLeast(0) }

    /**
     * Whether the read is past due: the server's `overdue` flag when set, otherwise
     * whether [now] is past `deadlineAt`.
     */
    fun overdue(reading: BillSummaryBody.Reading?, now: Instant): Boolean {
        if (reading == null) return false
        // Only a true flag short-circuits; false or null still defers to deadlineAt.
        if (reading.overdue == true) return true
        return (parse(reading.deadlineAt)?.let { now.isAfter(it) }) == true
    }

    /** Start of the active reader's tier, only when a reader label is present. */
    fun readerAnchor(reading: BillSummaryBody.Reading?): Instant? =
        if (reading?.label.isNullOrBlank()) null else parse(reading?.tierStartedAt)

    /** The display line for the current reading state. */
    fun line(reading: BillSummaryBody.Reading?, createdAt: String?, now: Instant): String {
        if (overdue(reading, now)) return reading?.message?.takeIf { it.isNotBlank() }
            ?: "This read is taking longer than it should. Checking…"
        val total = elapsedSeconds(anchor(reading, createdAt), now)
        val label = reading?.label?.takeIf { it.isNotBlank() }
        if (label != null) {
            val tier = elapsedSeconds(readerAnchor(reading), now)
            val readerClock = tier?.let { "$label · ${formatElapsed(it)}" } ?: label
            // The total only gets its parentheses when it differs from the reader's own
            // clock by at least SECOND_CLOCK_GAP_S
            val inAllSuffix = total?.takeIf { tier == null || it - tier >= SECOND_CLOCK_GAP_S }
                ?.let { " (${formatElapsed(it)} in all)" }.orEmpty()
            // Total 355 s and tier 130 s differ by 225, giving "Reading… reader · 2:10 (5:55 in
            // all)". At a total of 135 s the parentheses drop.
            return "Reading… $readerClock$inAllSuffix"
        }
        // The first attempt is not named. Attempt 2 of 3 at 65 s reads "Reading… attempt 2 of 3,
        // 1:05".
        val attempt = reading?.attempt?.takeIf { it > 1 }
            ?.let { " ${if (reading?.maxAttempts == null) "attempt $it," else "attempt $it of ${reading?.maxAttempts},"}" }
            .orEmpty()
        return if (total != null) "Reading…$attempt ${formatElapsed(total)}" else "Reading…$attempt"
    }

    /**
     * Malformed timestamps give null instead of throwing.
     */
    private fun parse(value: String?): Instant? =
        if (value.isNullOrBlank()) null else try { Instant.parse(value) } catch (e: DateTimeParseException) { null }
}

/** m:ss, with minutes not capped at an hour; negative values show as 0:00. */
fun formatElapsed(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    // 3725 s shows as "62:05".
    return "${s / 60}:" + (s % 60).toString().padStart(2, '0')
}
