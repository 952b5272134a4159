package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.CompanySelection
import com.vallevik.billscanner.aoa.model.FeedTotal
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.data.upload.UploadQueue
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the feed.
 */
@Suppress("LargeClass")
class FeedViewModel(
    private val container: AoaContainer,
    private val sessionId: String? = null,
    /**
     * Optional upload queue; the pending-upload watcher only runs when it is set.
     */
    private val uploads: UploadQueue? = null,
) : ViewModel() {

    private companion object {
        const val TAG = "Feed"

        const val SELECTION_TOTAL_CAP = 200

        /**
         * Render a failure as something the user can read.
         */
        fun humanMessage(error: Throwable): String = error.userMessage()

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

    private var lastConnectRefresh = 0L

    private var pollJob: Job? = null

    private var searchJob: Job? = null

    private var selectionTotalJob: Job? = null

    private var tabCardRefetch: Job? = null

    private val _pending = MutableStateFlow<List<PendingUpload>>(emptyList())

    val pending: StateFlow<List<PendingUpload>> = _pending.asStateFlow()

    private val _serverSessionSummary = MutableStateFlow<Card?>(null)

    val serverSessionSummary: StateFlow<Card?> = _serverSessionSummary.asStateFlow()

    private val _rejected = MutableStateFlow(TabState())

    val rejected: StateFlow<TabState> = _rejected.asStateFlow()

    private val _showingRejected = MutableStateFlow(false)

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

    private val _selectionTotals = MutableStateFlow<List<FeedTotal>>(emptyList())

    val selectionTotals: StateFlow<List<FeedTotal>> = _selectionTotals.asStateFlow()

    private val _exports = MutableStateFlow(TabState())

    private val exports: StateFlow<TabState> = _exports.asStateFlow()

    private val _openTabs = MutableStateFlow<List<String>?>(null)

    private val openTabs: StateFlow<List<String>?> = _openTabs.asStateFlow()

    private val _byTab = MutableStateFlow(false)

    private val answersByTab: StateFlow<Boolean> = _byTab.asStateFlow()

    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** Per-tab card counts. */
    private val counts: StateFlow<Map<String, Int>> = _counts.asStateFlow()

    private val _tab = MutableStateFlow(FeedTab.TO_CHECK)

    private val tab: StateFlow<FeedTab> = _tab.asStateFlow()

    /**
     * Per-tab state.
     */
    private val _states =
        MutableStateFlow(FeedTab.entries.associateWith { TabState() })

    /**
     * The initial value and both resets in init build this map from FeedTab.entries, so after each
     * of them every tab has an entry.
     */
    val states: StateFlow<Map<FeedTab, TabState>> = _states.asStateFlow()

    /** Mirrors the container's stream-live signal. */
    val streamLive: StateFlow<Boolean> = container.streamLive

    private val _editing = MutableStateFlow<Pair<Card, CardAction>?>(null)

    private val editing: StateFlow<Pair<Card, CardAction>?> = _editing.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)

    val message: StateFlow<String?> = _message.asStateFlow()

    private val _busy = MutableStateFlow<Pair<String, String>?>(null)

    val busy: StateFlow<Pair<String, String>?> = _busy.asStateFlow()

    private val idempotencyKeys = mutableMapOf<String, String>()

    /** Which document IDs the feed has ever matched. */
    private val everMatchedDocumentIds = MutableStateFlow<Set<String>>(emptySet())

    private val _active = MutableStateFlow(false)

    /** Per-tab count of fetches in flight. */
    private val inFlight = mutableMapOf<FeedTab, Int>()

    init {
        // Without a queue, pending stays an empty list for the life of this view model.
        uploads?.let { queue ->
            viewModelScope.launch {
                // Each emission replaces the whole list, and collection stops when viewModelScope
                // is cancelled.
                queue.pending.collect { _pending.value = it }
            }
        }
        // Each watcher runs in its own coroutine, because a collect that never returns would
        // otherwise stop the later watchers from ever starting.
        viewModelScope.launch {
            // A different company means the loaded tabs no longer apply.
            container.session.company.collect { _: CompanySelection ->
                _states.value = FeedTab.entries.associateWith { TabState() }
                // The rejected tab and the matched-ID history are cleared too, so nothing loaded
                // for the previous company carries over.
                _rejected.value = TabState()
                everMatchedDocumentIds.value = emptySet()
            }
        }
        viewModelScope.launch { watchStream() }
        viewModelScope.launch { watchStreamState() }
        viewModelScope.launch {
            // A new repository invalidates what the old one loaded.
            container.repository.collect { _: AoaRepository ->
                _states.value = FeedTab.entries.associateWith { TabState() }
                // Unlike the company reset, this also clears the server session summary, but
                // leaves the rejected tab and the matched-ID history as they are.
                _serverSessionSummary.value = null
            }
        }
    }

    private val _exportReady = MutableStateFlow<Card?>(null)

    val exportReady: StateFlow<com.vallevik.billscanner.aoa.model.Card?> = _exportReady.asStateFlow()
}
