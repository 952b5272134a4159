package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// When the selection bar shows while the end of the list was in view, scroll the list
// further by the bar's height so the last rows aren't left behind it.
internal suspend fun scrollPastSelectionBar(
    barVisible: Boolean,
    ticked: Boolean,
    listState: LazyGridState,
    endWasInView: MutableState<Boolean>,
    selectionBarHeightPx: MutableIntState,
) {
    // Acts only when the bar is visible, ticked holds and the end was in view.
    if (!barVisible || !ticked || !endWasInView.value) return
    val heightPx = selectionBarHeightPx.intValue
    // Skip non-positive heights; a 120 px bar scrolls the list 120 px forward.
    if (heightPx <= 0) return
    listState.scrollBy(heightPx.toFloat())
}
