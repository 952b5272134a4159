/*
 * Always clears the bar's scrolled-away flag, and clears its collapsed flag only when the
 * selection is empty.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun hideBarOnSelectionClear(
    barScrolledAway: MutableState<Boolean>,
    selection: State<Set<String>>,
    barCollapsed: MutableState<Boolean>,
) {
    barScrolledAway.value = false
    // While items stay selected, barCollapsed keeps its current value.
    if (selection.value.isEmpty()) barCollapsed.value = false
}
