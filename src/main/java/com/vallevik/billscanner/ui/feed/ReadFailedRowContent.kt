/*
 * Composes a failed-read card's row, passing ReadFailedRow a remembered ReadFailedAction.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.vallevik.billscanner.aoa.model.Card

private class ReadFailedRowContent(val card: Card, val vm: FeedViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered per vm and card, so recomposition reuses one instance.
        val onRetry = remember(vm, card) { ReadFailedAction(vm, card) }
        com.vallevik.billscanner.ui.feed.ReadFailedRow(card, onRetry)
    }
}
