package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.ApiException
import kotlinx.serialization.json.JsonPrimitive

// This file shows part 2 of 10 of the class FakeAoaRepository. This part holds the feed
// query: it applies the fake delay and failure, looks up a single card or filters, sorts
// and pages the cards, and adds the stage counts. It also holds conversationIdOf.
// Members used here, declared in other parts:
//   private suspend fun cards(): List<Card>
//   private suspend fun synthesizeConversations(): List<Card>
//   private fun resolvePeriod(query: FeedQuery): Pair<String, String>?
//   private fun Pair<String, String>.contains(date: String): Boolean
//   private suspend fun filteredStageCounts(qActive: Boolean, q: String?, period: Pair<String, String>?): Map<String, Int>
//   private fun matchesSections(card: Card, filters: List<String>): Boolean
//   private fun withSections(card: Card, bills: List<Card>, filters: List<String>): Card
//   private fun recomputeBillBatch(card: Card, bills: List<Card>, query: FeedQuery): Card
//   private fun matchesQuery(card: Card, q: String): Boolean
//   private fun billDate(card: Card): String?
//   private suspend fun stageCounts(): Map<String, Int>
//   private suspend fun pause(fastMs: Int, slowMs: Int)
//   private fun maybeFail(message: String)
// Top-level in this file, declared elsewhere:
//   fun JsonPrimitive.contentOrNullSafe(): String?
class FakeAoaRepository(
    private val fixture: AoaFixture,
    private val settings: DevSettings,
) : AoaRepository {

    // ── feed & single card ──────────────────────────────────────────────────

    override suspend fun feed(query: FeedQuery): FeedPage {
        // The delay and the possible failure come before any lookup, so single-card requests can
        // fail as well.
        pause(250, 900)
        maybeFail("The fake server dropped this request")

        // single-card lookup
        query.card?.let { id ->
            val card = cards().firstOrNull { it.id == id }
                ?: throw ApiException(404, "card_not_found", "No such card in this company")
            // A lookup by id ignores every other filter and always reports no further page.
            return FeedPage(listOf(card), null, false, stageCounts())
        }

        // Conversation feeds are synthesized instead of read from the stored cards.
        if (query.types == listOf("conversation")) {
            val all = synthesizeConversations()
            // The cursor is a numeric offset, and a missing or non-numeric cursor restarts at 0.
            // With 25 cards and a limit of 10, cursor "10" returns cards 10–19 with next "20", and
            // cursor "20" returns 5 cards with next null.
            val from = query.cursor?.toIntOrNull() ?: 0
            val page = all.drop(from).take(query.limit)
            val next = (from + page.size).takeIf { from + page.size < all.size }?.toString()
            return FeedPage(page, next, from + page.size < all.size, stageCounts())
        }

        // resolve the date range before filtering
        val period = resolvePeriod(query)
        // An empty q still counts as a search, since only null switches it off.
        val qActive = query.q != null
        val dateActive = period != null

        // A card with no bill date passes the period, from and to checks, because each compares
        // against false and a null result never equals false. The sort puts the newest updated_at
        // first and breaks ties by id descending, so offset paging sees a fixed order.
        var list = cards().filter { card ->
            (query.types.isEmpty() || card.type in query.types) &&
                // company cards only ride along when asked for explicitly
                (card.type != "company" || "company" in query.types) &&
                (query.stage.isEmpty() || card.stage in query.stage) &&
                (query.session == null || card.sessionId == query.session) &&
                // `conversation` scopes answers to their thread (FeedQuery.conversation)
                (query.conversation == null ||
                    card.type != "answer" || conversationIdOf(card) == query.conversation) &&
                // bill batches are not matched against q or the period; they are recomputed below
                (!qActive || card.type == "bill_batch" || matchesQuery(card, query.q!!)) &&
                // dated cards must fall within the period
                (!dateActive || card.type == "bill_batch" || billDate(card)?.let { period!!.contains(it) } != false) &&
                matchesSections(card, query.filters) &&
                (query.from == null || billDate(card)?.let { it >= query.from!! } != false) &&
                (query.to == null || billDate(card)?.let { it <= query.to!! } != false)
        }.sortedWith(compareByDescending<Card> { it.updated_at }.thenByDescending { it.id })

        // while searching or date-filtered, bill batches are recomputed from the matching bill summaries of their stage
        if (qActive || dateActive) {
            // This reads the already filtered list, so a batch is rebuilt only from the bill
            // summaries of its stage that matched q and the period.
            list = list.map { card ->
                if (card.type != "bill_batch") card
                else recomputeBillBatch(card, list.filter { it.type == "bill_summary" && it.stage == card.stage }, query)
            }
        }

        // bill batches take their sections from all bill summaries of their stage
        val shaped = list.map { card ->
            if (card.type != "bill_batch") card
            else withSections(card, cards().filter { it.type == "bill_summary" && it.stage == card.stage }, query.filters)
        }

        val from = query.cursor?.toIntOrNull() ?: 0
        val page = shaped.drop(from).take(query.limit)
        val next = (from + page.size).takeIf { from + page.size < shaped.size }?.toString()

        // stage_counts always covers every card, whatever the filters.
        return FeedPage(
            cards = page,
            next_cursor = next,
            has_more = from + page.size < shaped.size,
            stage_counts = stageCounts(),
            // while searching or date-filtered, the filtered set is counted as well
            matched_counts = if (qActive || dateActive) filteredStageCounts(qActive, query.q, period) else null,
        )
    }

    /**
     * Without a usable conversation_id in the body, the thread comes from the id, so "answer:abc"
     * gives "abc". An id without that prefix is used whole.
     */
    private fun conversationIdOf(card: Card): String =
        (card.body["conversation_id"] as? JsonPrimitive)?.contentOrNullSafe()
            ?: card.id.removePrefix("answer:")
}
