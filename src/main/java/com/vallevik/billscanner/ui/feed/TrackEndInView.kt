package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

// Tracks whether the end of the list is on screen, updated as the list scrolls while the bar isn't up.
internal suspend fun trackEndInView(
    listState: LazyGridState,
    barIsUp: State<Boolean>,
    endWasInView: MutableState<Boolean>,
) {
    // No forward scroll means the end is in view; changes while the bar is up keep the earlier
    // value.
    snapshotFlow { listState.canScrollForward }.collect { canScroll ->
        if (!barIsUp.value) endWasInView.value = !canScroll
    }
}
