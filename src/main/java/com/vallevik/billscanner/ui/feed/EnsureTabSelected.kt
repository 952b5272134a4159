/*
 * Selects the first offered tab when the current tab is not among the offered tabs.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.runtime.State

internal suspend fun ensureTabSelected(tabs: List<FeedTab>, vm: FeedViewModel, tab: State<FeedTab>) {
    // tabs must be non-empty when this branch runs, since first() throws NoSuchElementException on
    // an empty list.
    if (tab.value !in tabs) vm.select(tabs.first())
}
