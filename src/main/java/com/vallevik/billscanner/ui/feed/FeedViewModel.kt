package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.FeedTotal
import com.vallevik.billscanner.aoa.model.FileLinkBody
import com.vallevik.billscanner.aoa.model.OdooExportBody
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.aoa.repo.recheck
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.data.upload.UploadQueue
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.cards.withCarried
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Drives the feed.
 */
@Suppress("LargeClass")
class FeedViewModel(
    internal val container: AoaContainer,
    internal val sessionId: String? = null,
    /**
     * Optional upload queue; the pending-upload watcher only runs when it is set.
     */
    internal val uploads: UploadQueue? = null,
) : ViewModel() {

    private companion object {
        const val TAG = "Feed"

        const val SELECTION_TOTAL_CAP = 200

        /** Server status of the rejected tab. */
        private const val REJECTED_VALUE = "REJECTED"

        /**
         * Render a failure as something the user can read.
         */
        fun humanMessage(error: Throwable): String = userMessage(error)

        /**
         * 20_000 ms is 20 seconds.
         */
        const val POLL_EVERY_MS = 20_000L

        /**
         * 30_000 ms is 30 seconds.
         */
        const val REFRESH_ON_CONNECT_EVERY_MS = 30_000L

        const val SEARCH_DEBOUNCE_MS = 400L

        const val SELECTION_TOTAL_DEBOUNCE_MS = 350L
    }

    // Time of the last refetch triggered by the stream coming back.
    private var lastConnectRefresh = 0L

    private var pollJob: Job? = null

    private var searchJob: Job? = null

    private var selectionTotalJob: Job? = null

    private var tabCardRefetch: Job? = null

    internal val _pending = MutableStateFlow<List<PendingUpload>>(emptyList())

    val pending: StateFlow<List<PendingUpload>> = _pending.asStateFlow()

    internal val _serverSessionSummary = MutableStateFlow<Card?>(null)

    val serverSessionSummary: StateFlow<Card?> = _serverSessionSummary.asStateFlow()

    /** The declined cards, kept apart from the per-tab windows. */
    internal val _rejected = MutableStateFlow(TabState())

    val rejected: StateFlow<TabState> = _rejected.asStateFlow()

    internal val _showingRejected = MutableStateFlow(false)

    val showingRejected: StateFlow<Boolean> = _showingRejected.asStateFlow()

    private val _billFilters = MutableStateFlow<Map<FeedTab, BillFilter>>(emptyMap())

    val billFilters: StateFlow<Map<FeedTab, BillFilter>> = _billFilters.asStateFlow()

    /**
     * This reads the filters once, and a later change to the filters does not reach the caller.
     * Collect billFilters to follow changes.
     */
    fun filterFor(tab: FeedTab): BillFilter = _billFilters.value.forTab(tab)

    private val _selection = MutableStateFlow<Set<String>>(emptySet())

    val selection: StateFlow<Set<String>> = _selection.asStateFlow()

    fun toggleSelected(cardId: String) {
        // Toggling the same ID twice leaves the set as it was. totalTheSelection runs after every
        // toggle, including one that empties the set.
        _selection.update { current -> if (cardId in current) current - cardId else current + cardId }
        totalTheSelection()
    }

    /** Totals for the current selection; empty while loading. */
    private val _selectionTotals = MutableStateFlow<List<FeedTotal>>(emptyList())

    val selectionTotals: StateFlow<List<FeedTotal>> = _selectionTotals.asStateFlow()

    // State of the export card list.
    private val _exports = MutableStateFlow(TabState())

    val exports: StateFlow<TabState> = _exports.asStateFlow()

    private val _openTabs = MutableStateFlow<List<String>?>(null)

    val openTabs: StateFlow<List<String>?> = _openTabs.asStateFlow()

    private val _byTab = MutableStateFlow(false)

    private val byTab: Boolean get() = _byTab.value

    val answersByTab: StateFlow<Boolean> = _byTab.asStateFlow()

    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** Per-tab card counts. */
    val counts: StateFlow<Map<String, Int>> = _counts.asStateFlow()

    internal val _tab = MutableStateFlow(FeedTab.TO_CHECK)

    val tab: StateFlow<FeedTab> = _tab.asStateFlow()

    /**
     * Per-tab state.
     */
    internal val _states =
        MutableStateFlow(FeedTab.entries.associateWith { TabState() })

    /**
     * The initial value and both resets in init build this map from FeedTab.entries, so after each
     * of them every tab has an entry.
     */
    val states: StateFlow<Map<FeedTab, TabState>> = _states.asStateFlow()

    // While the stream is live its messages keep the feed current; polling is only the
    // fallback for when the stream is down.
    /** Mirrors the container's stream-live signal. */
    val streamLive: StateFlow<Boolean> = container.streamLive

    /** The answer card being edited inline, and the action it will send. */
    private val _editing = MutableStateFlow<Pair<Card, CardAction>?>(null)

    val editing: StateFlow<Pair<Card, CardAction>?> = _editing.asStateFlow()

    /** One-line feedback after an action. */
    internal val _message = MutableStateFlow<String?>(null)

    val message: StateFlow<String?> = _message.asStateFlow()

    /** Which (card, action) is mid-flight. */
    private val _busy = MutableStateFlow<Pair<String, String>?>(null)

    val busy: StateFlow<Pair<String, String>?> = _busy.asStateFlow()

    /**
     * One idempotency key per user intent, per (card, action): it is reused until the server
     * answers, then dropped so a fresh tap of the same action gets a new one.
     */
    private val idempotencyKeys = mutableMapOf<String, String>()

    /** Which document IDs the feed has ever matched. */
    internal val everMatchedDocumentIds = MutableStateFlow<Set<String>>(emptySet())

    private val _active = MutableStateFlow(false)

    /**
     * Latest refresh token per tab; a refresh whose token is no longer the latest drops its result
     * or error.
     */
    private val inFlight = mutableMapOf<FeedTab, Int>()

    /** An export card that just arrived in an action's answer. */
    // One-shot "export ready" signal for the tab host to open the system share sheet once.
    private val _exportReady = MutableStateFlow<Card?>(null)

    val exportReady: StateFlow<Card?> = _exportReady.asStateFlow()

    init {
        // Without a queue, pending stays an empty list for the life of this view model.
        uploads?.let { queue ->
            viewModelScope.launch {
                // Each emission replaces the whole list, and collection stops when viewModelScope
                // is cancelled.
                observePendingUploads(queue, this@FeedViewModel)
            }
        }
        // Each watcher runs in its own coroutine, because a collect that never returns would
        // otherwise stop the later watchers from ever starting.
        viewModelScope.launch {
            // A different company means the loaded tabs no longer apply.
            container.session.company.collect(CompanySelectionCollector(this@FeedViewModel))
        }
        viewModelScope.launch { watchStream() }
        viewModelScope.launch { watchStreamState() }
        viewModelScope.launch {
            // A new repository invalidates what the old one loaded.
            container.repository.collect(RepositoryChangeCollector(this@FeedViewModel))
        }
    }

    // ---- selection ----

    private fun totalTheSelection() {
        // A newer selection cancels the pending run, and totals stay empty until its reply
        // arrives.
        selectionTotalJob?.cancel()
        _selectionTotals.value = emptyList()
        val ids = _selection.value
        val currentTab = _tab.value
        // An empty selection or a tab that cannot be filtered leaves the totals empty and queries
        // nothing.
        if (ids.isEmpty() || !currentTab.filterable) return
        selectionTotalJob = viewModelScope.launch {
            // Cancellation is rethrown, so a run replaced by a newer selection is not logged as a
            // failure.
            try {
                // Changes within 350 ms cancel this run during the delay, so only the last
                // selection is queried.
                delay(SELECTION_TOTAL_DEBOUNCE_MS)
                val filter = filterFor(currentTab).takeIf { currentTab.filterable }
                val repo = container.current()
                val base = currentTab.query(session = sessionId, filter = filter)
                // Totals for exactly the selected cards, at most 200 ids.
                val q = base.copy(limit = 1, cardIds = ids.take(SELECTION_TOTAL_CAP))
                val page = repo.feed(q)
                // Applied only if the selection has not changed since launch, so a late reply for
                // an older selection is dropped.
                if (_selection.value == ids) _selectionTotals.value = page.totals
            } catch (e: CancellationException) { throw e } catch (e: Exception) { AppLog.w("Feed", "Totalling the selection failed: ${e.message}") }
        }
    }

    /**
     * Cancelling stops a pending run from writing totals after the selection is cleared.
     */
    fun clearSelection() { _selection.value = emptySet(); selectionTotalJob?.cancel(); _selectionTotals.value = emptyList() }
    /** Selects exactly these ids and totals them. */
    fun selectAll(cardIds: Collection<String>) { _selection.value = cardIds.toSet(); totalTheSelection() }

    /** Refreshes the feed the first time the screen comes to the front. */
    fun onActive() {
        // Later calls return at once, so the first refresh happens only once per ViewModel.
        if (_active.value) return
        _active.value = true
        startPolling()
        viewModelScope.launch { refresh(_tab.value, reason = "screen in front") }
        if (sessionId != null) {
            viewModelScope.launch { refreshSessionSummary() }
        }
        // Exports load here only when the screen opens on the approved tab and they have never
        // loaded.
        if (_tab.value == FeedTab.APPROVED && !_exports.value.loadedOnce) {
            viewModelScope.launch { refreshExports() }
        }
    }

    internal suspend fun refreshSessionSummary() {
        val sessionId = sessionId ?: return
        container.session.company.value ?: return
        try {
            val page = container.current().feed(
                FeedQuery(types = listOf("session_summary"), session = sessionId, limit = 1)
            )
            // An empty page leaves the current summary as it is.
            page.cards.firstOrNull()?.let { receiveSessionSummary(it) }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { AppLog.w("Feed", "Session summary fetch failed: ${e.message}") }
    }

    /** Reloads the per-tab counts. */
    private suspend fun refreshCounts() {
        container.session.company.value ?: return
        // The limit is 1 because only the counts are used, not the cards.
        try { _counts.value = container.current().feed(FeedQuery(limit = 1)).counts
        } catch (e: CancellationException) { throw e } catch (e: Exception) { AppLog.w("Feed", "Refreshing tab counts failed: ${e.message}") }
    }

    /** Toggle the rejected drawer; fetch the first page lazily when first opened. */
    fun showRejected(show: Boolean) {
        _showingRejected.value = show
        if (show && !_rejected.value.loadedOnce) {
            viewModelScope.launch { refreshRejected() }
        }
    }

    /**
     * First page of the rejected tab, narrowed to server status REJECTED.
     *
     * The first page replaces the drawer's state; a failure lands in
     * [TabState.error] instead of being thrown.
     */
    internal suspend fun refreshRejected(byPerson: Boolean = false) {
        // Without a company nothing changes, loadedOnce stays false and the next opening tries
        // again.
        if (container.session.company.value == null) return
        // The full loading state shows only before any first load; refreshing is set only when
        // byPerson is true.
        _rejected.update { it.copy(refreshing = byPerson, loading = !it.loadedOnce, error = null) }
        try {
            val page = container.current().feed(
                FeedQuery(stage = listOf(REJECTED_VALUE), session = sessionId, limit = 25),
            )
            // Each page replaces the whole counts map.
            _counts.value = page.counts
            _rejected.value = TabState(
                cards = page.cards,
                cursor = page.nextCursor,
                hasMore = page.hasMore,
                count = page.counts[REJECTED_VALUE] ?: page.cards.size,
                loadedOnce = true,
            )
        } catch (e: CancellationException) {
            // Rethrow so coroutine cancellation still propagates instead of being caught below and
            // shown as an error.
            throw e
        } catch (e: Exception) {
            // Marks loadedOnce even on failure, so reopening the drawer does not refetch by
            // itself; earlier cards stay in place.
            _rejected.update { it.copy(loading = false, refreshing = false, loadedOnce = true, error = humanMessage(e)) }
        }
    }

    /** Next page for the rejected drawer; cards already shown are not added twice. */
    fun loadMoreRejected() {
        val s = _rejected.value
        // Blocks a second request while one is running. The cursor is read from this snapshot.
        if (s.loadingMore || !s.hasMore || s.cursor == null) return
        _rejected.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val page = container.current().feed(
                    FeedQuery(stage = listOf(REJECTED_VALUE), session = sessionId, cursor = s.cursor, limit = 25),
                )
                _counts.value = page.counts
                _rejected.update {
                    val seen = it.cards.map { c -> c.id }.toSet()
                    // Keeps the existing order and drops cards whose id is already shown, e.g. ids
                    // 1,2,3 plus a page of 3,4 gives 1,2,3,4.
                    val merged = it.cards + page.cards.filter { c -> c.id !in seen }
                    it.copy(
                        loadingMore = false,
                        cards = merged,
                        cursor = page.nextCursor,
                        hasMore = page.hasMore,
                        count = page.counts[REJECTED_VALUE] ?: merged.size,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _rejected.update { it.copy(loadingMore = false, error = humanMessage(e)) }
            }
        }
    }

    /**
     * Launches a first fetch of the To-approve and Approved tabs and of the rejected
     * drawer, for each one not loaded yet. `loadedOnce` alone decides; the fetches
     * run in [viewModelScope] and are not awaited.
     */
    internal suspend fun warmOtherStagesForReconciliation() {
        listOf(FeedTab.TO_APPROVE, FeedTab.APPROVED).forEach { stage ->
            if (_states.value.getValue(stage).loadedOnce) return@forEach
            viewModelScope.launch { refresh(stage, reason = "warming for reconciliation") }
        }
        // Returning here skips only the drawer; the tab fetches are already launched.
        if (_rejected.value.loadedOnce) return
        viewModelScope.launch { refreshRejected() }
    }

    /**
     * Looks up the bill summary of each recent upload that has not been matched yet and applies the
     * found card. A 404 marks the upload as matched so it is not asked for again.
     */
    private suspend fun reconcilePendingUploads() {
        val queue = uploads ?: return
        // With no company set, nothing is looked up and no id is marked.
        if (container.session.company.value == null) return
        // Takes one snapshot of the recent uploads rather than following the flow. distinct keeps
        // one lookup per document id.
        val pending = queue.observeRecent().first()
            .mapNotNull { it.documentId }
            .distinct()
            .filter { it !in everMatchedDocumentIds.value }
        for (documentId in pending) {
            try {
                val repository: AoaRepository = container.current()
                val query = FeedQuery(card = "bill_summary:$documentId")
                val card = repository.feed(query).cards.firstOrNull()
                if (card != null) {
                    apply(card)
                    applyToRejected(card)
                }
                // Marked even when no card comes back, so an id with an empty result is not
                // queried again.
                everMatchedDocumentIds.update { it + documentId }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // A 404 counts as settled. Other API errors leave the id unmarked, so the next
                // pass asks again.
                if (e.statusCode == 404) {
                    everMatchedDocumentIds.update { it + documentId }
                } else {
                    AppLog.w("Feed", "Reconciling upload $documentId failed: ${e.message}")
                }
            } catch (e: Exception) {
                AppLog.w("Feed", "Reconciling upload $documentId failed: ${e.message}")
            }
        }
    }

    fun recheckCard(card: Card): Job = viewModelScope.launch {
        try {
            apply(container.current().recheck(card))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w("Feed", "Recheck of ${card.id} failed: ${e.message}")
            _message.value = humanMessage(e)
        }
    }

    fun setQuery(tab: FeedTab, q: String) {
        _billFilters.update { it + (tab to filterFor(tab).copy(q = q)) }
        // Cancelling the previous job restarts the 400 ms wait, so only the last edit in a burst
        // triggers a refresh.
        searchJob?.cancel()
        // Debounce typing before refreshing the feed.
        searchJob = viewModelScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            // The filter is stored either way. The feed refreshes only if this tab is still the
            // current one.
            if (_tab.value == tab) refresh(tab, reason = "search")
        }
    }

    fun setPeriod(tab: FeedTab, period: PeriodSelection) {
        _billFilters.update { it + (tab to filterFor(tab).copy(period = period)) }
        viewModelScope.launch {
            if (_tab.value == tab) refresh(tab, reason = "period chosen")
        }
    }

    fun toggleChosen(tab: FeedTab, value: String) {
        val chosen = filterFor(tab).chosen
        _billFilters.update {
            it + (tab to filterFor(tab).copy(chosen = if (value in chosen) chosen - value else chosen + value))
        }
        viewModelScope.launch {
            if (_tab.value == tab) refresh(tab, reason = "filter chosen")
        }
    }

    fun setDateBasis(tab: FeedTab, basis: String) {
        // "scanned" is the default basis and is stored as null.
        _billFilters.update {
            it + (tab to filterFor(tab).copy(dateBasis = if (basis != "scanned") basis else null))
        }
        viewModelScope.launch {
            if (_tab.value == tab) refresh(tab, reason = "date basis chosen")
        }
    }

    fun toggleSection(tab: FeedTab, value: String) {
        val sections = filterFor(tab).sections
        // A value already present is removed, and an absent one is added.
        setSections(tab, if (value in sections) sections - value else sections + value)
    }

    /** Chooses which sections [tab] shows, and refetches it if it is on screen. */
    fun setSections(tab: FeedTab, values: List<String>) {
        _billFilters.update { map ->
            map + (tab to filterFor(tab).copy(
                sections = values,
            ))
        }
        if (tab == FeedTab.APPROVED) clearSelection()
        viewModelScope.launch {
            // Only the tab on screen is refetched here.
            if (_tab.value == tab) refresh(tab, reason = "sections chosen")
        }
    }

    /** Loads the export cards (Odoo exports and exported files) into [_exports]. */
    private suspend fun refreshExports(byPerson: Boolean = false) {
        // Without a company, the export state is left as it was.
        if (container.session.company.value == null) return
        // The full spinner shows only until the first load finishes, successful or not. Later
        // reloads keep the old cards on screen.
        _exports.update { it.copy(loading = !it.loadedOnce, refreshing = byPerson, error = null) }
        try {
            val repo = container.current()
            // Only one page of 20 is requested, so the run grouping applies within that page
            // alone.
            val page = repo.feed(FeedQuery(types = listOf("file_link", "odoo_export"), limit = 20))
            val visible = page.cards.filter {
                it.type == "odoo_export" || it.bodyOrNull(FileLinkBody.serializer())?.kind == "export"
            }
            // Several cards can belong to one export run; keep only the first card of each run.
            val seenRuns = LinkedHashSet<String>()
            val cards = visible.filter { card ->
                seenRuns.add(card.bodyOrNull(OdooExportBody.serializer())?.runId?.let { "run:$it" } ?: card.id)
            }
            _exports.value = TabState(
                cards = cards,
                cursor = page.nextCursor, hasMore = page.hasMore,
                loadedOnce = true,
                count = cards.size, more = page.hasMore,
            )
        } catch (t: CancellationException) {
            // Cancellation is rethrown so a cancelled load ends the coroutine instead of showing
            // up as an export error.
            throw t
        } catch (t: Exception) {
            _exports.update { it.copy(loading = false, refreshing = false, loadedOnce = true, error = humanMessage(t)) }
        }
    }

    /** The share sheet was opened; clears the one-shot signal. */
    fun exportShared() {
        // Resetting to null keeps the share sheet from reopening.
        _exportReady.value = null
    }

    /** Reloads the export cards. */
    fun refreshExportsNow() { viewModelScope.launch { refreshExports() } }

    /** Fetches an export's file, keeps a copy in Downloads and opens the share sheet for it,
     *  then reports the outcome in [message]. */
    fun shareExport(url: String, filename: String, mediaType: String, downloads: Downloads) {
        viewModelScope.launch {
            try {
                val bytes = container.current().fetchBytes(url)
                if (bytes == null) {
                    _message.value = "Fake mode has no export files to share."
                    return@launch
                }
                val mime = Downloads.exportMimeType(filename, mediaType)
                val tmp = File.createTempFile("export", null).apply { writeBytes(bytes) }
                // Two independent outcomes, reported separately: a copy kept in Downloads, and
                // the share sheet.
                val saved = attempt { saveExport(downloads, tmp, filename, mime) }
                saved.onFailure { AppLog.w("Feed", "Export copy not kept: ${it.message}") }
                // The share step also gets the saved copy, or null when saving failed.
                val shared = attempt { shareExportedFile(downloads, tmp, saved, filename, mime) }
                shared.onFailure { AppLog.w("Feed", "Export share sheet not opened: ${it.message}") }
                // The temp file is removed only after both steps have used it.
                tmp.delete()
                // Why the copy was not kept, or null when it was.
                val cause = saved.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
                // Each of the four save and share outcomes gets its own wording.
                val message = when {
                    cause == null && shared.isSuccess -> "Saved to Downloads/BillScanner"
                    cause == null -> "Saved to Downloads/BillScanner. The share sheet could not be opened."
                    shared.isSuccess -> "No copy was kept in Downloads/BillScanner ($cause). The file can still be shared."
                    else -> "The export could not be saved or shared ($cause)."
                }
                _message.value = message
                refreshExports()
            } catch (t: CancellationException) {
                throw t
            } catch (e: Exception) {
                AppLog.w("Feed", "Export share failed: ${e.message}")
                _message.value = humanMessage(e)
            }
        }
    }

    fun openExport(url: String, filename: String, mediaType: String, downloads: Downloads) {
        viewModelScope.launch {
            try {
                val bytes = container.current().fetchBytes(url)
                // Null bytes end the export with a message, and nothing is written or saved.
                if (bytes == null) {
                    _message.value = "Fake mode has no export files to open."
                    return@launch
                }
                val type = Downloads.exportMimeType(filename, mediaType)
                // The bytes go through a temporary file, which is removed after the save to
                // Downloads, whether or not it succeeds.
                val tmp = File.createTempFile("export", null)
                val saved = try {
                    tmp.writeBytes(bytes)
                    downloads.save(tmp, filename, type)
                } finally {
                    tmp.delete()
                }
                // The file stays saved even when no app can open it.
                if (!downloads.open(saved.uri, type)) {
                    _message.value = "Saved to Downloads/BillScanner — no app on this " +
                        "phone opens it."
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of being logged
                // and shown as an export failure.
                throw e
            } catch (e: Exception) {
                AppLog.w("Feed", "Export open failed: ${e.message}")
                _message.value = humanMessage(e)
            }
        }
    }

    /**
     * Run one backend call as a value instead of an exception.
     *
     * Cancellation is rethrown rather than caught.
     */
    private suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Marks the screen inactive and stops polling. */
    fun onInactive() {
        _active.value = false
        pollJob?.cancel()
        // Cleared so that a later start makes a new job instead of reusing a cancelled one.
        pollJob = null
    }

    /** Switch lists, loading a tab the first time it is opened. */
    fun select(tab: FeedTab) {
        // Entering another tab clears the selection.
        if (tab != _tab.value) clearSelection()
        // Set only after the comparison above, which needs the old tab to decide whether to clear
        // the selection.
        _tab.value = tab
        // Only loads once there is a company.
        if (!_states.value.getValue(tab).loadedOnce && container.session.company.value != null) {
            viewModelScope.launch { refresh(tab, reason = "tab opened") }
        }
        // Exports load on the first visit to the approved tab, even when there is no company yet.
        if (tab == FeedTab.APPROVED && !_exports.value.loadedOnce) {
            viewModelScope.launch { refreshExports() }
        }
    }

    /**
     * Refresh asked for by the person: the open list, the session figures, the rejected list if
     * that is shown, and the exports on the approved tab.
     */
    fun refreshCurrent() = viewModelScope.launch {
        // These calls run one after another in this coroutine, not in parallel.
        refresh(_tab.value, byPerson = true, reason = "asked for by the person")
        if (sessionId != null) refreshSessionSummary()
        if (_showingRejected.value) refreshRejected(byPerson = true)
        if (_tab.value == FeedTab.APPROVED) refreshExports(byPerson = true)
    }

    internal suspend fun refresh(tab: FeedTab, byPerson: Boolean = false, reason: String = "unnamed") {
        // The token is bumped before the company check, so a signed-out refresh also voids any
        // load still running for this tab.
        val token = (inFlight[tab] ?: 0) + 1
        inFlight[tab] = token
        // With no company there is nothing to load; clear the spinners and error and keep the
        // existing cards.
        if (container.session.company.value == null) {
            update(tab) { it.copy(loading = false, refreshing = false, error = null) }
            return
        }
        // The spinner shows only until a tab's first load; `refreshing` follows a user pull-to-refresh.
        update(tab) { it.copy(loading = !it.loadedOnce, refreshing = byPerson, error = null) }
        try {
            val rawFilter = filterFor(tab)
            val filter = if (tab.filterable) rawFilter else null
            val repo = container.current()
            val q = tab.query(session = sessionId, filter = filter)
            val page = repo.feed(q)
            // Check before touching any state, so an older response never overwrites counts or
            // cards from a newer refresh.
            if (inFlight[tab] != token) return   // superseded
            _counts.value = page.counts
            applyTabCounts(page)
            // Adopt the server's tab list only when the page carries one.
            page.tabs?.let { _openTabs.value = it }
            AppLog.i("Feed", "Feed ${tab.name} ($reason): ${page.cards.size} card(s)" + (if (page.hasMore) ", more to come" else ""))
            update(tab) {
                TabState(
                    cards = page.cards,
                    cursor = page.nextCursor,
                    hasMore = page.hasMore,
                    // Prefer the server's per-tab count, then `counts[countKey]`, then the loaded page size.
                    count = tab.wireTab?.let { page.tabCounts?.get(it) } ?: tab.countKey?.let { page.counts[it] } ?: page.cards.size,
                    more = tab.countKey == null && page.hasMore,
                    loadedOnce = true,
                    filteredCount = if (filter?.active == true) tab.countKey?.let { page.filteredCounts?.get(it) } else null,
                    localModel = if (tab == FeedTab.TO_CHECK) page.health?.get("local_model") else null,
                    totals = page.totals,
                    dateBasis = page.dateBasis,
                    filterOptions = page.filterOptions ?: emptyMap()
                )
            }
            // Match pending uploads against the refreshed To check feed.
            if (tab == FeedTab.TO_CHECK && uploads != null) {
                viewModelScope.launch { reconcilePendingUploads() }
            }
        } catch (e: CancellationException) {
            // Re-throw so cancellation unwinds instead of being reported as a failed load.
            throw e
        } catch (e: Exception) {
            // A stale failure is dropped too, so it can't put an error over a newer successful
            // load.
            if (inFlight[tab] != token) return   // superseded
            AppLog.w("Feed", "Feed ${tab.name} ($reason) failed: ${e.message}")
            val isForbidden = e is ApiException && e.statusCode == 403
            // A 403 marks the tab forbidden instead of showing an error message.
            update(tab) { it.copy(loading = false, refreshing = false, error = if (isForbidden) null else humanMessage(e), restricted = isForbidden, loadedOnce = true) }
        }
    }

    /** When the server returns `tab_counts`, populate every tab's pill count in one shot. */
    private fun applyTabCounts(page: FeedPage) {
        val tabCounts = page.tabCounts ?: return
        // Once any page carries tab_counts this stays true; nothing shown here resets it.
        _byTab.value = true
        _states.update { old ->
            old.mapValues { (tab, state) ->
                val wire = tab.wireTab
                // Tabs without a wire name, or missing from tab_counts, keep their previous count.
                if (wire == null) state
                else tabCounts[wire]?.let { state.copy(count = it) } ?: state
            }
        }
    }

    fun loadMore() {
        val tab = _tab.value
        val cur = _states.value.getValue(tab)
        // This ignores repeat calls while a page is loading and after the last page. A null cursor
        // returns before loadingMore is set.
        if (cur.loadingMore || !cur.hasMore) return
        val cursor = cur.cursor ?: return
        update(tab) { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val rawFilter = filterFor(tab)
                val filter = if (tab.filterable) rawFilter else null
                val repo = container.current()
                val q = tab.query(cursor, sessionId, filter)
                val page = repo.feed(q)
                // Keep the other tabs' pill counts current on every page.
                _counts.value = page.counts
                applyTabCounts(page)
                update(tab) { s ->
                    // Drop cards already on screen so overlapping pages don't duplicate them.
                    val seen = s.cards.mapTo(mutableSetOf()) { it.id }
                    // For example, cards a,b on screen and a page of b,c give a,b,c.
                    val incoming = page.cards.filter { it.id !in seen }
                    val merged = s.cards + incoming
                    // Unlike refresh, this falls back to the merged size, not the size of this
                    // page alone.
                    s.copy(
                        cards = merged,
                        cursor = page.nextCursor,
                        hasMore = page.hasMore,
                        loadingMore = false,
                        count = tab.wireTab?.let { page.tabCounts?.get(it) } ?: tab.countKey?.let { page.counts[it] } ?: merged.size,
                        more = tab.countKey == null && page.hasMore
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed page keeps the cards and cursor, so the next call retries the same
                // cursor.
                update(tab) { it.copy(loadingMore = false, error = humanMessage(e)) }
            }
        }
    }

    // Merge the checkbox selection into a tool's arguments as card_ids — but only for a tool that
    // takes one (its input schema has card_ids); the selection replaces any card_ids already set.
    private fun withSelection(action: CardAction, payload: JsonObject?): JsonObject? {
        val selected = _selection.value
        if (selected.isNotEmpty()) {
            // A missing or non-object `properties` counts as a tool without card_ids.
            val properties = action.inputSchema?.get("properties") as? JsonObject
            if (properties != null && properties.containsKey("card_ids")) {
                val base: Map<String, kotlinx.serialization.json.JsonElement> = payload ?: JsonObject(emptyMap())
                val ids = selected.map { JsonPrimitive(it) }
                // For example, selection {x,y} and payload {"note":"a","card_ids":["z"]} give
                // {"note":"a","card_ids":["x","y"]}.
                return JsonObject(base + ("card_ids" to JsonArray(ids)))
            }
        }
        // With no selection, or a tool without card_ids, the payload passes through unchanged,
        // null included.
        return payload
    }

    // ---- running an action ----

    /**
     * Run [action]. Without a payload, an action that wants its source beside it opens the
     * inline editor instead.
     */
    fun act(
        card: Card,
        action: CardAction,
        payload: JsonObject?,
        onSuccess: () -> Unit = {},
    ) {
        // saveEdit always passes a payload, so a saved edit runs the action instead of reopening
        // the editor.
        if (payload == null && wantsSourceBeside(card, action)) {
            _editing.value = card to action
            return
        }
        // Only one action runs at a time; a second tap is turned away with a message rather than
        // queued.
        if (_busy.value != null) {
            _message.value = "Still working on the last action — try again in a moment."
            return
        }
        // Set before launching, so a tap that lands before the coroutine starts already sees the
        // busy flag.
        _busy.value = card.id to action.id

        // The same intent must never be filed twice: keep one key per (card, action).
        val intent = "${card.id}#${action.id}"
        // The key is dropped only on an answer, never on failure, so a retry after an error reuses
        // the same key and the server can tell it is the same intent.
        val key = idempotencyKeys.getOrPut(intent) { UUID.randomUUID().toString() }

        val body = withSelection(action, withCarried(action.inputSchema, payload))

        viewModelScope.launch {
            try {
                val result = container.current().act(
                    ActionRequest(cardId = card.id, actionId = action.id, payload = body, sessionId = sessionId),
                    idempotencyKey = key,
                )

                // This intent is final now — a fresh tap of the same action is a new one.
                idempotencyKeys.remove(intent)

                result.cards.forEach(::receive)

                // An export card in the answer is what the share sheet opens from.
                result.cards.firstOrNull { it.bodyOrNull(FileLinkBody.serializer())?.kind == "export" }
                    ?.let { _exportReady.value = it }

                // When the answer carries the acted-on card, receive() has already updated it and
                // only the counts need fetching. Otherwise the tab is refetched so the card does
                // not go stale.
                if (result.status == "applied") {
                    if (result.cards.any { it.id == card.id }) {
                        refreshCounts()
                    } else {
                        refresh(_tab.value, reason = "action ${action.id} answered without its card")
                    }
                }

                // Follow the filter the server points to, unless the action was rejected.
                val reveal = result.thenFilter?.takeIf { result.status != "rejected" && _tab.value.filterable }
                if (reveal != null) setSections(_tab.value, listOf(reveal))

                _message.value = result.message ?: "Done"
                onSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w("Feed", "Action ${action.id} on ${card.id} failed: ${e.message}")
                _message.value = humanMessage(e)
            } finally {
                // Cleared on success, failure and cancellation alike, so the busy flag cannot stay
                // stuck.
                _busy.value = null
            }
        }
    }

    // ---- pending uploads ----

    fun retryUpload(pending: PendingUpload) {
        // Without an upload queue, retry and discard do nothing.
        val uploads = uploads ?: return
        viewModelScope.launch { resendUpload(pending, uploads) }
    }

    fun discardUpload(pending: PendingUpload) {
        val uploads = uploads ?: return
        viewModelScope.launch { discardAndReport(uploads, pending, this@FeedViewModel) }
    }

    /** Drop [card] from every tab's window without asking the server. */
    fun hideLocally(card: Card) {
        // Declined cards are left alone, and a later refresh or upsert can bring the card back.
        _states.update { map ->
            map.mapValues { (_, state) -> state.copy(cards = state.cards.filterNot { it.id == card.id }) }
        }
    }

    fun messageShown() {
        _message.value = null
    }

    // ---- inline answer edit ----

    fun editingDone() {
        _editing.value = null
    }

    fun saveEdit(payload: JsonObject) {
        // The editor is closed before acting, so a failure leaves it closed and only the message
        // shows.
        val (card, action) = _editing.value ?: return
        _editing.value = null
        act(card, action, payload)
    }

    /** Apply the live event stream to the feed: upserted cards are received, removed ones dropped. */
    private suspend fun watchStream() {
        container.events.collect { event ->
            when (event) {
                is FeedEvent.Upsert -> receive(event.card)
                is FeedEvent.Removed -> {
                    // A removal clears the card from every tab window and from the declined list.
                    _states.update { map ->
                        map.mapValues { (_, state) ->
                            state.copy(cards = state.cards.filterNot { it.id == event.cardId })
                        }
                    }
                    _rejected.update { state ->
                        state.copy(cards = state.cards.filterNot { it.id == event.cardId })
                    }
                }
                FeedEvent.Connected,
                is FeedEvent.Disconnected,
                is FeedEvent.AskStep,
                is FeedEvent.AskTextDelta,
                is FeedEvent.AskTyping,
                is FeedEvent.ImportUpdated,
                -> Unit
            }
        }
    }

    // Stops polling while the stream is live and starts it when the stream drops.
    private suspend fun watchStreamState() {
        streamLive.collect { live ->
            if (live) {
                pollJob?.cancel()
                pollJob = null
                // A reconnect may have missed broadcasts, so the feed is refetched, at most
                // once every 30 seconds.
                val now = System.currentTimeMillis()
                // lastConnectRefresh starts at 0, so the first reconnect always refetches; after
                // that, a reconnect 10 seconds after the last refetch is skipped, and one 30
                // seconds or more after goes through.
                if (_active.value && now - lastConnectRefresh >= REFRESH_ON_CONNECT_EVERY_MS) {
                    lastConnectRefresh = now
                    AppLog.i("Feed", "Stream live; refetching the feed")
                    refresh(_tab.value, reason = "stream reconnected")
                }
            } else {
                startPolling()
            }
        }
    }

    private fun startPolling() {
        // Repeated "down" signals must not start a second poll loop alongside the running one.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            // The stream may have come back between the drop and this coroutine starting.
            if (streamLive.value) return@launch
            // The first poll waits a full interval, so a brief drop that recovers within 20
            // seconds causes no fetch.
            delay(POLL_EVERY_MS)
            while (!streamLive.value) {
                if (_active.value) refresh(_tab.value, reason = "polling, stream down")
                // The stream can come up while a fetch is in flight.
                if (streamLive.value) break
                delay(POLL_EVERY_MS)
            }
        }
    }

    // Keeps the trash list in step: the card leaves it, and comes back sorted if it is rejected.
    private fun applyToRejected(card: Card) {
        _rejected.update { t ->
            val kept = t.cards.filter { it.id != card.id }
            if (card.stage == "REJECTED") {
                t.copy(cards = (kept + card).sortedWith(compareByDescending<Card> { it.updatedAt }.thenByDescending { it.id }))
            } else {
                t.copy(cards = kept)
            }
        }
    }

    // Every card the stream hands over.
    internal fun receive(card: Card) {
        card.documentId()?.let { ScanTrace.mark(it, "on stream") }
        apply(card)
        applyToRejected(card)
        if (sessionId != null && card.type == "session_summary" && card.sessionId == sessionId) {
            receiveSessionSummary(card)
        }
    }

    // An older resend must not overwrite a newer summary.
    private fun receiveSessionSummary(card: Card) {
        val existing = _serverSessionSummary.value
        if (existing != null && isOlder(card, existing)) return
        _serverSessionSummary.value = card
    }

    private fun apply(changed: Card) {
        _states.update { all ->
            all.mapValues { (feedTab, t) ->
                val existing = t.cards.find { it.id == changed.id }
                // A stale copy never replaces a newer one.
                if (existing != null && isOlder(changed, existing)) return@mapValues t
                // A pushed batch card is not patched into a wire tab; the tab on screen
                // refetches instead, debounced.
                if (byTab && feedTab.wireTab != null && changed.type == "bill_batch") {
                    if (feedTab == _tab.value) {
                        // Each pushed batch card restarts the 1-second wait, so pushes at 0, 0.5
                        // and 0.9 seconds lead to one refetch at about 1.9 seconds.
                        tabCardRefetch?.cancel()
                        tabCardRefetch = viewModelScope.launch {
                            delay(1_000L)
                            if (_active.value) {
                                refresh(_tab.value, reason = "tab card pushed")
                            }
                        }
                    }
                    // The tab is left untouched; the refetch brings in the new batch.
                    return@mapValues t
                }
                if (byTab && feedTab.wireTab != null && existing != null) {
                    // A stage change can regroup the tab, so the tab on screen refetches.
                    if (existing.stage != changed.stage && feedTab == _tab.value) {
                        viewModelScope.launch {
                            refresh(feedTab, reason = "a bill changed stage")
                        }
                    }
                    // The card is still swapped in place.
                    return@mapValues t.copy(cards = t.cards.map { c ->
                        if (c.id == changed.id) changed else c
                    })
                }
                // Removing first and re-adding only on a match lets a card drop out of a tab it no
                // longer fits, and never leaves it listed twice.
                val kept = t.cards.filterNot { it.id == changed.id }
                if (!feedTab.matches(changed)) {
                    t.copy(cards = kept)
                } else {
                    // Newest first; equal updatedAt values fall back to id, so the order stays the
                    // same between updates.
                    t.copy(cards = (kept + changed).sortedWith(compareByDescending<Card> { it.updatedAt }.thenByDescending { it.id }))
                }
            }
        }
    }

    // Where the card sits, across every tab plus the trash.
    fun stageOf(cardId: String): String? =
        (_states.value.values.flatMap { it.cards } + _rejected.value.cards)
            .firstOrNull { it.id == cardId }?.stage

    // Compares server timestamps; an unparseable one never counts as older.
    private fun isOlder(card: Card, than: Card): Boolean {
        val mine = runCatching { OffsetDateTime.parse(card.updatedAt).toInstant() }.getOrNull() ?: return false
        val theirs = runCatching { OffsetDateTime.parse(than.updatedAt).toInstant() }.getOrNull() ?: return false
        // Equal instants are not older, so a resend with the same timestamp still replaces the
        // held card.
        return mine.isBefore(theirs)
    }

    // Drops every tab's cards, the trash and the counts.
    fun clearAll() {
        // Every tab gets an entry again, which the getValue call in update relies on.
        _states.value = FeedTab.entries.associateWith { TabState() }
        _rejected.value = TabState()
        _counts.value = emptyMap()
    }

    private inline fun update(target: FeedTab, crossinline transform: (TabState) -> TabState) {
        // Only the target tab's state is replaced; the other tabs keep the same TabState objects.
        _states.update { all -> all + (target to transform(all.getValue(target))) }
    }
}
