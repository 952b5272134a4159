package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery
import java.util.concurrent.CancellationException

/**
 * Asks the feed again for the bill summary of a card whose read went past its deadline, and
 * takes in the first card of the answer. Does nothing without a document id or a company.
 * Cancellation passes through; any other failure is only logged.
 */
suspend fun FeedViewModel.reaskAboutCard(card: Card) {
    val docId = card.documentId() ?: return
    if (container.session.company.value == null) return
    try {
        AppLog.i("Feed", "Read past its deadline; asking again for $docId")
        val page = container.current().feed(
            FeedQuery(
                card = "bill_summary:$docId",
            ),
        )
        // An empty answer leaves the card as it is.
        val next = page.cards.firstOrNull() ?: return
        receive(next)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still stops the caller; the catch for Exception below
        // would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        AppLog.w("Feed", "Could not re-ask about $docId: ${e.message}")
    }
}
