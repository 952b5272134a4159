/*
 * Holds one feed response decoded from JSON with kotlinx.serialization: a list of cards, a
 * next_cursor string with a has_more flag, and optional counts, tabs, labels, filter and scan
 * options and health entries.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so a JSON object missing any key still decodes. Only the nullable
 * fields let callers tell an absent key (null) from an empty value.
 */
@Serializable
data class FeedPage(
    val cards: List<Card> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
    val counts: Map<String, Int> = emptyMap(),
    val totals: List<FeedTotal> = emptyList(),
    @SerialName("filtered_counts") val filteredCounts: Map<String, Int>? = null,
    @SerialName("tab_counts") val tabCounts: Map<String, Int>? = null,
    @SerialName("date_basis") val dateBasis: String? = null,
    val tabs: List<String>? = null,
    @SerialName("date_basis_labels") val dateBasisLabels: Map<String, String>? = null,
    @SerialName("filter_options") val filterOptions: Map<String, List<Map<String, String>>>? = null,
    @SerialName("scan_options") val scanOptions: JsonObject? = null,
    val health: Map<String, HealthItem>? = null,
)
