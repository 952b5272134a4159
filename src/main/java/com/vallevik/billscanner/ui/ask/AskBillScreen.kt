/*
 * Shows one bill found by its reference: a spinner while the lookup runs, a "No bill found."
 * message when it yields no card, and otherwise the check or approval panel chosen by the card's
 * stage. A coroutine tied to the reference fetches the card from the feed and writes three pieces
 * of state, and those decide which branch composes. The card goes to the panel as a one-item list
 * at index 0, together with the FeedViewModel for that reference.
 */
package com.vallevik.billscanner.ui.ask

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.feed.FeedViewModel
import com.vallevik.billscanner.ui.panel.ApprovalPanelScreen
import com.vallevik.billscanner.ui.panel.CheckPanelScreen

@Composable
fun AskBillScreen(reference: String, onBack: () -> Unit) {
    val container = appContainer()
    // Keying by reference gives each bill its own FeedViewModel, so opening another bill in the
    // same screen owner doesn't reuse the previous bill's instance.
    val feedVm: FeedViewModel =
        viewModel(key = "ask-bill-$reference") { FeedViewModel(container.aoa) }

    // Kept as a state object rather than a delegate so its value can be read once into a local
    // below.
    val cardState = remember(reference) { mutableStateOf<Card?>(null) }
    // Starts true, so the first composition shows the spinner before the effect has run.
    var loading by remember(reference) { mutableStateOf(true) }
    var notFound by remember(reference) { mutableStateOf(false) }

    // A new reference cancels any lookup still running and starts a fresh one. State keyed on
    // reference is reset along with it.
    LaunchedEffect(reference) {
        loading = true
        val found = findBillCard(container.aoa, reference)
        // The card and notFound are written before loading turns false, so the frame that drops
        // the spinner already sees the result.
        cardState.value = found
        notFound = found == null
        loading = false
    }

    // A local copy lets the null check below smart-cast card to non-null for the panel calls.
    val card = cardState.value
    if (loading) {
        Scaffold(topBar = { BackTopBar("Bill", onBack) }) { padding ->
            Box(
                modifier =
                    androidx.compose.ui.Modifier
                        .fillMaxSize()
                        .padding(padding),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
        return
    }
    if (notFound || card == null) {
        Scaffold(topBar = { BackTopBar("Bill", onBack) }) { padding ->
            Box(
                modifier =
                    androidx.compose.ui.Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                        .padding(padding),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                Text("No bill found.")
                Spacer(androidx.compose.ui.Modifier.height(80.dp))
            }
        }
        return
    }
    // Any stage other than exactly "TO_CHECK", including an unknown value, opens the approval
    // panel.
    if (card.stage == "TO_CHECK") {
        CheckPanelScreen(listOf(card), 0, feedVm, onBack)
    } else {
        ApprovalPanelScreen(listOf(card), 0, feedVm, onBack)
    }
}

// An API error from the feed, a 404 or any other, shows as no such bill.
private suspend fun findBillCard(container: AoaContainer, ref: String): Card? =
    try {
        // When the feed returns no cards the result is null; when it returns several, only the
        // first is shown.
        container.current().feed(FeedQuery(card = "bill_summary:$ref")).cards.firstOrNull()
    } catch (e: ApiException) {
        null
    }
