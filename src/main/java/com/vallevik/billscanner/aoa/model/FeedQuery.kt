package com.vallevik.billscanner.aoa.model

/**
 * Strongly-typed filter model for the activity query.
 * Multi-value fields carry lists.
 */
data class FeedQuery(
    /** Type facet. */
    val types: List<String> = emptyList(),
    /** Stage facet. */
    val stage: List<String> = emptyList(),
    /** Left-nav tab. */
    val tab: String? = null,
    /** Session selector. */
    val session: String? = null,
    val cursor: String? = null,
    val limit: Int = 25,
    /** Free-text query string. */
    val q: String? = null,
    /** Date range bounds. */
    val from: String? = null,
    val to: String? = null,
    /** Calendar/summary shorthand params, each set individually. */
    val card: String? = null,
    val period: String? = null,
    val month: String? = null,
    val year: String? = null,
    val billFrom: String? = null,
    val billTo: String? = null,
    val conversation: String? = null,
    /** Selected filter labels. */
    val filters: List<String> = emptyList(),
    /** Selected card ids. */
    val cardIds: List<String> = emptyList(),
    /** Date basis selector. */
    val dateBasis: String? = null,
)
