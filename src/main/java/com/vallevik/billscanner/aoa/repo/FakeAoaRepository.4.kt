package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class FakeAoaRepository : AoaRepository {

    /** For each conversation_id in answer cards, synthesize one conversation card
     *  aggregating count + first question as title + recent activity. */
    private suspend fun synthesizeConversations(): List<Card> {
        val answers = cards().filter { it.type == "answer" }
        val grouped = answers.groupBy { conversationIdOf(it) }
        return grouped.map { (cid, group) ->
            val sorted = group.sortedBy { it.createdAt ?: it.updatedAt }
            // groupBy never yields an empty group, so first() and last() cannot throw.
            val first = sorted.first()
            val last = sorted.last()
            // The title falls back to the card title when the question is missing or not a
            // primitive.
            val firstQuestion = (first.body["question"] as? JsonPrimitive)?.contentOrNullSafe()
                ?.take(200) ?: first.title
            Card(
                id = "conversation:$cid",
                type = "conversation",
                companyId = COMPANIES.first().id,
                title = firstQuestion,
                ribbon = "${sorted.size} question(s)",
                band = "info",
                body = buildJsonObject {
                    put("conversation_id", JsonPrimitive(cid))
                    put("title", JsonPrimitive(firstQuestion))
                    put("turns", JsonPrimitive(sorted.size))
                    put("started_at", first.body["asked_at"] ?: JsonPrimitive(first.createdAt ?: first.updatedAt))
                    put("last_asked_at", last.body["asked_at"] ?: JsonPrimitive(last.updatedAt))
                },
                createdAt = first.createdAt ?: first.updatedAt,
                updatedAt = last.updatedAt,
            )
        }.sortedByDescending { it.createdAt }
    }

    private fun resolvePeriod(query: FeedQuery): Pair<String, String>? {
        // Uses the system default time zone.
        val today = LocalDate.now()
        // The branches are tried in order, so a named period overrides month, month overrides
        // year, and year overrides billFrom/billTo. An unparseable month or year yields null,
        // meaning no period filter, rather than falling through to the next branch.
        return when {
            query.period == "this_month" -> {
                val ym = YearMonth.from(today); monthRange(ym)
            }
            query.period == "last_month" -> {
                val ym = YearMonth.from(today).minusMonths(1); monthRange(ym)
            }
            query.period == "this_year" -> yearRange(today.year)
            query.month != null -> {
                val ym = runCatching { YearMonth.parse(query.month) }.getOrNull()
                ym?.let { monthRange(it) }
            }
            query.year != null -> {
                // This catches a non-numeric year and a year outside LocalDate's range.
                runCatching { yearRange(query.year!!.toInt()) }.getOrNull()
            }
            query.billFrom != null && query.billTo != null -> query.billFrom to query.billTo
            else -> null
        }
    }

    /**
     * For example, 2024-02 gives "2024-02-01" to "2024-02-29".
     */
    private fun monthRange(ym: YearMonth): Pair<String, String> =
        ym.atDay(1).toString() to ym.atEndOfMonth().toString()

    private fun yearRange(y: Int): Pair<String, String> =
        LocalDate.of(y, 1, 1).toString() to LocalDate.of(y, 12, 31).toString()

    /**
     * ISO yyyy-MM-dd strings sort the same as the dates they hold, so plain string comparison
     * works, inclusive at both ends. With the range 2024-03-01..2024-03-31, "2024-03-31" matches
     * and "2024-04-01" does not.
     */
    private fun contains(range: Pair<String, String>, dateStr: String): Boolean =
        dateStr >= range.first && dateStr <= range.second

    /** Per-status counts (excluding bill_batch) after applying free-text + period
     *  filters, plus a ready_to_export count equal to the approved count. */
    private suspend fun filteredStageCounts(
        qActive: Boolean, q: String?, period: Pair<String, String>?,
    ): Map<String, Int> {
        // A card with no bill date is kept even when a period is set. The q!! is reached only when
        // qActive is true.
        val applicable = cards().filter { it.type != "bill_batch" }.filter { c ->
            (!qActive || matchesQuery(c, q!!)) &&
                (period == null || billDate(c)?.let { contains(period, it) } ?: true)
        }
        // Statuses not listed below are counted but never returned, and ready_to_export always
        // equals the APPROVED count.
        val byStatus = applicable.groupingBy { it.status }.eachCount()
        return mapOf(
            "READING"       to (byStatus["READING"]       ?: 0),
            "READ_FAILED"   to (byStatus["READ_FAILED"]   ?: 0),
            "TO_CHECK"      to (byStatus["TO_CHECK"]      ?: 0),
            "TO_APPROVE"    to (byStatus["TO_APPROVE"]    ?: 0),
            "APPROVED"      to (byStatus["APPROVED"]      ?: 0),
            "REJECTED"      to (byStatus["REJECTED"]      ?: 0),
            "ready_to_export" to (byStatus["APPROVED"] ?: 0),
        )
    }

    private fun sectionsUnderstood(filters: List<String>): List<String> =
        filters.filter { it in KNOWN_SECTIONS }

    /** Only bill_summary cards are filtered by sections; other cards pass through.
     *  If no understood sections remain, no filtering is applied. */
    private fun matchesSections(card: Card, filters: List<String>): Boolean {
        if (card.type != "bill_summary") return true
        val understood = sectionsUnderstood(filters)
        if (understood.isEmpty()) return true
        // Group by prefix, OR within group, AND across groups.
        val byGroup = understood.groupBy { it.substringBefore(':') }
        // With payment:paid, payment:unpaid and odoo:sent, a card must be paid or unpaid, and also
        // sent.
        return byGroup.all { (_, values) -> values.any { filter -> inSection(card, filter) } }
    }

    private fun inSection(card: Card, filter: String): Boolean {
        val payment = card.body["payment"] as? JsonObject
        val claim = card.body["claim"] as? JsonObject
        val odoo = card.body["odoo"] as? JsonObject
        val odooStatus = (odoo?.get("status") as? JsonPrimitive)?.contentOrNullSafe()
        val paymentState = (payment?.get("state") as? JsonPrimitive)?.contentOrNullSafe()
        val paymentBy = (payment?.get("by") as? JsonPrimitive)?.contentOrNullSafe()
        val claimStatus = (claim?.get("status") as? JsonPrimitive)?.contentOrNullSafe()
        // odoo:sent also accepts "linked". odoo:not_sent matches only a missing or non-string
        // status.
        return when (filter) {
            "payment:paid"             -> paymentState == "PAID"
            "payment:unpaid"           -> paymentState == "UNPAID"
            "reimbursement:reimbursed" -> claimStatus == "REIMBURSED"
            "reimbursement:to_reimburse" ->
                paymentBy == "staff" && claimStatus != null && claimStatus != "REIMBURSED"
            "odoo:sent"                -> odooStatus == "sent" || odooStatus == "linked"
            "odoo:not_sent"            -> odooStatus == null
            "odoo:failed"              -> odooStatus == "failed"
            else                       -> true
        }
    }
}
