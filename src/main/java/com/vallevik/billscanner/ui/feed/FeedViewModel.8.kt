package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FileLinkBody
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.data.upload.UploadQueue
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.cards.withCarried
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class FeedViewModel(
    private val container: AoaContainer,
    private val sessionId: String,
    private val uploads: UploadQueue?,
) : ViewModel() {

    /** The declined cards, kept apart from the per-tab windows. */
    private val _rejected = MutableStateFlow(TabState())

    private val _tab = MutableStateFlow(FeedTab.entries.first())

    /** Per-tab server state plus the paging window we have fetched. */
    private val _states = MutableStateFlow<Map<FeedTab, TabState>>(emptyMap())

    /** The answer card being edited inline, and the action it will send. */
    private val _editing = MutableStateFlow<Pair<Card, CardAction>?>(null)

    /** One-line feedback after an action. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** Which (card, action) is mid-flight. */
    private val _busy = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * One idempotency key per user intent, per (card, action): it is reused until the server
     * answers, then dropped so a fresh tap of the same action gets a new one.
     */
    private val idempotencyKeys = mutableMapOf<String, String>()

    /** An export card that just arrived in an action's answer. */
    private val _exportReady = MutableStateFlow<Card?>(null)

    private companion object {
        fun humanMessage(error: Throwable): String = error.userMessage()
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
        viewModelScope.launch { uploads.retry(pending) }
    }

    fun discardUpload(pending: PendingUpload) {
        val uploads = uploads ?: return
        viewModelScope.launch { uploads.discard(pending) }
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
}
