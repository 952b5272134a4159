package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.data.upload.UploadQueue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * State and actions for the Feeds screen.
 */
class FeedViewModel(
    val container: AoaContainer,
    val sessionId: String,
    val uploads: UploadQueue? = null,
    ) : ViewModel() {

    private val _selection = MutableStateFlow<Set<String>>(emptySet())
    private val _openTabs = MutableStateFlow<List<String>>(emptyList())
    private val _byTab = MutableStateFlow(false)
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val _tab = MutableStateFlow(FeedTab.TO_CHECK)
    val tab: StateFlow<FeedTab> = _tab.asStateFlow()
    private val _states = MutableStateFlow(FeedTab.entries.associateWith { TabState() })
    /**
     * Latest refresh token per tab; a refresh whose token is no longer the latest drops its result
     * or error.
     */
    private val inFlight = mutableMapOf<FeedTab, Int>()

    private suspend fun refresh(tab: FeedTab, byPerson: Boolean = false, why: String = "unnamed") {
        // The token is bumped before the company check, so a signed-out refresh also voids any
        // load still running for this tab.
        val token = (inFlight[tab] ?: 0) + 1
        inFlight[tab] = token
        // With no company there is nothing to load; clear the spinners and error and keep the
        // existing cards.
        if (container.session.company.value == null) {
            update(tab) { it.copy(loading = false, pulling = false, error = null) }
            return
        }
        // The spinner shows only until a tab's first load; `pulling` follows a user pull-to-refresh.
        update(tab) { it.copy(loading = !it.loadedOnce, pulling = byPerson, error = null) }
        try {
            val rawFilter = filterFor(tab)
            val filter = if (tab.filterable) rawFilter else null
            val repo = container.current()
            val q = tab.query(sessionId = sessionId, filter = filter)
            val page = repo.feed(q)
            // Check before touching any state, so an older response never overwrites counts or
            // cards from a newer refresh.
            if (inFlight[tab] != token) return   // superseded
            _counts.value = page.counts
            applyTabCounts(page)
            // Adopt the server's tab list only when the page carries one.
            page.tabs?.let { _openTabs.value = it }
            AppLog.i("Feed", "Feed ${tab.name} ($why): ${page.cards.size} card(s)" + (if (page.hasMore) ", more to come" else ""))
            update(tab) {
                TabState(
                    cards = page.cards,
                    cursor = page.nextCursor,
                    hasMore = page.hasMore,
                    // Prefer the server's per-tab count, then `counts[countKey]`, then the loaded page size.
                    listCount = tab.wireTab?.let { page.tabCounts?.get(it) } ?: tab.countKey?.let { page.counts[it] } ?: page.cards.size,
                    listCountCapped = tab.countKey == null && page.hasMore,
                    loadedOnce = true,
                    jobCount = if (filter?.active == true) tab.countKey?.let { page.filteredCounts?.get(it) } else null,
                    health = if (tab == FeedTab.TO_CHECK) page.health?.get("local_model") else null,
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
            AppLog.w("Feed", "Feed ${tab.name} ($why) failed: ${e.message}")
            val isForbidden = e is ApiException && e.statusCode == 403
            // A 403 marks the tab forbidden instead of showing an error message.
            update(tab) { it.copy(loading = false, pulling = false, error = if (isForbidden) null else humanMessage(e), forbidden = isForbidden, loadedOnce = true) }
        }
    }

    /** When the server returns `tab_counts`, populate every tab's pill count in one shot. */
    private fun applyTabCounts(page: FeedPage) {
        val tc = page.tabCounts ?: return
        // Once any page carries tab_counts this stays true; nothing shown here resets it.
        _byTab.value = true
        _states.update { old ->
            old.mapValues { (tab, state) ->
                val wire = tab.wireTab
                // Tabs without a wire name, or missing from tab_counts, keep their previous count.
                if (wire == null) state
                else tc[wire]?.let { state.copy(listCount = it) } ?: state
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
                        listCount = tab.wireTab?.let { page.tabCounts?.get(it) } ?: tab.countKey?.let { page.counts[it] } ?: merged.size,
                        listCountCapped = tab.countKey == null && page.hasMore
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

    private companion object {
        /** Turns an error into a message for the user. */
        fun humanMessage(error: Throwable): String = userMessage(error)
    }
}
