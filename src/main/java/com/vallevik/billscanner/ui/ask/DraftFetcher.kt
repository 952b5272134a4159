package com.vallevik.billscanner.ui.ask

import com.vallevik.billscanner.aoa.model.FeedQuery

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

private class DraftFetcher(
    private val model: AskViewModel,
    private val missing: List<String>,
) {
    // Loads the first feed card for each missing slug; failed lookups are skipped.
    suspend fun fetch() {
        for (slug in missing) {
            // Any exception other than cancellation becomes null, so the loop moves on to the
            // next slug.
            val draft = runCatching {
                model.container.current().feed(FeedQuery(companySlug = slug, limit = 1)).cards.firstOrNull()
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            // Merges into the map; a draft already stored for this slug is replaced.
            if (draft != null) model._drafts.update { it + (slug to draft) }
        }
    }
}
