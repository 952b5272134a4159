/*
 * Lets the user pick PDF documents, copies each into the app cache, uploads them one at a time and
 * keeps an observable list of cards for the screen. A pick flows through importUris, which copies
 * each document with copyPicked, then into upload, and each returned card lands in the shared list
 * through addOrUpdate. The list also changes from the event stream collected from init, from
 * read_pages and discard actions sent by act, and from a single poll loop that runs after uploads
 * and actions. The busy flag is shared by all of these, and act refuses to start while it is set.
 * The message and openSession values are one-shot: the screen shows them, then clears them with
 * messageShown or openSessionShown.
 */
package com.vallevik.billscanner.ui.imports

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.ImportBody
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.data.upload.ScanSession
import com.vallevik.billscanner.ui.cards.bodyOrNull
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Import cards: picks PDFs, uploads them, and keeps the cards current from the event stream,
 * polling while the stream is down and an import is still being read.
 */
class ImportViewModel(
    private val container: AoaContainer,
    private val scanSession: ScanSession,
    private val companyId: () -> String?,
) : ViewModel() {
    /**
     * Most recently touched card first; addOrUpdate keeps at most one card per id.
     */
    private val _imports = MutableStateFlow<List<Card>>(emptyList())
    val imports: StateFlow<List<Card>> = _imports.asStateFlow()

    /**
     * Each new message overwrites the previous one until messageShown sets it back to null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Set while documents are read or sent or an action runs; act returns at once while it is
     * true.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** A session to open after reading pages, until [openSessionShown] clears it. */
    private val _openSession = MutableStateFlow<String?>(null)
    val openSession: StateFlow<String?> = _openSession.asStateFlow()
    /**
     * startPolling launches a new loop only when this job is missing or finished, so at most one
     * loop runs.
     */
    private var pollJob: Job? = null

    init {
        // Collection lasts as long as viewModelScope, which is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch { watchStream() }
    }

    /** The current scan session for this company. */
    val sessionId: String get() = scanSession.current(companyId())
    /**
     * Progress text such as "Sending bill.pdf"; null when nothing is in flight.
     */
    private val _sending = MutableStateFlow<String?>(null)
    val sending: StateFlow<String?> = _sending.asStateFlow()

    /**
     * Sends files in list order, all under one session read once at the start. Each file is
     * deleted in finally whether or not it was sent, so callers must pass throwaway copies.
     * Polling starts after the last file.
     */
    fun upload(files: List<java.io.File>) {
        if (files.isEmpty()) return
        _busy.value = true
        viewModelScope.launch {
            val session = scanSession.current(companyId())
            for (file in files) {
                _sending.value = "Sending ${file.name}"
                try {
                    AppLog.i("Import", "Import: POST /documents ${file.name}, ${file.length()} bytes")
                    // The request runs to completion even if viewModelScope is cancelled while it
                    // is in flight.
                    val response = withContext(NonCancellable) {
                        container.current().upload(
                            DocumentUpload(
                                file = file,
                                mediaType = "application/pdf",
                                kind = "bill",
                                sessionId = session,
                            ),
                            idempotencyKey = UUID.randomUUID().toString(),
                        )
                    }
                    val card = response.cards.firstOrNull { it.type == "import" }
                    AppLog.i(
                        "Import",
                        "Import: ${file.name} answered ${response.status}, document ${response.documentId}, card ${card?.id}",
                    )
                    // Example: a duplicate whose response holds no cards gives "bill.pdf was
                    // imported before". If the response holds some other card, its title is shown
                    // instead.
                    when {
                        card != null -> {
                            addOrUpdate(card)
                            if (response.isDuplicate) {
                                _message.value = "${file.name} was imported before; this is that import"
                            }
                        }

                        else -> _message.value = response.cards.firstOrNull()?.title
                            ?: if (response.isDuplicate) "${file.name} was imported before" else "${file.name} was sent, but no import came back"
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation is not reported as a failed import.
                    throw e
                } catch (e: Exception) {
                    AppLog.w("Import", "Import upload failed: ${e.javaClass.simpleName}: ${e.message}")
                    _message.value = "${file.name} was not imported: ${humanMessage(e)}"
                } finally {
                    file.delete()
                }
            }
            _sending.value = null
            _busy.value = false
            // Returns at once if no held card is still being read.
            startPolling(session)
        }
    }

    /**
     * Reads every pick before anything is sent. A document that cannot be read is skipped with a
     * message, and the others still go on; if all fail, upload gets an empty list and returns
     * immediately.
     */
    fun importUris(resolver: ContentResolver, cacheDir: java.io.File, uris: List<Uri>) {
        AppLog.i("Import", "Import: ${uris.size} PDF(s) picked")
        if (uris.isEmpty()) return
        _busy.value = true
        viewModelScope.launch {
            val copied = ArrayList<java.io.File>()
            for (uri in uris) {
                val name = displayName(resolver, uri)
                _sending.value = "Reading $name"
                try {
                    // Content provider and disk reads run off the main thread.
                    val file = withContext(Dispatchers.IO) {
                        copyPicked(resolver, uri, cacheDir, name)
                    }
                    AppLog.i("Import", "Import: read $name, ${file.length()} bytes")
                    copied.add(file)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppLog.w("Import", "Import: could not read $name: ${e.javaClass.simpleName}: ${e.message}")
                    // ImportFileException texts are already user-facing; any other error gets the
                    // generic wording.
                    _message.value =
                        (e as? ImportFileException)?.message
                            ?: "Could not open $name on this phone, so it was not sent. Try choosing it again."
                }
            }
            // upload sets busy again straight away when it has files to send.
            _busy.value = false
            _sending.value = null
            upload(copied)
        }
    }

    /**
     * Each inner list is one group of page numbers, so [[1,2],[3]] is sent as
     * {"groups":[[1,2],[3]]}. Does nothing if the card offers no read_pages action.
     */
    fun readPages(card: Card, groups: List<List<Int>>) {
        val action = card.actions.firstOrNull { it.id == "read_pages" } ?: return
        act(
            card,
            action.id,
            buildJsonObject {
                put("groups", JsonArray(groups.map { group -> JsonArray(group.map { JsonPrimitive(it) }) }))
            },
            onSuccess = { result ->
                val body = result.bodyOrNull(ImportBody.serializer())
                (body?.sessionId ?: result.sessionId)?.let { _openSession.value = it }
            },
        )
    }

    fun openSessionShown() {
        _openSession.value = null
    }

    fun discard(card: Card) {
        val action = card.actions.firstOrNull { it.id == "discard" } ?: return
        // Discard carries an empty JSON object as its payload.
        act(card, action.id, kotlinx.serialization.json.JsonObject(emptyMap()))
    }

    fun messageShown() {
        _message.value = null
    }

    private fun act(
        card: Card,
        actionId: String,
        payload: JsonObject,
        onSuccess: (Card) -> Unit = {},
    ) {
        // A tap while busy is dropped without any message.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val result = container.current().act(
                    ActionRequest(card.id, actionId, payload),
                    UUID.randomUUID().toString(),
                )
                // onSuccess runs only when the response contains the same card id.
                result.cards.firstOrNull { it.id == card.id }?.let {
                    addOrUpdate(it)
                    onSuccess(it)
                }
                // A null result message clears whatever message was showing.
                _message.value = result.message
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w("Import", "$actionId on ${card.id} failed: ${e.message}")
                _message.value = humanMessage(e)
            } finally {
                _busy.value = false
                // Runs on success and on failure, using the session id read afresh from
                // scanSession.
                startPolling(sessionId)
            }
        }
    }

    private fun addOrUpdate(card: Card) {
        // Example: with [A, B], an updated B gives [B', A].
        _imports.update { current -> listOf(card) + current.filter { it.id != card.id } }
    }

    private suspend fun watchStream() {
        // Upserts of other card types are ignored; ImportUpdated only carries an id, so the card
        // is re-read.
        container.events.collect { event ->
            when (event) {
                is FeedEvent.Upsert -> if (event.card.type == "import") addOrUpdate(event.card)
                is FeedEvent.ImportUpdated -> refetchImport(event.cardId)
                else -> {}
            }
        }
    }

    /** Re-reads a card the stream reports as changed, if it is one already held. */
    private suspend fun refetchImport(cardId: String) {
        // Ids not already in the list are ignored, so this path never adds new cards.
        if (_imports.value.none { it.id == cardId }) return
        try {
            val page = container.current().feed(FeedQuery(cardIds = listOf(cardId)))
            // An empty page leaves the held card as it is.
            page.cards.firstOrNull()?.let(::addOrUpdate)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // A 404 means the card is gone: it leaves the list and is not logged. Other failures
            // are logged and the held card is kept.
            if (e.statusCode == 404) {
                _imports.update { current -> current.filter { it.id != cardId } }
            } else {
                AppLog.w("Import", "Import refetch failed: ${e.message}")
            }
        } catch (e: Exception) {
            AppLog.w("Import", "Import refetch failed: ${e.message}")
        }
    }

    /**
     * Re-reads the session's imports while the stream is down; stops by itself once no import
     * is still being read.
     */
    private fun startPolling(sessionId: String) {
        // A call while a loop is running is ignored even with a different sessionId; the running
        // loop keeps its own.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                // Checked before every wait, so the loop ends once no held card has a status in
                // ACTIVE_STATUSES.
                val stillReading = _imports.value.any {
                    it.bodyOrNull(ImportBody.serializer())?.status in ACTIVE_STATUSES
                }
                if (!stillReading) return@launch
                delay(POLL_EVERY_MS)
                // While the stream is live the loop only waits and checks again, leaving updates
                // to stream events.
                if (!container.streamLive.value) {
                    try {
                        // Reads at most 20 import cards for the session and merges each into the
                        // list.
                        val page = container.current().feed(FeedQuery(types = listOf("import"), session = sessionId, limit = 20))
                        page.cards.forEach(::addOrUpdate)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        AppLog.w("Import", "Import poll failed: ${e.message}")
                    }
                }
            }
        }
    }

    override fun onCleared() {
        // Stops the poll loop along with the rest of the scope's work.
        pollJob?.cancel()
    }

    companion object {
        private const val TAG = "Import"
        /**
         * Fifteen seconds between checks.
         */
        private const val POLL_EVERY_MS = 15_000L

        fun humanMessage(error: Throwable): String = com.vallevik.billscanner.aoa.net.userMessage(error)

        /** The picked document's display name with slashes replaced; "document.pdf" when there is none. */
        fun displayName(resolver: ContentResolver, uri: Uri): String {
            // A failing query becomes null, so the name falls back to the last path segment of the
            // uri.
            val queried = runCatching {
                resolver.query(
                    uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                    null, null, null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull()
            // Example: "bills/june.pdf" becomes "bills_june.pdf", and a blank name becomes
            // "document.pdf".
            val last = queried ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document.pdf"
            return last.replace('/', '_')
                .takeIf { it.isNotBlank() } ?: "document.pdf"
        }

        /**
         * Copies the picked document into the cache and checks that it is a non-empty PDF;
         * throws [ImportFileException] otherwise.
         */
        fun copyPicked(
            resolver: ContentResolver,
            uri: Uri,
            cacheDir: java.io.File,
            name: String,
        ): java.io.File {
            // A random subdirectory keeps two picks with the same name from overwriting each
            // other.
            val directory = java.io.File(cacheDir, "imports/${UUID.randomUUID()}")
            directory.mkdirs()
            // "scan" becomes "scan.pdf"; "A.PDF" is kept as is.
            val file = java.io.File(directory, if (name.endsWith(".pdf", ignoreCase = true)) name else "$name.pdf")
            val input = resolver.openInputStream(uri)
                ?: throw ImportFileException("Could not open $name on this phone, so it was not sent.")
            // Both streams are closed by use, even when the copy throws.
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            if (file.length() == 0L) {
                file.delete()
                throw ImportFileException("$name is empty, so it was not sent.")
            }
            // A file shorter than five bytes leaves zero bytes in the buffer, so it fails the
            // check below.
            val magic = ByteArray(5).also { file.inputStream().use { input -> input.read(it) } }
            // Compares against the ASCII "%PDF-" header that every PDF starts with.
            if (!magic.contentEquals("%PDF-".toByteArray())) {
                file.delete()
                throw ImportFileException("$name is not a PDF, so it was not sent.")
            }
            return file
        }
    }
}
