/*
 * Builds the main bill feed: one view model per scan session (or none) supplies tab states,
 * filters, selection, pending uploads and one-shot messages as flows. An open editor or an open
 * check/approval panel replaces the whole feed through an early return. Otherwise the screen picks
 * the current tab, splits its cards into the batch card and the listed cards, and draws tab pills,
 * filter controls and a lazy grid. A bottom bar for batch actions and the scan button take turns,
 * with scroll effects hiding the bar and keeping the list end clear of it. Refresh, load more and
 * retry all go back to the same view model.
 */
package com.vallevik.billscanner.ui.feed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.aoa.model.BillBatchBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FileLinkBody
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.ActionConfirmDialog
import com.vallevik.billscanner.ui.cards.CardView
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.edit.EditWithSourceScreen
import com.vallevik.billscanner.ui.panel.ApprovalPanelScreen
import com.vallevik.billscanner.ui.panel.CheckPanelScreen

/** A grid cell that centres its content. */
@Composable
internal fun Centered(content: @Composable () -> Unit) {
    // Fills the grid cell's width so that the content centres across the whole row when the item
    // spans it.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { content() }
}

/**
 * The feed: the bills of one stage per tab, with search, period and section filters, the
 * pending uploads, selection with batch actions, and the check and approval panels. With a
 * [sessionId] it shows one scan session.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
    onScanBill: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDocument: (SourceLink) -> Unit,
    onBack: () -> Unit,
    onSwitchCompany: () -> Unit = {},
    sessionId: String? = null,
) {
    val container = appContainer()
    // The key holds the session id, so each scan session and the plain feed (key "feed-null") get
    // separate view models with their own state.
    val vm: FeedViewModel = viewModel(key = "feed-$sessionId") {
        FeedViewModel(container.aoa, sessionId, container.uploads)
    }
    // onActive runs on each resume. The block must end with the pause-or-dispose result, which
    // OnInactiveEffect builds from this scope.
    LifecycleResumeEffect(vm) {
        vm.onActive()
        OnInactiveEffect(this, vm)
    }
    // tab, selection and busy stay as State objects because helpers below take them whole and read
    // them later.
    val tab = vm.tab.collectAsStateWithLifecycle()
    val states by vm.states.collectAsStateWithLifecycle()
    val filters by vm.billFilters.collectAsStateWithLifecycle()
    val selection = vm.selection.collectAsStateWithLifecycle()
    val selectionTotals by vm.selectionTotals.collectAsStateWithLifecycle()
    val busy = vm.busy.collectAsStateWithLifecycle()
    val pending by vm.pending.collectAsStateWithLifecycle()
    val openTabs by vm.openTabs.collectAsStateWithLifecycle()
    val counts by vm.counts.collectAsStateWithLifecycle()
    val showingRejected by vm.showingRejected.collectAsStateWithLifecycle()
    val rejected by vm.rejected.collectAsStateWithLifecycle()
    val editing by vm.editing.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val exportReady by vm.exportReady.collectAsStateWithLifecycle()
    val sessionSummary by vm.serverSessionSummary.collectAsStateWithLifecycle()
    val company by container.aoa.session.company.collectAsStateWithLifecycle()

    // An export card in an action's answer goes to Downloads and the share sheet once.
    LaunchedEffect(exportReady) {
        // bodyOrNull yields null for a card without a file-link body, and then nothing is shared.
        val file = exportReady?.bodyOrNull(FileLinkBody.serializer()) ?: return@LaunchedEffect
        vm.shareExport(file.url, file.filename, file.mediaType, container.downloads)
        // Clearing the ready card is what stops this effect from sharing the same file again.
        vm.exportShared()
    }

    // Remembered before the editor's return, so the panel that opened an edit is there after it.
    val panelCards = remember { mutableStateOf<List<Card>>(emptyList()) }
    // Index in panelCards of the card the panel opens on.
    val panelStart = remember { mutableStateOf(0) }
    // The editor takes over the whole screen. The return skips everything below, so back, cancel
    // and save all go through the view model to end editing.
    editing?.let { (card, action) ->
        BackHandler(onBack = vm::editingDone)
        EditWithSourceScreen(card, action, vm::editingDone, vm::saveEdit, busy.value != null)
        return
    }

    // A non-empty panelCards opens a panel: the check panel on the to-check tab and the approval
    // panel on every other tab. Closing empties the list, which brings the feed back.
    if (panelCards.value.isNotEmpty()) {
        val close = { panelCards.value = emptyList() }
        BackHandler(onBack = close)
        if (tab.value == FeedTab.TO_CHECK) {
            CheckPanelScreen(panelCards.value, panelStart.value, vm, close)
        } else {
            ApprovalPanelScreen(panelCards.value, panelStart.value, vm, close)
        }
        return
    }

    // Everything remembered from here down sits after the early returns. It is left out of
    // composition while the editor or a panel is shown, and so it starts fresh afterwards.
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(message) {
        // showSnackbar suspends until the snackbar is gone, so the message is cleared only after
        // it has been seen.
        message?.let { snackbar.showSnackbar(it); vm.messageShown() }
    }

    // The tabs are narrowed to those whose wire name the server lists as open. If that list is
    // missing or matches none of them, all visible tabs stay, so the bar is never empty.
    val tabs = FeedTab.visible(false).let { all ->
        openTabs?.let { open -> all.filter { it.wireTab in open } }?.takeIf { it.isNotEmpty() } ?: all
    }
    // Runs again whenever the visible tab list changes, so the selected tab can be adjusted.
    LaunchedEffect(tabs) { ensureTabSelected(tabs, vm, tab) }

    val current = tab.value
    // getValue throws if the map lacks the tab, so states must hold an entry for every tab.
    val state = states.getValue(current)
    val filter = filters.forTab(current)
    // The first bill_batch card carries the section counts and the batch actions. Each action is
    // paired with that card, and the !! cannot fail because the action list is empty whenever the
    // card is null.
    val batchCard = state.cards.firstOrNull { it.type == "bill_batch" }
    val batch = batchCard?.bodyOrNull(BillBatchBody.serializer())
    val batchActions: List<BatchAction> = batchCard?.actions.orEmpty().map { batchCard!! to it }
    // The rejected list replaces the tab's own state only on the approved tab. On other tabs the
    // flag has no effect.
    val shown = if (showingRejected && current == FeedTab.APPROVED) rejected else state
    val cards = shown.cards.filter { it.type != "bill_batch" }
    val listed = if (current == FeedTab.TO_CHECK) scannedOrder(cards) else cards
    // Only bill rows count for select-all and for the bar's available number. Other card types in
    // the list are skipped.
    val bills = listed.filter { it.type in BILL_ROW_TYPES }

    val focus = remember { FocusRequester() }
    val showRange = remember { mutableStateOf(false) }
    val listState = rememberLazyGridState()
    // These four values drive the bottom bar: hidden by scrolling, collapsed by the user, whether
    // the list end was last in view, and the bar's measured height in pixels.
    val barScrolledAway = remember { mutableStateOf(false) }
    val barCollapsed = remember { mutableStateOf(false) }
    val endWasInView = remember { mutableStateOf(false) }
    val barHeightPx = remember { mutableIntStateOf(0) }
    // The bar needs batch actions and must not be scrolled away. When it is down, the scan button
    // shows instead.
    val barVisible = batchActions.isNotEmpty() && !barScrolledAway.value
    // rememberUpdatedState lets the long-running end-tracking effect read the current visibility
    // without restarting and losing its collector.
    val barIsUp = rememberUpdatedState(barVisible)
    // Created once and attached to the grid's nested scroll, so grid scrolling can set
    // barScrolledAway.
    val scrollConnection = remember { BarScrollConnection(barScrolledAway) }
    LaunchedEffect(selection.value) { hideBarOnSelectionClear(barScrolledAway, selection, barCollapsed) }
    LaunchedEffect(listState) { trackEndInView(listState, barIsUp, endWasInView) }
    // Runs again when the bar appears or goes, or when the selection turns empty or non-empty,
    // passing the recorded bar height.
    LaunchedEffect(barVisible, selection.value.isNotEmpty()) {
        scrollPastSelectionBar(barVisible, selection.value.isNotEmpty(), listState, endWasInView, barHeightPx)
    }
    // One action handler per view model, shared by the summary card and the confirmation dialog.
    val act = remember(vm) { PanelActRef(vm) }
    // A batch action that carries a confirmation, waiting for it.
    val confirming = remember { mutableStateOf<BatchAction?>(null) }
    // The dialog is cleared before the action runs, so a failing action cannot leave it open.
    confirming.value?.let { (c, a) ->
        ActionConfirmDialog(
            action = a,
            onDismiss = { confirming.value = null },
            onConfirm = { confirming.value = null; act(c, a, null) },
            selectionCount = selection.value.size,
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (sessionId != null) "Scan session" else company?.name ?: "Bills") },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    if (current.filterable) IconButton(onClick = { focus.requestFocus() }, content = searchIcon)
                    IconButton(onClick = { vm.refreshCurrent() }) { Icon(Icons.Filled.Refresh, "Refresh") }
                    IconButton(onClick = onSwitchCompany) { Icon(Icons.Outlined.Business, "Switch company") }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, "Settings") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (!barVisible) {
                // Only shown while the batch bar is hidden, so the two never overlap.
                ExtendedFloatingActionButton(onClick = onScanBill) {
                    Icon(Icons.Filled.CameraAlt, null)
                    Text("Scan a bill", Modifier.padding(start = 8.dp))
                }
            }
        },
        bottomBar = {
            if (barVisible) {
                // The bar's height is recorded here for the scroll effect above.
                BillsBottomBar(
                    count = selection.value.size,
                    available = bills.size,
                    totals = selectionTotals,
                    actions = batchActions,
                    busyActionId = busy.value?.second,
                    collapsed = barCollapsed.value,
                    onCollapsed = { barCollapsed.value = it },
                    onAct = { c, a -> if (a.confirm != null) confirming.value = c to a else act(c, a, null) },
                    onSelectAll = {
                        if (bills.isNotEmpty() && selection.value.size == bills.size) vm.clearSelection()
                        else vm.selectAll(bills.map { it.id })
                    },
                    modifier = Modifier.onSizeChanged { barHeightPx.intValue = it.height },
                )
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 12.dp)) {
            // The selector object is remembered per view model so that the pills keep a stable
            // callback.
            BillsTabPills(tabs, current, remember(vm) { TabSelector(vm) }) { t, selected ->
                val s = states.getValue(t)
                // Until a tab has loaded, its count comes from the per-stage counts of any page.
                val n = s.count.takeIf { s.loadedOnce } ?: t.countKey?.let { counts[it] } ?: s.count
                Row(
                    Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    t.icon()?.let { Icon(it, null, Modifier.size(18.dp)) }
                    if (t == FeedTab.TO_CHECK) {
                        // The to-check label also gets the READING count, or 0 when it is absent.
                        Text(scannedTabLabel(t.label, n, s.more, counts["READING"] ?: 0), maxLines = 1)
                    } else {
                        Text(t.label, maxLines = 1)
                        // A plus marks more pages on the server. For example, 20 loaded with more
                        // gives "20+".
                        CountBadge("$n${if (s.more) "+" else ""}", onPrimary = selected, tight = true)
                    }
                }
            }
            // Search, period, section pills and the summary only appear on tabs marked filterable.
            if (current.filterable) {
                BillsSearchBar(
                    query = filter.q,
                    onQueryChange = { vm.setQuery(current, it) },
                    focusRequester = focus,
                    filterActive = filter.active,
                    filterMenu = { close ->
                        state.filterOptions.values.flatten().forEach { option ->
                            val value = option["value"] ?: return@forEach
                            val chosen = value in filter.chosen
                            DropdownMenuItem(
                                text = { Text(option["label"] ?: value) },
                                leadingIcon = if (chosen) selectedCheckIcon else null,
                                onClick = { vm.toggleChosen(current, value); close() },
                            )
                        }
                        DropdownMenuItem(
                            text = clearSearchAndStatusLabel,
                            onClick = { vm.setQuery(current, ""); vm.setSections(current, emptyList()); close() },
                        )
                    },
                    modifier = Modifier.padding(vertical = 4.dp),
                )
                PeriodRow(
                    period = filter.period,
                    onPeriod = { vm.setPeriod(current, it) },
                    onCustom = { showRange.value = true },
                    modifier = Modifier.padding(vertical = 4.dp),
                    dateBasis = state.dateBasis?.let { filter.dateBasis ?: DATE_BASIS_SCANNED },
                    onDateBasis = { vm.setDateBasis(current, it) },
                    dateBases = listOf(DATE_BASIS_SCANNED to "Scan date", DATE_BASIS_BILL to "Bill date"),
                )
                // Section pills appear only when the batch card lists at least one section.
                batch?.sections?.takeIf { it.isNotEmpty() }?.let { sections ->
                    StatusPills(sections, filter.sections, showCounts = true, onSections = { vm.setSections(current, it) })
                }
                // A custom period reads "from to to". A preset takes the label paired with it in
                // PERIOD_CHIPS, and an unmatched period gives null.
                val periodText = (filter.period as? PeriodSelection.Custom)?.let { "${it.from} to ${it.to}" }
                    ?: PERIOD_CHIPS.firstOrNull { it.second == filter.period }?.first
                // The filtered count wins over the plain count when the server sent one.
                SummaryStrip(periodText, state.filteredCount ?: state.count, state.totals, batch?.sections.orEmpty())
            }
            if (showRange.value) {
                DateRangeDialog(
                    onDismiss = { showRange.value = false },
                    onApply = { from, to ->
                        showRange.value = false
                        vm.setPeriod(current, PeriodSelection.Custom(from, to))
                    },
                )
            }
            // The refreshing flag comes from the list actually shown, which is the rejected list
            // while it replaces the approved tab.
            PullToRefreshBox(
                isRefreshing = shown.refreshing,
                onRefresh = { vm.refreshCurrent() },
                modifier = Modifier.fillMaxSize(),
            ) {
                val cardItem = CardGridItem(
                    listed, listed, batchActions, vm, onOpenDocument, Modifier, tab, selection,
                    panelCards, panelStart, busy,
                )
                // Pending uploads only appear on the to-check tab, and not while rejected bills
                // are shown.
                val uploads = if (current == FeedTab.TO_CHECK && !showingRejected) pending else emptyList()
                val uploadItem = UploadGridItem(uploads, vm)
                // Adaptive columns fit as many cells of at least 340 dp as the width allows, for
                // example two where two fit but three do not.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(340.dp),
                    state = listState,
                    modifier = Modifier.fillMaxSize().nestedScroll(scrollConnection).testTag("feed-grid"),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(BillListGap),
                    horizontalArrangement = Arrangement.spacedBy(BillListGap),
                ) {
                    // Item order is session summary, rejected toggle, uploads, cards, then one
                    // status item and load more.
                    sessionSummary?.let { summary ->
                        item(key = "session-summary", span = { GridItemSpan(maxLineSpan) }) {
                            CardView(summary, act, onOpenDocument)
                        }
                    }
                    if (current == FeedTab.APPROVED) {
                        item(key = "rejected-toggle", span = { GridItemSpan(maxLineSpan) }) {
                            if (showingRejected) {
                                TextButton(onClick = { vm.showRejected(false) }, content = backToApprovedLabel)
                            } else {
                                TextButton(onClick = { vm.showRejected(true) }) { Text("Rejected") }
                            }
                        }
                    }
                    // The "upload-" prefix keeps upload keys apart from card ids. Each upload
                    // takes a full row.
                    items(
                        uploads.size,
                        key = UploadGridItemKey({ "upload-${(it as PendingUpload).uploadId}" }, uploads),
                        span = UploadGridItemSpan({ s, _ -> GridItemSpan(s.maxLineSpan) }, uploads),
                        contentType = UploadGridItemContentType(NoContentType, uploads),
                    ) { i -> uploadItem(this, i) }
                    // Bill rows take one cell each, so they tile into columns, while every other
                    // card spans the full row.
                    items(
                        listed.size,
                        key = CardGridItemKey({ (it as Card).id }, listed),
                        span = CardGridItemSpan({ s, c -> if ((c as Card).type in BILL_ROW_TYPES) GridItemSpan(1) else GridItemSpan(s.maxLineSpan) }, listed),
                        contentType = CardGridItemContentType(NoContentType, listed),
                    ) { i -> cardItem(this, i) }
                    when {
                        // The first matching case wins. Restricted and error messages show even
                        // under loaded cards, and "Nothing here yet" also requires that there are
                        // no uploads.
                        shown.loading && listed.isEmpty() ->
                            item(key = "loading", span = { GridItemSpan(maxLineSpan) }, content = loadingGridItem)
                        shown.restricted -> item(key = "restricted", span = { GridItemSpan(maxLineSpan) }) {
                            Centered { Text("You have no access to this list.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        }
                        shown.error != null -> item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
                            Centered {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(shown.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                                    TextButton(onClick = { vm.refreshCurrent() }) { Text("Retry") }
                                }
                            }
                        }
                        shown.loadedOnce && listed.isEmpty() && uploads.isEmpty() ->
                            item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                                Centered { Text("Nothing here yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                            }
                    }
                    if (shown.hasMore) {
                        item(key = "load-more", span = { GridItemSpan(maxLineSpan) }) {
                            // The identity check sends paging to the rejected list when that list
                            // is the one shown.
                            LoadMoreRow(shown.loadingMore, if (shown === rejected) vm::loadMoreRejected else vm::loadMore)
                        }
                    }
                }
            }
        }
    }
}
