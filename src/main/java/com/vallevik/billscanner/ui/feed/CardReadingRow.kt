package com.vallevik.billscanner.ui.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.vallevik.billscanner.aoa.model.Card

@Composable
internal fun CardReadingRow(card: Card, vm: FeedViewModel) {
    // Keyed on vm and card, so handlers are rebuilt only when either changes.
    val onAction = remember(vm, card) { CardActionHandler(vm, card) }
    val onRecheck = remember(vm, card) { CardRecheckHandler(vm, card) }
    ReadingRow(card, onAction, onRecheck)
}

@Composable
internal fun FailedBillRow(card: Card, vm: FeedViewModel) {
    // Keyed on vm and card so the action callback is rebuilt only when either changes.
    val onAction = remember(vm, card) { CardActionHandler(vm, card) }
    ReadFailedRow(card, onAction)
}
