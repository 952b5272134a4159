package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class FakeAoaRepository : AoaRepository {
    /**
     * Fills in each feed section option's matching count over [bills] and whether it is active,
     * along with the active filters and how many bills match the current [filters].
     */
    private fun withSections(card: Card, bills: List<Card>, filters: List<String>): Card {
        // A card without a sections array comes back unchanged, with no active or matched fields
        // added.
        val sections = card.body["sections"] as? JsonArray ?: return card
        val understood = sectionsUnderstood(filters)
        val selectable = bills.count { matchesSections(it, filters) }
        val newSections = JsonArray(sections.map { element ->
                        val section = element as? JsonObject ?: return@map element
                        val key = (section["key"] as? JsonPrimitive)?.contentOrNullSafe().orEmpty()
                        // Drops only this section's own filters, so each option's count shows what
                        // choosing it would match while the other sections' filters stay applied.
                        val others = understood.filter { it.substringBefore(':') != key }
                        val options = (section["options"] as? JsonArray).orEmpty()
                        val newOptions = JsonArray(options.map { opt ->
                                        val o = opt as? JsonObject ?: return@map opt
                                        val value = (o["value"] as? JsonPrimitive)?.contentOrNullSafe().orEmpty()
                                        val n = bills.count { matchesSections(it, others + value) }
                                        JsonObject(o.toMutableMap().apply {
                                                    // An option is active when its value equals one of
                                                    // the understood filter strings exactly.
                                                    put("count", JsonPrimitive(n)); put("active", JsonPrimitive(value in understood))
                                                })
                                    })
                        JsonObject(section.toMutableMap().apply { put("options", newOptions) })
                    })
        return card.copy(body = JsonObject(card.body.toMutableMap().apply {
                    put("sections", newSections)
                    put("active", JsonArray(understood.map { JsonPrimitive(it) }))
                    // Matched and selectable always carry the same count here.
                    put("matched", JsonPrimitive(selectable))
                    put("selectable", JsonPrimitive(selectable))
                }))
    }

    /**
     * Rebuilds a bill_batch from the given bills: the total/count and the first few preview
     * bills follow that set, the title names the action over how many, and the query's filter
     * is copied into the body.
     */
    private fun recomputeBillBatch(card: Card, bills: List<Card>, query: FeedQuery): Card {
        // Currency comes from the first bill only and falls back to "LKR" when the list is empty
        // or it has none; amounts are summed without checking currencies.
        val currency = bills.firstOrNull()?.let { billCurrency(it) } ?: "LKR"
        // Bills with no parsable amount add nothing; an empty list totals zero.
        val total = bills.mapNotNull { billTotalAmount(it) }.fold(BigDecimal.ZERO) { acc, a -> acc + a }
        val stage = (card.body["stage"] as? JsonPrimitive)?.contentOrNullSafe().orEmpty()
        // The title names the next action and how many bills it covers.
        val verb = if (stage == "APPROVED") "Export" else "Approve"
        // Singular wording only when exactly one bill is covered.
        val scope = if (bills.size == 1) "this 1 bill" else "these ${bills.size}"
        return card.copy(
            title = "$verb $scope",
            subtitle = "$currency ${formatAmountFake(total)} in total",
            body = buildJsonObject {
                put("stage", JsonPrimitive(stage))
                put("count", JsonPrimitive(bills.size))
                put("total", buildJsonObject {
                    put("amount", JsonPrimitive(total.toPlainString()))
                    put("currency", JsonPrimitive(currency))
                })
                // Every bill passed in counts as ready, so ready and ready_total equal count and
                // total.
                put("ready", JsonPrimitive(bills.size))
                put("ready_total", buildJsonObject {
                    put("amount", JsonPrimitive(total.toPlainString()))
                    put("currency", JsonPrimitive(currency))
                })
                // The preview holds at most the first three bills.
                put("bills", JsonArray(bills.take(3).map { b ->
                    buildJsonObject {
                        put("card_id", JsonPrimitive(b.id))
                        put("vendor", JsonPrimitive(billVendor(b)))
                        put("total", buildJsonObject {
                            // A missing amount shows as "0.00" here, though the total above
                            // skipped it.
                            put("amount", JsonPrimitive(billTotalAmount(b)?.toPlainString() ?: "0.00"))
                            put("currency", JsonPrimitive(billCurrency(b) ?: currency))
                        })
                    }
                }))
                put("filter", buildJsonObject {
                    // Absent query fields are written as JSON null rather than left out.
                    put("q", query.q?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("bill_from", query.billFrom?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("bill_to", query.billTo?.let { JsonPrimitive(it) } ?: JsonNull)
                })
            },
        )
    }

    /**
     * Falls back to the card title when the vendor name is absent.
     */
    private fun billVendor(card: Card): String =
        ((card.body["vendor"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNullSafe() ?: card.title

    private fun billTotalAmount(card: Card): BigDecimal? =
        ((card.body["total"] as? JsonObject)?.get("amount") as? JsonPrimitive)?.contentOrNullSafe()?.toBigDecimalOrNull()

    private fun billCurrency(card: Card): String? =
        ((card.body["total"] as? JsonObject)?.get("currency") as? JsonPrimitive)?.contentOrNullSafe()

    private fun formatAmountFake(amount: BigDecimal): String {
        // Rounds to two places, e.g. -1234567.895 becomes "-1234567.90" and then "-1,234,567.90".
        val plain = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
        val (int, frac) = plain.substringBefore('.') to plain.substringAfter('.')
        // The sign is removed before grouping so it is not counted as a digit.
        val grouped = int.removePrefix("-").reversed().chunked(3).joinToString(",").reversed()
        return (if (int.startsWith("-")) "-" else "") + grouped + "." + frac
    }

    /**
     * Whether a bill summary's vendor name, bill number or a line description contains the
     * trimmed query, ignoring case. An empty query matches every bill summary.
     */
    private fun matchesQuery(card: Card, q: String): Boolean {
        // Cards of other types never match, even for an empty query.
        if (card.type != "bill_summary") return false
        val vendor = ((card.body["vendor"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNullSafe()
        val number = (card.body["bill_number"] as? JsonPrimitive)?.contentOrNullSafe()
        val items = (card.body["lines"] as? JsonArray).orEmpty()
            .mapNotNull { ((it as? JsonObject)?.get("description") as? JsonPrimitive) }
            .mapNotNull { it.contentOrNullSafe() }
        val needle = q.trim().lowercase()
        return needle.isEmpty() ||
            (vendor?.lowercase()?.contains(needle) == true) ||
            (number?.lowercase()?.contains(needle) == true) ||
            items.any { it.lowercase().contains(needle) }
    }

    /** The card's `bill_date`, or null. */
    private fun billDate(card: Card): String? = (card.body["bill_date"] as? JsonPrimitive)?.contentOrNullSafe()

    /** The `read_by.tier` of a card, or null when absent. */
    private fun readByTier(card: Card): String? =
        ((card.body["read_by"] as? JsonObject)?.get("tier") as? JsonPrimitive)?.contentOrNullSafe()
}
