/*
 * Runs the same one-card company feed query as scanCardLookup, but returns the page-level
 * scanOptions JSON.
 */
package com.vallevik.billscanner.ui.scan

import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.aoa.model.FeedQuery

import kotlinx.serialization.json.JsonObject

@Suppress("PropertyName", "LocalVariableName")
internal suspend fun scanOptionsLookup(container: AppContainer): JsonObject? {
    val repository = container.aoa.current()
    val query = FeedQuery(
        types = listOf("company"),
        limit = 1,
    )
    val page = repository.feed(query)
    // Any cards on the page are ignored, and the result is null whenever the page carries no
    // options.
    return page.scanOptions
}
