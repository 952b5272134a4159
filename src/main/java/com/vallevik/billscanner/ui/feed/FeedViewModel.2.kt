package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.FeedTotal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FeedViewModel(
    private val container: AoaContainer,
    private val sessionId: String?
) : ViewModel() {

    private val _byTab = MutableStateFlow(false)

    private val byTab: Boolean get() = _byTab.value

    // ---- selection ----

    private val _selection = MutableStateFlow<Set<String>>(emptySet())
    /** Totals for the current selection; empty while loading. */
    private val _selectionTotals = MutableStateFlow<List<FeedTotal>>(emptyList())
    private var selectionTotalJob: Job? = null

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
                delay(350) // debounce
                val filter = filterFor(currentTab).takeIf { currentTab.filterable }
                val repo = container.current()
                val base = currentTab.query(sessionId = sessionId, filter = filter)
                // Totals for exactly the selected cards, at most 200 ids.
                val q = base.copy(limit = 1, cardIds = ids.take(200))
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

    private val _exports = MutableStateFlow(TabState())
    val exports: StateFlow<TabState> = _exports
    private val _openTabs = MutableStateFlow<List<String>>(emptyList())
    val openTabs: StateFlow<List<String>> = _openTabs
    val answersByTab: StateFlow<Boolean> = _byTab
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val counts: StateFlow<Map<String, Int>> = _counts

    private val _tab = MutableStateFlow(FeedTab.CONFIRM)
    val tab: StateFlow<FeedTab> = _tab

    private val _states = MutableStateFlow(FeedTab.entries.associateWith { TabState() })
    val states: StateFlow<Map<FeedTab, TabState>> = _states

    private val _streamLive = MutableStateFlow(false)
    val streamLive: StateFlow<Boolean> = _streamLive

    /** Card currently being edited, and the action it is edited for. */
    private val _editing = MutableStateFlow<Pair<Card, CardAction>?>(null)
    val editing: StateFlow<Pair<Card, CardAction>?> = _editing

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    private val _busy = MutableStateFlow<Pair<String, String>?>(null)
    val busy: StateFlow<Pair<String, String>?> = _busy

    private val _active = MutableStateFlow(false)

    /** Refreshes the feed the first time the screen comes to the front. */
    fun onActive() {
        // Later calls return at once, so the first refresh happens only once per ViewModel.
        if (_active.value) return
        _active.value = true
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

    private suspend fun refreshSessionSummary() {
        val sessionId = sessionId ?: return
        (container).session.company.value ?: return
        try {
            val page = container.current().feed(
                FeedQuery(kinds = listOf("session_summary"), sessionId = sessionId, limit = 1)
            )
            // An empty page leaves the current summary as it is.
            page.cards.firstOrNull()?.let { receiveSessionSummary(it) }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { AppLog.w("Feed", "Session summary fetch failed: ${e.message}") }
    }

    /** Reloads the per-tab counts. */
    private suspend fun refreshCounts() {
        (container).session.company.value ?: return
        // The limit is 1 because only the counts are used, not the cards.
        try { _counts.value = container.current().feed(FeedQuery(limit = 1)).counts
        } catch (e: CancellationException) { throw e } catch (e: Exception) { AppLog.w("Feed", "Refreshing tab counts failed: ${e.message}") }
    }
}
