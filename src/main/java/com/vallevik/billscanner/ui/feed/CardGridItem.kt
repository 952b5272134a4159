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
        val it = items[i]

        // Cards being read get no read effect. The effect is keyed on id and stage, so it restarts
        // whenever the card changes stage.
        if (it.stage != "READING") {
            LaunchedEffect(it.id, it.stage) {
                finishOnScreenTrace(it)
            }
        }

        // Reading and failed rows appear only on the To check tab. On other tabs those cards fall
        // through to the bill row or CardView branches.
        if (tabDelegate.value == FeedTab.TO_CHECK && it.stage == "READING") {
            FramedRow {
                CardReadingRow(it, vm)
            }
        } else if (tabDelegate.value == FeedTab.TO_CHECK && it.stage == "READ_FAILED") {
            FramedRow {
                FailedBillRow(it, vm)
            }
        } else if (BILL_ROW_TYPES.contains(it.type) && tabDelegate.value.filterable) {
            // The panel navigates over the listed bill cards that are neither being read nor failed.
            val bills = listed.filter { card ->
                BILL_ROW_TYPES.contains(card.type) && card.stage != "READING" && card.stage != "READ_FAILED"
            }
            // The key compares lists by value, so rebuilding an equal bills list on recomposition
            // keeps the same lambda.
            val functionValue = remember(bills, it) {
                OpenPanelAction(bills, panelCardsDelegate, it, panelStartDelegate)
            }
            val functionValue_ = remember(vm, it) {
                ToggleSelectedAction(vm, it)
            }
            BillCard(card = it, tab = tabDelegate.value, onClick = functionValue, onToggle = functionValue_, modifier = Modifier.testTag("bill-row"), selected = selectionDelegate.value.contains(it.id), selectable = batchActions.isNotEmpty())
        } else {
            val functionValue = remember(vm) { CardActRef(vm) }
            val functionValue_ = remember(vm) { HideLocallyRef(vm) }
            // The busy label only applies to the card the busy pair is tagged with.
            val busyLabel = busyDelegate.value?.takeIf { pair -> pair.first == it.id }?.second
            CardView(it, functionValue, onOpenSource, gutter, functionValue_, busyLabel)
        }
    }
}
