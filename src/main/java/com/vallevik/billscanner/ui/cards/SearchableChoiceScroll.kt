/*
 * Jumps the list to its first item when the search query has non-whitespace text.
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private suspend fun LazyListState.scrollToTopForQuery(query: MutableState<String>) {
  if (query.value.isNotBlank()) scrollToItem(0)
}
