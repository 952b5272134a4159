/*
 * Shows a list of cards from a CardsViewModel, with an optional search bar and filter menu, a
 * snackbar for one-off messages, and a loading or empty state. The composable collects the view
 * model's flows as Compose state and sends user input back through view model calls: setQuery,
 * toggle, clear, act and load. A message is shown once, then reported through messageShown. The
 * top bar is a back bar when onBack is given, otherwise a plain app bar with an optional Settings
 * action.
 */
package com.vallevik.billscanner.ui.company

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.CardView
import com.vallevik.billscanner.ui.cards.LocalOpenCard
import com.vallevik.billscanner.ui.feed.BillsSearchBar

/**
 * Set only on the scrolling list, so tests find this tag only while at least one card is shown.
 */
const val CARDS_SCREEN_TAG = "cards-screen"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardsScreen(
    title: String,
    kinds: List<String>,
    onBack: (() -> Unit)?,
    onCreateCompany: (() -> Unit)? = null,
    onRefresh: () -> Unit = {},
    deepLinkCardId: String? = null,
    showSearch: Boolean = false,
    searchType: String? = null,
    searchHints: List<String> = listOf("Search"),
    onEntity: ((String) -> Unit)? = null,
) {
    // Read here, outside the factory lambda, because appContainer is a composable call and the
    // initializer is not composable.
    val container = appContainer()
    // One view model per key: deepLinkCardId wins, otherwise the kinds joined with ", " (["a", "b"] gives
    // "a, b"), and an empty list falls back to "everything". Screens with different keys keep
    // separate state.
    val vm = viewModel<CardsViewModel>(
        key = deepLinkCardId ?: kinds.joinToString().ifEmpty { "everything" },
        factory = viewModelFactory {
            // The factory runs only when no view model exists yet for the key, so later changes to
            // kinds, onRefresh or searchType for the same key are not picked up.
            initializer { CardsViewModel(container.aoa, kinds, onRefresh, deepLinkCardId, searchType) }
        },
    )
    val query by vm.query.collectAsStateWithLifecycle()
    val chosen by vm.chosen.collectAsStateWithLifecycle()
    val filters by vm.filterOptions.collectAsStateWithLifecycle()
    // Remembered so the same requester survives recomposition and stays attached to the search
    // bar's field.
    val focus = remember { FocusRequester() }

    val cards by vm.cards.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    // Read as a pair: the first element is matched against a card id and the second is passed to
    // that card as its busy action id.
    val busyAction by vm.busy.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val host = remember { SnackbarHostState() }
    // Keyed on message, so a new message restarts the effect. showSnackbar suspends until the
    // snackbar is dismissed, and only then is messageShown called. If the message changes first,
    // the coroutine is cancelled and messageShown is skipped for the replaced one. The !! is
    // needed because a delegated property cannot be smart-cast.
    LaunchedEffect(message) {
        if (message != null) {
            host.showSnackbar(message!!)
            vm.messageShown()
        }
    }

    Scaffold(
        topBar = {
            if (onBack != null) {
                BackTopBar(title, onBack)
            } else {
                TopAppBar(
                    title = { Text(title) },
                    actions = {
                        if (onCreateCompany != null) TextButton(onClick = onCreateCompany) { Text("Settings") }
                    },
                )
            }
        },
        snackbarHost = { SnackbarHost(host) },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            if (showSearch) {
                // The filter icon shows as active while any option is chosen. The Clear entry
                // closes the menu before clearing, and it is enabled only when there is a query or
                // a chosen option.
                BillsSearchBar(
                    query = query,
                    onQueryChange = vm::setQuery,
                    focusRequester = focus,
                    filterActive = chosen.isNotEmpty(),
                    filterMenu = { close ->
                        filters.forEach { (group, options) ->
                            if (options.isEmpty()) return@forEach
                            // Each group with options gets a header with its first character
                            // capitalised, so "status" becomes "Status". Groups with no options
                            // get no header at all.
                            Text(
                                group.replaceFirstChar { it.uppercase() },
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Options are string maps. An entry with no "value" key is skipped,
                            // and the label falls back to the value. Picking an option toggles it
                            // without closing the menu, so several can be chosen; a check icon
                            // marks each one in chosen.
                            options.forEach { option ->
                                val value = option["value"] ?: return@forEach
                                DropdownMenuItem(
                                    text = { Text(option["label"] ?: value) },
                                    onClick = { vm.toggle(value) },
                                    leadingIcon = if (value in chosen) ({ Icon(Icons.Filled.Check, contentDescription = null) }) else null,
                                )
                            }
                        }
                        DropdownMenuItem(
                            text = { Text("Clear") },
                            onClick = {
                                close()
                                vm.clear()
                            },
                            enabled = query.isNotEmpty() || chosen.isNotEmpty(),
                        )
                    },
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                    placeholders = searchHints,
                )
            }
            Box(Modifier.fillMaxSize()) {
                // The checks run in this order, so existing cards stay visible during a reload.
                // The spinner appears only when the list is empty and loading is true; otherwise
                // the empty message with Retry is shown.
                when {
                    cards.isNotEmpty() -> Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                            .testTag(CARDS_SCREEN_TAG),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Exposes onEntity, which may be null, to everything inside the cards
                        // through LocalOpenCard.
                        CompositionLocalProvider(LocalOpenCard provides onEntity) {
                            // Each card gets vm::act and an empty third callback. busyActionId is
                            // set only for the card whose id matches busy's first element: with
                            // busy = ("c1", "pay"), card c1 gets "pay" and all other cards get
                            // null.
                            cards.forEach { card ->
                                CardView(card, vm::act, {}, busyActionId = busyAction?.takeIf { it.first == card.id }?.second)
                            }
                        }
                    }
                    loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    else -> Column(
                        Modifier.align(Alignment.Center).padding(32.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Nothing here for this account.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Retry calls the view model's load directly. While cards stay empty and
                        // loading becomes true, the spinner replaces this view.
                        OutlinedButton(onClick = vm::load, modifier = Modifier.padding(top = 12.dp)) { Text("Retry") }
                    }
                }
            }
        }
    }
}
