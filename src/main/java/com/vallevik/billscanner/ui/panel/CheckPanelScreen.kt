package com.vallevik.billscanner.ui.panel

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.feed.FeedViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

const val READ_REASON_TAG = "read-reason"

private val NOT_A_CHECK_PANEL_BUTTON = setOf("correct_fields", "looks_right", "export_excel")

@Composable
fun CheckPanelScreen(cards: List<Card>, startIndex: Int, vm: FeedViewModel, onClose: () -> Unit) =
    BillPager(cards, startIndex, vm, onClose, "Bill") { card, panicLine, onAction ->
        RegistrationView(card, panicLine, onAction)
    }

@Composable
fun BillPager(
    cards: List<Card>,
    startIndex: Int,
    vm: FeedViewModel,
    onClose: () -> Unit,
    title: String,
    page: @Composable (Card, String, (CardAction, JsonObject) -> Unit) -> Unit,
) {
    // An empty list closes the panel and returns before rememberPagerState, because coerceIn(0,
    // -1) would throw when lastIndex is -1.
    if (cards.isEmpty()) { onClose(); return }
    // Clamps an out-of-range start, so startIndex 7 with 3 cards opens page 2.
    val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, cards.lastIndex)) { cards.size }
    val scope = rememberCoroutineScope()
    val busy = vm.busy.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(message) {
        // showSnackbar suspends until dismissal, so messageShown runs only after the message has
        // been seen, and the next message restarts this effect.
        message?.let { snackbar.showSnackbar(it); vm.messageShown() }
    }

    Scaffold(
        topBar = { BackTopBar("$title ${pagerState.currentPage + 1} of ${cards.size}", onClose) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        HorizontalPager(state = pagerState, modifier = Modifier.padding(padding).fillMaxSize()) { index ->
            pagerItem(cards, page, vm, scope, pagerState, onClose, busy, this, index)
        }
    }
}

/** Advances to the next card in the pager, or closes panel when at the end. */
private fun advance(
    scope: CoroutineScope,
    pagerState: PagerState,
    cards: List<Card>,
    onClose: () -> Unit,
) {
    scope.launch {
        // Reads currentPage when the coroutine runs, not when advance is called.
        val next = pagerState.currentPage + 1
        if (next <= cards.lastIndex) pagerState.animateScrollToPage(next) else onClose()
    }
}
