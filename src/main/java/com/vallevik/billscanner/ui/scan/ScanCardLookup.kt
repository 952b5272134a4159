/*
 * Fetches one company-type feed page from the current repository and returns its first card.
 */
package com.vallevik.billscanner.ui.scan

import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery

@Suppress("LocalVariableName", "PropertyName")
internal suspend fun scanCardLookup(container: AppContainer): Card? {
    val repository = container.aoa.current()
    // With limit = 1 an empty page is possible, and firstOrNull then yields null instead of
    // throwing.
    val query = FeedQuery(
        types = listOf("company"),
        limit = 1,
    )
    val page = repository.feed(query)
    return page.cards.firstOrNull()
}
