package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.net.userMessage
import java.time.OffsetDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Feed data: the per-tab states, the live stream and the polling fallback.
class FeedViewModel : ViewModel() {
    // Which scan session this monitors. Null for the top-level feed; when set, a
    // session_summary card for that id becomes the headline.
    private val sessionId: String? = null
    private val _serverSessionSummary = MutableStateFlow<Card?>(null)
    private val _rejected = MutableStateFlow(TabState())
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())

    private val _tab = MutableStateFlow(FeedTab.entries.first())
    private val tab: StateFlow<FeedTab> = _tab

    private val _states = MutableStateFlow(FeedTab.entries.associateWith { TabState() })
    private val _active = MutableStateFlow(false)

    // While the stream is live its messages keep the feed current; polling is only the
    // fallback for when the stream is down.
    val streamLive: StateFlow<Boolean> = bills.stream().streamLive
    private var tabCardRefetch: Job? = null
    private var pollJob: Job? = null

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
                if (_active.value && now - lastConnectRefresh >= 30_000L) {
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
            delay(20_000L)
            while (!streamLive.value) {
                if (_active.value) refresh(_tab.value, reason = "polling, stream down")
                // The stream can come up while a fetch is in flight.
                if (streamLive.value) break
                delay(20_000L)
            }
        }
    }

    // Time of the last refetch triggered by the stream coming back.
    private var lastConnectRefresh = 0L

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
    private fun receive(card: Card) {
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

    private companion object {
        fun humanMessage(e: Throwable) = e.userMessage()
    }
}
