package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedTotal
import com.vallevik.billscanner.aoa.model.HealthItem

/**
 * Feed state for one tab: the loaded cards, paging and loading flags, and the
 * totals, local model and filter options that come with them.
 */
data class TabState(
  val cards: List<Card> = emptyList(),
  val cursor: String? = null,
  val hasMore: Boolean = false,
  val loading: Boolean = false,
  val refreshing: Boolean = false,
  val loadingMore: Boolean = false,
  val error: String? = null,
  val count: Int = 0,
  val more: Boolean = false,
  val restricted: Boolean = false,
  val loadedOnce: Boolean = false,
  val filteredCount: Int? = null,
  val localModel: HealthItem? = null,
  val totals: List<FeedTotal> = emptyList(),
  val dateBasis: String? = null,
  val filterOptions: Map<String, List<Map<String, String>>> = emptyMap(),
)
