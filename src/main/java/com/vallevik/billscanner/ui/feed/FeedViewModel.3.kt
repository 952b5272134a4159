package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.userMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedViewModel(
    private val container: AoaContainer,
) : ViewModel() {

    /**
     * "dm-" plus 10 characters, 13 in all, sent with every feed query.
     */
    private val sessionId = "dm-" + UUID.randomUUID().toString().take(10)
    private val _showingRejected = MutableStateFlow(false)
    private val _rejected = MutableStateFlow(TabState())
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val tab: StateFlow<FeedTab> = MutableStateFlow(FeedTab.TO_APPROVE)
    private val _states = MutableStateFlow<Map<FeedTab, TabState>>(FeedTab.values().associateWith { TabState() })

    val counts: StateFlow<Map<String, Int>> = _counts.asStateFlow()
    val states: StateFlow<Map<FeedTab, TabState>> = _states.asStateFlow()
    val rejected: StateFlow<TabState> = _rejected.asStateFlow()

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
    private suspend fun refreshRejected(byPerson: Boolean = false) {
        // Without a company nothing changes, loadedOnce stays false and the next opening tries
        // again.
        if (container.session.company.value == null) return
        // The full loading state shows only before any first load; refreshing is set only when
        // byPerson is true.
        _rejected.update { it.copy(refreshing = byPerson, loading = !it.loadedOnce, error = null) }
        try {
            val page = container.current().feed(
                FeedQuery(status = listOf(REJECTED_VALUE), sessionId = sessionId, limit = 25),
            )
            // Each page replaces the whole counts map.
            _counts.value = page.counts
            _rejected.value = TabState(
                cards = page.cards,
                cursor = page.nextCursor,
                hasMore = page.hasMore,
                total = page.counts[REJECTED_VALUE] ?: page.cards.size,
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
                    FeedQuery(status = listOf(REJECTED_VALUE), sessionId = sessionId, cursor = s.cursor, limit = 25),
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
                        total = page.counts[REJECTED_VALUE] ?: merged.size,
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

    private companion object {
        /** Server status of the rejected tab. */
        private const val REJECTED_VALUE = "REJECTED"

        /** Readable message for an error. */
        fun humanMessage(error: Throwable): String = error.userMessage()
    }
}
