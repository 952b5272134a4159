package com.vallevik.billscanner.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.ui.cards.withCarried
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Operator inbox for one group of card [types], with search, server-supplied
 * filter chips and the cards' typed actions inline (the action payload is built
 * with [withCarried]). [afterAction] runs after an action succeeds so the host
 * can refresh its own state.
 */
class CardsViewModel(
    private val container: AoaContainer,
    private val types: List<String>,
    private val afterAction: () -> Unit = {},
    /** Deep-link to one card: the feed then asks for just this card
     *  ([FeedQuery.card]). null = the normal filtered inbox. */
    private val cardId: String? = null,
    /** When set, the free-text [query] and the chosen filters are routed to THIS
     *  type only — the other types fetch unfiltered — so one shared search box can
     *  drive a whole tab. null: no type gets the query or the chosen filters. */
    private val searchType: String? = null,
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /** Selected filter chip values; empty = no chip filter. Toggling one reloads the feed. */
    private val _chosen = MutableStateFlow<List<String>>(emptyList())
    val chosen: StateFlow<List<String>> = _chosen.asStateFlow()

    /** Latest non-empty filter options the server sent with a feed page. */
    private val _filterOptions = MutableStateFlow<Map<String, List<Map<String, String>>>>(emptyMap())
    val filterOptions: StateFlow<Map<String, List<Map<String, String>>>> = _filterOptions.asStateFlow()

    private val _cards = MutableStateFlow<List<Card>>(emptyList())
    val cards: StateFlow<List<Card>> = _cards.asStateFlow()

    // Starts true because init calls load() immediately.
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** (card id, action id) currently in flight — at most one act at a time. */
    private val _busy = MutableStateFlow<Pair<String?, String?>?>(null)
    val busy: StateFlow<Pair<String?, String?>?> = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private var searchJob: Job? = null
    private var loadJob: Job? = null

    init {
        load()
    }

    /** Debounced search — reloads the feed when the box is idle ~400ms. */
    fun setQuery(q: String) {
        _query.value = q
        // Cancelling the pending job means only the last change within 400ms triggers a fetch;
        // earlier ones are dropped during their delay.
        searchJob?.cancel()
        searchJob = viewModelScope.launch { delay(400); load() }
    }

    /** Toggle a filter chip and reload. */
    fun toggle(value: String) {
        // Adds the value if absent and removes it if present, so a chip never appears twice in the
        // list.
        _chosen.value = if (value in _chosen.value) _chosen.value - value else _chosen.value + value
        load()
    }

    /** Reset every filter (search + chips) and reload. */
    fun clear() {
        // Both are reset before the single reload, so one fetch covers both changes.
        _query.value = ""
        _chosen.value = emptyList()
        load()
    }

    /**
     * Fetches the cards: just [cardId] when set, one page when [types] is empty,
     * else one page per type in turn, keeping only the cards of that type. A page's
     * non-empty `filterOptions` replace [filterOptions]. Failures surface via [message].
     */
    fun load() {
        _loading.value = true
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val repo = container.current()
                // A blank or whitespace-only box sends no query at all rather than an empty one.
                val q = _query.value.trim().ifEmpty { null }
                // On failure this assignment never happens, so the previous cards stay on screen
                // and only the message changes.
                _cards.value = when {
                    // Deep-link mode — fetch exactly this card.
                    cardId != null ->
                        repo.feed(FeedQuery(
                            card = cardId, limit = 1,
                        )).cards
                    // No types → one unfiltered feed.
                    types.isEmpty() ->
                        repo.feed(FeedQuery(
                            limit = 50,
                        )).cards
                    else -> {
                val fetched = mutableListOf<Card>()
                for (t in types) {
                    // The free-text query + the chosen filters go only to the
                    // selected type.
                    val mine = t == searchType
                    val page = repo.feed(FeedQuery(
                        types = listOf(t), limit = 100,
                        q = if (mine) q else null,
                        filters = if (mine) _chosen.value else emptyList(),
                    ))
                    // Options are overwritten per type in order, so with types [a, b] both sending
                    // options, b's remain. An empty or null map keeps the last chips.
                    page.filterOptions?.takeIf { it.isNotEmpty() }
                        ?.let { _filterOptions.value = it }
                    // Keep only the requested type so a card never lands in the wrong tab.
                    fetched += page.cards.filter { it.type == t }
                }
                // Up to 100 cards per type, concatenated in the order of types.
                fetched
                    }
                }
            } catch (ce: CancellationException) {
                throw ce  // structured concurrency — never swallow cancellation
            } catch (e: Exception) {
                AppLog.w(TAG, "Cards ${types.joinToString()} fetch failed: ${e.message}")
                _message.value = messageOf(e)
            } finally {
                // Runs on success, failure and cancellation; a load cancelled by a newer one leaves
                // the spinner to it.
                if (isActive) _loading.value = false
            }
        }
    }

    fun act(card: Card, action: CardAction, payload: JsonObject?) {
        // One action at a time.
        if (_busy.value != null) {
            _message.value = "Still working on the last action — try again in a moment."
            return
        }
        // Set before launching, on the caller's thread, so a second tap arriving before the
        // coroutine starts is already rejected.
        _busy.value = card.id to action.id
        viewModelScope.launch {
            try {
                // Each action is sent with a fresh random key.
                val result = container.current().act(
                    ActionRequest(card.id, action.id, withCarried(action.inputSchema, payload)),
                    UUID.randomUUID().toString(),
                )
                _message.value = result.message ?: "Done"
                // load() only launches a coroutine, so afterAction runs without waiting for the
                // reload to finish.
                load()
                afterAction()
            } catch (ce: CancellationException) {
                throw ce  // structured concurrency — never swallow cancellation
            } catch (e: Exception) {
                AppLog.w(TAG, "Action ${action.id} failed: ${e.message}")
                _message.value = messageOf(e)
            } finally {
                // Cleared in finally so a failed action does not block all later actions.
                _busy.value = null
            }
        }
    }

    // Called once the UI has shown the message, so it is not shown again.
    fun messageShown() { _message.value = null }

    private companion object {
        const val TAG = "Cards"
        fun messageOf(e: Exception): String = e.userMessage()
    }
}
