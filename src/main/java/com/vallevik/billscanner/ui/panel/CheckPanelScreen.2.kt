package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.feed.FeedViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Page builder for the bill pager: resolves the pending state for a card, remembers the
// card's action callback and advances the pager once the card's stage has changed.
@Composable
private fun PagerScope.BillPagerPage(
    list: List<Card>,
    cardSlot: @Composable (Card, String?, (CardAction, JsonObject?) -> Unit) -> Unit,
    model: FeedViewModel,
    scope: CoroutineScope,
    pager: PagerState,
    refocus: () -> Unit,
    pending: State<Pair<String, String>?>,
    page: Int
) {
    val card = list[page]
    // The pending pair applies only to the card whose id matches its first element; every other
    // page gets a null state id.
    val stateId = pendingPair(pending)?.takeIf { it.first == card.id }?.second
    // Keyed on every captured value, so the callback is rebuilt rather than acting on a stale card
    // or list.
    val onAction = remember(model, card, scope, pager, list, refocus) {
        { action: CardAction, value: JsonObject? ->
            model.act(card, action, value) { advanceIfStageChanged(model, card, scope, pager, list, refocus) }
        }
    }
    cardSlot(card, stateId, onAction)
}

/**
 * card.stage is the stage captured when the callback was built, so the comparison detects what the
 * action changed.
 */
private fun advanceIfStageChanged(
    model: FeedViewModel,
    card: Card,
    scope: CoroutineScope,
    pager: PagerState,
    bills: List<Card>,
    refocus: () -> Unit,
) {
    // Only move on when the action actually moved the card to another stage.
    if (model.stageOf(card.id) != card.stage) advanceBillPager(scope, pager, bills, refocus)
}
