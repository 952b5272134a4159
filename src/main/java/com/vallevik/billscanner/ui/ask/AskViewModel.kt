package com.vallevik.billscanner.ui.ask

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.AnswerBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.ui.cards.bodyOrNull
import com.vallevik.billscanner.ui.cards.withCarried
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File
import java.util.UUID

/**
 * Drives the full-screen Ask page: one capability card, a transcript of answers in place, and the
 * live typing/step indicator from the card stream.
 */
class AskViewModel(private val container: AoaContainer) : ViewModel() {

    private val _askCard = MutableStateFlow<Card?>(null)
    val askCard: StateFlow<Card?> = _askCard.asStateFlow()

    /** Transcript turns by card id (a card arriving again replaces its entry). */
    private val _turnsById = MutableStateFlow<Map<String, Card>>(emptyMap())

    /** Transcript, oldest first. */
    val turns: StateFlow<List<Card>> = _turnsById
        .map { it.values.sortedBy(::turnOrderKey) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The answer card currently streaming, if any. */
    private val _pendingId = MutableStateFlow<String?>(null)
    val pending: StateFlow<Card?> = combine(_turnsById, _pendingId) { turns, id ->
        id?.let(turns::get)?.takeIf { bodyOrNull(it, AnswerBody.serializer())?.status == "pending" }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** True while the assistant types but no token has landed yet. */
    private val _typing = MutableStateFlow(false)
    val typing: StateFlow<Boolean> = _typing.asStateFlow()

    /** Human label of the AOA step currently running. */
    private val _currentStep = MutableStateFlow<String?>(null)
    val currentStep: StateFlow<String?> = _currentStep.asStateFlow()

    /** Word-by-word answer text accumulated from AOA text-delta events. */
    private val _streamingText = MutableStateFlow("")
    val streamingText: StateFlow<String> = _streamingText.asStateFlow()

    // Only stream events for the tracked run / message are applied to the visible turn.
    private var trackedRunId: String? = null
    private var trackedMessageId: String? = null

    /** True while a question is being sent. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** A human-readable result or error to show once. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** Pull-to-refresh spinner for the transcript. */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /** Tracked-row drafts referenced by answers, by card id. */
    private val _drafts = MutableStateFlow<Map<String, Card>>(emptyMap())
    val drafts: StateFlow<Map<String, Card>> = _drafts.asStateFlow()

    /** `(cardId to actionId)` of the in-flight card action, for spinners and double-tap guard. */
    private val _cardBusy = MutableStateFlow<Pair<String, String>?>(null)
    val cardBusy: StateFlow<Pair<String, String>?> = _cardBusy.asStateFlow()

    /** True while a picked file is uploading. */
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /** Intake media types the server accepts, from the capabilities limits; empty until known. */
    private val _intakeTypes = MutableStateFlow<List<String>>(emptyList())
    val intakeTypes: StateFlow<List<String>> = _intakeTypes.asStateFlow()

    /** Server-minted id that ties the turns of one conversation together. */
    private val _conversationId = MutableStateFlow<String?>(null)
    val conversationId: StateFlow<String?> = _conversationId.asStateFlow()

    /** All Ask conversations, fetched from the server. */
    private val _threads = MutableStateFlow<List<Card>>(emptyList())
    val threads: StateFlow<List<Card>> = _threads.asStateFlow()

    /** True while the thread list is loading (drives the drawer spinner). */
    private val _threadsLoading = MutableStateFlow(false)
    val threadsLoading: StateFlow<Boolean> = _threadsLoading.asStateFlow()

    // Server's office size cap in bytes, null until known; checked before uploading.
    private var officeMaxBytes: Long? = null

    init {
        viewModelScope.launch {
            // Reload the Ask card and transcript whenever the active company changes.
            container.session.company.collect {
                // Clearing first keeps the old company's card and turns from showing while the
                // reload runs.
                _askCard.value = null
                _conversationId.value = null
                clearTurns()
                refresh()
            }
        }
        // A separate coroutine, since the company collect above never returns.
        viewModelScope.launch { watchStream() }
    }

    fun refresh() {
        viewModelScope.launch {
            try {
                // Only the first ask card is used.
                val page = container.current().feed(FeedQuery(types = listOf("ask"), limit = 1))
                _askCard.value = page.cards.firstOrNull()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLog.w(TAG, "Ask card fetch failed: ${error.message}")
            }
            // Rebuild the transcript from the server.
            loadThread(_conversationId.value, byPerson = false)
            // Fill the intake media types for the attach picker (best-effort).
            runCatching { container.current().capabilities().limits }.getOrNull()?.let { limits ->
                _intakeTypes.value = limits.intakeMediaTypes
                // On a failed capabilities fetch the previous cap and media types stay in place.
                officeMaxBytes = limits.officeMaxBytes
            }
        }
    }

    /**
     * Sends a picked file to intake; it lands as cards in the Ask thread. [file] is uploaded then
     * deleted. Office files are rejected client-side when bigger than the server's cap.
     */
    fun sendFile(file: File, name: String, mediaType: String) {
        // Set to true before the coroutine starts, so a second tap on the main thread returns
        // here.
        if (_sending.value) return
        // Office formats (everything that isn't an image or a PDF) have a server-enforced size cap.
        val isOffice = !mediaType.startsWith("image/") && mediaType != "application/pdf"
        val cap = officeMaxBytes
        // With no cap known yet, nothing is checked here and the server alone enforces the limit.
        if (isOffice && cap != null && file.length() > cap) {
            // Integer division rounds down to whole MiB, e.g. a cap of 1572864 bytes reads as "1
            // MB".
            _message.value = "That file is larger than ${cap / (1024 * 1024)} MB, the most an office " +
                "file may be."
            file.delete()
            return
        }
        _sending.value = true
        viewModelScope.launch {
            try {
                val upload = DocumentUpload(file, mediaType, kind = "intake", conversation = _conversationId.value, fileName = name)
                val response = container.current().upload(upload, UUID.randomUUID().toString())
                // Everything but answer cards joins the transcript.
                val cards = response.cards.filter { it.type != "answer" }
                cards.forEach { card ->
                    upsertTurn(card)
                    // Only the first non-null conversation_id among the returned cards is adopted,
                    // and only when no conversation is active.
                    if (_conversationId.value == null) {
                        (card.body["conversation_id"] as? JsonPrimitive)
                            ?.takeIf { it !is JsonNull }?.content
                            ?.let { _conversationId.value = it }
                    }
                }
                _message.value = "Sent $name"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLog.w(TAG, "intake upload failed: ${error.message}")
                _message.value = humanMessage(error)
            } finally {
                // The picked file is deleted whether the upload succeeded or failed.
                file.delete()
                _sending.value = false
            }
        }
    }

    /**
     * Executes one card action, then places every returned card that is already on screen.
     * One action in flight at a time.
     */
    fun act(card: Card, action: CardAction, payload: JsonObject?) {
        if (_cardBusy.value != null) return
        // Claimed before launching so a double tap is refused at the check above.
        _cardBusy.value = card.id to action.id
        viewModelScope.launch {
            try {
                val finalPayload = withCarried(action.inputSchema, payload)
                val result = container.current()
                    .act(ActionRequest(card.id, action.id, finalPayload), UUID.randomUUID().toString())
                result.cards.forEach(::placeCard)
                // With no message from the server, the banner reads "Done".
                _message.value = result.message ?: "Done"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _message.value = humanMessage(error)
            } finally {
                _cardBusy.value = null
            }
        }
    }

    /**
     * Only refreshes cards already shown as drafts or turns; a card that is new here is never
     * added.
     */
    private fun placeCard(card: Card) {
        // A draft already loaded is refreshed.
        if (_drafts.value.containsKey(card.id)) _drafts.update { it + (card.id to card) }
        // A turn already on screen refreshes where it sits.
        if (_turnsById.value.containsKey(card.id)) upsertTurn(card)
    }

    private fun fetchDrafts(ids: List<String>) {
        // Only ids not yet loaded are fetched; a failed fetch is dropped silently and retried on
        // the next answer that names them.
        val missing = ids.filterNot(_drafts.value::containsKey)
        if (missing.isEmpty()) return
        viewModelScope.launch {
            runCatching { container.current().feed(FeedQuery(cardIds = missing, limit = missing.size)) }.getOrNull()?.let { page ->
                _drafts.update { it + page.cards.associateBy(Card::id) }
            }
        }
    }

    /**
     * User-initiated reload of the current conversation from the server (the refresh button in the
     * page header). A no-op when no conversation is active yet.
     */
    fun refreshThread() {
        viewModelScope.launch { loadThread(_conversationId.value, byPerson = true) }
    }

    /**
     * Reloads this conversation's transcript from the server and merges it into the turns.
     * [byPerson] drives the pull-to-refresh spinner.
     */
    private suspend fun loadThread(id: String?, byPerson: Boolean) {
        if (id == null) return
        // Background reloads pass false so the spinner shows only for user refreshes; finally
        // always turns it off.
        _refreshing.value = byPerson
        try {
            val repo = container.current()
            // A failure here aborts the reload and is reported; the people-intake fetch below
            // fails silently. Each type is capped at 50 cards.
            repo.feed(FeedQuery(types = listOf("answer"), limit = 50, conversation = id))
                .cards.forEach(::upsertTurn)
            // People-intake turns for the same conversation (best-effort).
            runCatching {
                container.current()
                    .feed(FeedQuery(types = listOf("people_intake"), limit = 50, conversation = id))
            }.getOrNull()?.cards?.forEach(::upsertTurn)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLog.w(TAG, "Thread fetch failed: ${error.message}")
            _message.value = humanMessage(error)
        } finally {
            _refreshing.value = false
        }
    }

    /** Adds or replaces a turn. Also pre-loads any tracked-row drafts an answer references. */
    private fun upsertTurn(card: Card) {
        _turnsById.update { it + (card.id to card) }
        // Drafts are pre-loaded only for answer cards that list at least one id.
        bodyOrNull(card, AnswerBody.serializer())?.drafts?.let { ids ->
            if (card.type == "answer" && ids.isNotEmpty()) fetchDrafts(ids)
        }
        // A card whose body does not parse as an AnswerBody counts as pending, so it never clears
        // the pending turn.
        val status = bodyOrNull(card, AnswerBody.serializer())?.status ?: "pending"
        if (card.id == _pendingId.value && status != "pending") {
            _pendingId.value = null
            _typing.value = false
        }
    }

    private fun clearTurns() {
        _turnsById.value = emptyMap()
        _pendingId.value = null
        _streamingText.value = ""
        _currentStep.value = null
        _typing.value = false
        trackedRunId = null
        trackedMessageId = null
    }

    /**
     * Sort key of the transcript: when the question was asked, else when the card was created,
     * else when it was last updated.
     */
    private fun turnOrderKey(card: Card): String =
        bodyOrNull(card, AnswerBody.serializer())?.askedAt ?: card.createdAt ?: card.updatedAt

    /** Opens another conversation from the thread list (switch without leaving the page). */
    fun openThread(id: String) {
        // Reopening the active conversation keeps its transcript instead of reloading.
        if (id == _conversationId.value) return
        _conversationId.value = id
        clearTurns()
        viewModelScope.launch { loadThread(id, byPerson = false) }
    }

    /** Starts a fresh conversation (the server mints a new id on the first question). */
    fun newChat() {
        // The next question then sends a JSON null conversation id and the server starts a new
        // thread.
        _conversationId.value = null
        clearTurns()
    }

    /** Reloads the conversation list for the thread drawer. */
    fun loadThreads() {
        viewModelScope.launch {
            _threadsLoading.value = true
            try {
                val page = container.current().feed(
                    FeedQuery(types = listOf("conversation"), limit = 50),
                )
                _threads.value = page.cards
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLog.w(TAG, "Thread list fetch failed: ${error.message}")
                _message.value = humanMessage(error)
            } finally {
                _threadsLoading.value = false
            }
        }
    }

    /**
     * Sends a question to the active conversation. The body carries [_conversationId] (null on the
     * first turn). The answer card fills in over the card stream via [watchStream].
     */
    fun ask(question: String) {
        // Without an ask card carrying an "ask" action, the question is silently dropped.
        val card = _askCard.value ?: return
        val action = card.actions.firstOrNull { it.id == "ask" } ?: return
        // Blank questions and a second send while one is in flight are ignored.
        if (_busy.value || question.isBlank()) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val activeConversation = _conversationId.value
                val payload = buildJsonObject {
                    put("question", JsonPrimitive(question))
                    // The key is always present and explicitly null on a first turn.
                    put("conversation_id", activeConversation?.let { JsonPrimitive(it) } ?: JsonNull)
                }
                val result = container.current()
                    .act(ActionRequest(card.id, action.id, payload), UUID.randomUUID().toString())
                // Only the first answer card returned is tracked.
                val answer = result.cards.firstOrNull { it.type == "answer" }
                if (answer != null) {
                    val runId = answer.id.removePrefix("answer:")
                    trackedRunId = runId
                    // Seeded with the run id until an AskTyping event names the real message id.
                    trackedMessageId = runId
                    _currentStep.value = null
                    _streamingText.value = ""
                    _typing.value = false
                    // Set before upsertTurn so that an answer already past "pending" clears the
                    // pending state and typing at once.
                    _pendingId.value = answer.id
                    upsertTurn(answer)
                    // Echo the server-minted conversation id so follow-up turns join the same thread.
                    val echoed = bodyOrNull(answer, AnswerBody.serializer())?.conversationId
                    // Priority is the id the server echoes, then the one already active, then the
                    // run id, so a conversation id is always set after an accepted question.
                    _conversationId.value = echoed ?: _conversationId.value ?: runId
                } else {
                    // No answer card came back: say so.
                    _message.value = "The question was not accepted."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLog.w(TAG, "ask failed: ${error.message}")
                _message.value = humanMessage(error)
            } finally {
                _busy.value = false
            }
        }
    }

    /** Asks the server to stop the question in flight. */
    fun stop() {
        // Stop needs a pending turn still in the map that offers a "stop" action; otherwise it
        // does nothing.
        val id = _pendingId.value ?: return
        val card = _turnsById.value[id] ?: return
        val action = card.actions.firstOrNull { it.id == "stop" } ?: return
        viewModelScope.launch {
            try {
                container.current().act(ActionRequest(card.id, action.id), UUID.randomUUID().toString())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLog.w(TAG, "stop failed: ${error.message}")
                _message.value = humanMessage(error)
            }
        }
    }

    /** Clears the message banner once the UI has shown it. */
    fun messageShown() { _message.value = null }

    /** Feeds the pending answer from the card stream and the typing indicator from ephemerals. */
    private suspend fun watchStream() {
        container.events.collect { event ->
            when (event) {
                is FeedEvent.AskStep -> {
                    // Step and typing events without a run id apply to whatever turn is showing.
                    if (event.runId == null || event.runId == trackedRunId)
                        _currentStep.value = event.stepName
                }
                is FeedEvent.AskTyping -> {
                    if (event.runId == null || event.runId == trackedRunId) {
                        _typing.value = true
                        // The message id from a typing event replaces the run id that ask()
                        // seeded, so later deltas must match this id.
                        if (event.messageId != null) trackedMessageId = event.messageId
                    }
                }
                is FeedEvent.AskTextDelta -> {
                    // While trackedMessageId is null, every text delta is appended, whatever
                    // message it belongs to.
                    if (trackedMessageId == null || event.messageId == trackedMessageId) {
                        _typing.value = false
                        _streamingText.update { it + event.delta }
                    }
                }
                is FeedEvent.Upsert -> {
                    val card = event.card
                    // Answer cards go through the conversation check; other cards only refresh
                    // what is already on screen.
                    when {
                        card.type == "answer" -> applyAnswer(card)
                        else -> placeCard(card)
                    }
                }
                is FeedEvent.Removed -> {
                    // A removed card leaves the transcript, and a pending turn pointing at it is
                    // cleared.
                    _turnsById.update { it - event.cardId }
                    if (_pendingId.value == event.cardId) _pendingId.value = null
                }
                // Connection and import events do not affect this page.
                FeedEvent.Connected, is FeedEvent.Disconnected, is FeedEvent.ImportUpdated -> Unit
            }
        }
    }

    /** Accepts a pushed answer card iff it is this conversation's turn, then renders it. */
    private fun applyAnswer(card: Card) {
        // Answer card ids carry an "answer:" prefix before the run id, so "answer:r42" gives
        // "r42"; an id without the prefix is used whole.
        val runId = card.id.removePrefix("answer:")
        // The tracked turn is always accepted, even if its body has no conversation id or names
        // another conversation.
        val isVisible = card.id == _pendingId.value || runId == trackedRunId
        if (!isVisible) {
            // Not the tracked turn: accept it only when it belongs to the open conversation.
            val cardConversation = bodyOrNull(card, AnswerBody.serializer())?.conversationId
                ?: return
            if (cardConversation != _conversationId.value) return
        }
        upsertTurn(card)
    }

    private companion object {
        const val TAG = "Ask"

        fun humanMessage(error: Throwable): String = userMessage(error)
    }
}
