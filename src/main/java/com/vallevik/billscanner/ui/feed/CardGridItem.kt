package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.ui.cards.CardView

/** Card types drawn as compact bill rows. */
internal val BILL_ROW_TYPES = setOf("bill_summary")

/** An action of the selection bar, with the card that carries it. */
internal typealias BatchAction = Pair<Card, CardAction>

// Content lambda of the Cards section of the feed grid: renders the card at index `i`
// either as a reading/failed row (To check tab), a compact bill row, or a full CardView.
internal class CardGridItem(
    val items: List<Card>,
    val listed: List<Card>,
    val batchActions: List<BatchAction>,
    val vm: FeedViewModel,
    val onOpenSource: (SourceLink) -> Unit,
    val gutter: Modifier,
    val tabDelegate: State<FeedTab>,
    val selectionDelegate: State<Set<String>>,
    val panelCardsDelegate: MutableState<List<Card>>,
    val panelStartDelegate: MutableState<Int>,
    val busyDelegate: State<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val card = items[i]

        // Cards being read get no read effect. The effect is keyed on id and stage, so it restarts
        // whenever the card changes stage.
        if (card.stage != "READING") {
            LaunchedEffect(card.id, card.stage) {
                finishOnScreenTrace(card)
            }
        }

        // Reading and failed rows appear only on the To check tab. On other tabs those cards fall
        // through to the bill row or CardView branches.
        if (tabDelegate.value == FeedTab.TO_CHECK && card.stage == "READING") {
            FramedRow {
                CardReadingRow(card, vm)
            }
        } else if (tabDelegate.value == FeedTab.TO_CHECK && card.stage == "READ_FAILED") {
            FramedRow {
                FailedBillRow(card, vm)
            }
        } else if (BILL_ROW_TYPES.contains(card.type) && tabDelegate.value.filterable) {
            // The panel navigates over the listed bill cards that are neither being read nor failed.
            val bills = listed.filter { bill ->
                BILL_ROW_TYPES.contains(bill.type) && bill.stage != "READING" && bill.stage != "READ_FAILED"
            }
            // The key compares lists by value, so rebuilding an equal bills list on recomposition
            // keeps the same lambda.
            val onOpen = remember(bills, card) {
                OpenPanelAction(bills, panelCardsDelegate, card, panelStartDelegate)
            }
            val onToggle = remember(vm, card) {
                ToggleSelectedAction(vm, card)
            }
            BillCard(card = card, tab = tabDelegate.value, onClick = onOpen, onToggle = onToggle, modifier = Modifier.testTag("bill-row"), selected = selectionDelegate.value.contains(card.id), selectable = batchActions.isNotEmpty())
        } else {
            val onAct = remember(vm) { CardActRef(vm) }
            val onHide = remember(vm) { HideLocallyRef(vm) }
            // The busy label only applies to the card the busy pair is tagged with.
            val busyLabel = busyDelegate.value?.takeIf { pair -> pair.first == card.id }?.second
            CardView(card, onAct, onOpenSource, gutter, onHide, busyLabel)
        }
    }
}
