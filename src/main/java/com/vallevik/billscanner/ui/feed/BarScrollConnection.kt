package com.vallevik.billscanner.ui.feed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Observes vertical scrolls in the feed list and toggles [barScrolledAway]:
 *  - scroll down (list content moves up) → past threshold → true (bar scrolls away)
 *  - scroll up back toward the top → false (bar returns)
 *
 * Hidden (scrolled-away) bar: show only when scrolling up. Returned [Offset.Zero] = don't consume any delta.
 */
internal class BarScrollConnection(
    private val barScrolledAway: MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPostScroll(

        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // A one-pixel dead band on each side ignores jitter; between -1 and 1 the state stays
        // unchanged.
        if (consumed.y < -1f) barScrolledAway.value = true
        if (consumed.y > 1f) barScrolledAway.value = false
        // Consumes none of the leftover delta, so parent scrolling proceeds as normal.
        return Offset.Zero
    }
}
