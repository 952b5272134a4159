package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Me
import com.vallevik.billscanner.aoa.net.AoaApi
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.SseClient
import com.vallevik.billscanner.aoa.net.SseMessage
import com.vallevik.billscanner.aoa.net.aoaJson
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Implements [AoaRepository] over the HTTP API client and the SSE stream
 * client.
 *
 * [events] is the live feed: one connection per session while collection
 * runs, reconnecting with a 1 s -> 15 s backoff when the stream drops or
 * closes.
 */
class RealAoaRepository(
    private val api: AoaApi,
    private val sse: SseClient,
) : AoaRepository {

    override suspend fun health(): Health = api.health()

    override suspend fun capabilities(): Capabilities = api.capabilities()

    override suspend fun me(): Me = api.me()

    override suspend fun companies(): List<Company> = api.companies()

    override suspend fun feed(query: FeedQuery): FeedPage = api.feed(query)

    override suspend fun act(request: ActionRequest, idempotencyKey: String): ActionResult =
        api.postAction(request, idempotencyKey)

    override suspend fun upload(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted =
        api.createDocument(upload, idempotencyKey)

    override suspend fun imageModel(urlOrPath: String): Any =
        api.absolute(urlOrPath)

    override suspend fun fetchBytes(urlOrPath: String): ByteArray =
        api.getBytes(urlOrPath)

    override fun events(session: String?): Flow<FeedEvent> = flow {
        var attempt = 0
        var lastEventId: String? = null
        // The loop ends only when the collecting coroutine is cancelled; neither a server close
        // nor an error stops it.
        while (currentCoroutineContext().isActive) {
            try {
                api.streamUrl(session).let { url ->
                    val mark = TimeSource.Monotonic.markNow()
                    // The URL and auth headers are fetched again on every attempt, so each
                    // reconnect uses current values.
                    sse.messages(url, api.authHeaders(), lastEventId)
                        .collect { message ->
                            when (message) {
                                // Emitted on every successful connection, so consumers see a
                                // Connected and Disconnected pair for each attempt.
                                SseMessage.Open -> emit(FeedEvent.Connected)
                                is SseMessage.Frame -> {
                                    // Kept across reconnects so the next connection resumes after
                                    // the last frame seen. It is recorded before parsing, so a
                                    // frame with an id but an unreadable payload still advances
                                    // the resume point.
                                    message.id?.let { lastEventId = it }
                                    toFeedEvent(message)?.let { emit(it) }
                                }
                            }
                        }
                    // The flow completed without an error: the server ended the
                    // stream. Log it so it is distinguishable from a drop, then
                    // reconnect; a stream that stayed up long enough resets the backoff.
                    val elapsed = mark.elapsedNow()
                    AppLog.i(TAG, "Stream closed by the server after $elapsed")
                    // Only a clean close can reset the backoff; a thrown drop keeps escalating
                    // however long the stream was up. After a reset the next wait is 1 s, and the
                    // following one is 2 s.
                    if (elapsed >= STABLE_AFTER) attempt = 0
                    emit(FeedEvent.Disconnected("The stream closed"))
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate: the generic catch below would otherwise swallow it,
                // emit Disconnected and keep reconnecting after the collector has gone.
                throw e
            } catch (e: Exception) {
                // An error raised while the scope is being cancelled rethrows here instead of
                // being reported as a drop and retried.
                currentCoroutineContext().ensureActive()
                AppLog.w(TAG, "Stream dropped: ${e.message}")
                emit(FeedEvent.Disconnected(e.message))
            }
            // Reconnect with backoff → cap: 1 s, 2 s, 4 s, 8 s, 15 s.
            delay(backoffMs(attempt))
            // Incremented after the delay, so the first reconnect waits backoffMs(0) = 1 s and the
            // fifth waits 15 s.
            attempt += 1
        }
    }

    /**
     * Translate one frame into a typed event, or null for frames the feed does
     * not render, unknown CUSTOM names and unreadable payloads.
     */
    private fun toFeedEvent(frame: SseMessage.Frame): FeedEvent? {
        // Malformed JSON drops the frame silently rather than failing the stream.
        val root = runCatching { aoaJson.decodeFromString<JsonObject>(frame.data) }
            .getOrNull() ?: return null
        // The `event:` line leads; fall back to the payload `type` if absent.
        val type = frame.event ?: root["type"]?.jsonPrimitive?.content
        // A frame with neither an `event:` line nor a payload `type` falls through to null.
        return when (type) {
            "CUSTOM" -> {
                // A CUSTOM frame whose `value` is missing or not an object is dropped.
                val value = root["value"] as? JsonObject ?: return null
                when (root["name"]?.jsonPrimitive?.content) {
                    "card_created", "card_updated" ->
                        FeedEvent.Upsert(
                            runCatching { aoaJson.decodeFromJsonElement(Card.serializer(), value) }
                                .onFailure { AppLog.w(TAG, "Unreadable card on the stream: ${it.message}") }
                                .getOrNull() ?: return null,
                        )
                    "card_removed" -> FeedEvent.Removed(value["id"]?.jsonPrimitive?.content ?: return null)
                    "import_updated" -> FeedEvent.ImportUpdated(value["id"]?.jsonPrimitive?.content ?: return null)
                    "typing" -> FeedEvent.AskTyping(
                        value["run_id"]?.jsonPrimitive?.content,
                        value["message_id"]?.jsonPrimitive?.content,
                    )
                    else -> null
                }
            }
            "STEP_STARTED" -> FeedEvent.AskStep(
                root["run_id"]?.jsonPrimitive?.content,
                root["step_name"]?.jsonPrimitive?.content ?: return null,
            )
            "TEXT_MESSAGE_CONTENT" -> FeedEvent.AskTextDelta(
                root["message_id"]?.jsonPrimitive?.content ?: return null,
                root["delta"]?.jsonPrimitive?.content ?: return null,
            )
            else -> null
        }
    }

    private companion object {
        const val TAG = "Stream"

        /** A stream that the server closes after at least this long counts as stable and resets the backoff. */
        val STABLE_AFTER = Duration.parse("30s")

        /** 1 s, 2 s, 4 s, 8 s, then hold at 15 s; a negative attempt counts as 0. */
        fun backoffMs(attempt: Int): Long =
            if (attempt <= 0) 1_000L else if (attempt >= 4) 15_000L else 1_000L shl attempt
    }
}
