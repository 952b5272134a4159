package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.NetworkUnreachable
import com.vallevik.billscanner.aoa.net.aoaJson
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * An in-memory backend that answers in the same model shapes the real server does, with an
 * optional [failureRate] fault injector.
 */
class FakeAoaRepository private constructor(
    private val random: Random,
    private var failureRate: Double,
    private val slow: Boolean,
    private val updates: MutableSharedFlow<FeedEvent>,
) : AoaRepository {
    override suspend fun upload(
        upload: DocumentUpload,
        idempotencyKey: String,
    ): DocumentAccepted {
        pause(600, 1800)
        // The failure is raised before anything is stored, so a failed upload leaves no card
        // behind.
        maybeFail("The fake server could not take the upload")
        // PDF uploads return here, before any processing card is built, stored or emitted by this
        // method.
        if (upload.mediaType == "application/pdf") return importFake(upload)
        val documentId = UUID.randomUUID().toString()
        val card = processingCard(documentId, upload.sessionId)
        // Index 0 keeps the newest card first.
        cards().add(0, card)
        // tryEmit never suspends; the card stays in the list whether or not a subscriber receives
        // the event.
        updates.tryEmit(FeedEvent.Upsert(card))
        return DocumentAccepted(
            documentId = documentId,
            status = "stored",
            pageCount = 1,
            seq = 1,
            // A 64-character stand-in digest built from the document id.
            sha256 = documentId.replace("-", "").repeat(2).take(64),
            mediaType = upload.mediaType,
            sizeBytes = upload.file.length(),
            imageUrl = "/documents/$documentId/image?page=1",
            cards = listOf(card),
        )
    }

    override fun events(session: String): Flow<FeedEvent> =
        flow {
            // Connected always comes first, even when no card changes while collecting.
            emit(FeedEvent.Connected)
            // Finish processing cards in the background while relaying every update.
            coroutineScope {
                // Each collector runs its own ripening loop, and it is cancelled together with
                // that collector.
                launch { ripen() }
                // A shared flow never completes, so this keeps the scope alive until the collector
                // is cancelled.
                updates.collect { emit(it) }
            }
        }

    private suspend fun ripen() {
        // Every four seconds, finish reading any card that is still processing.
        while (true) {
            // The wait comes first, so a new card stays processing for up to four seconds.
            delay(4_000)
            val cards = cards()
            // The loop reads a copy and writes back by the same index into the live list.
            cards.toList().forEachIndexed { i, card ->
                if (card.status != "processing") return@forEachIndexed
                // copy keeps the id, so the Upsert replaces the same card; the total pattern
                // allows up to 16 integer digits and two decimals, e.g. "3650.00" or "-12.5".
                val updated = card.copy(
                    title = "Fake vendor — LKR 3,650.00",
                    caption = "Read in Fake mode · ${today()}",
                    status = "awaiting_approval",
                    body = readBillBody(card),
                    actions = aoaJson.decodeFromString<List<CardAction>>(
                        """
            [{"id":"approve","label":"Approve","style":"primary",
              "confirm":{"title":"Post this bill to the books?","body":"LKR 3,650.00 · Fake vendor",
                         "confirm_label":"Post"}},
             {"id":"edit","label":"Edit","style":"secondary",
              "input_schema":{"type":"object","properties":{
                 "vendor_name":{"type":"string"},
                 "total":{"type":"string","pattern":"^-?[0-9]{1,16}(\\.[0-9]{1,2})?$"}}}},
             {"id":"reject","label":"Reject","style":"destructive",
              "input_schema":{"type":"object","required":["reason"],
                 "properties":{"reason":{"type":"string","maxLength":300}}}}]
        """,
                    ),
                    confidence = 0.91,
                    updatedAt = nowIso(),
                )
                cards[i] = updated
                updates.tryEmit(FeedEvent.Upsert(updated))
            }
        }
    }

    private suspend fun pause(
        fastMs: Int,
        slowMs: Int,
    ) {
        // The upper bound is exclusive, so pause(600, 1800) waits 600 to 1799 ms; fastMs must be
        // below slowMs.
        if (slow) delay(random.nextInt(fastMs, slowMs).toLong())
    }

    private fun maybeFail(message: String) {
        // At rate 0 no number is drawn; at 0.25 about one call in four fails.
        if (failureRate > 0 && random.nextDouble() < failureRate) throw NetworkUnreachable("$message. Pull to try again.")
    }

    /**
     * Sets the `value` of each entry in the body's `fields` whose `name` has a value in [payload];
     * no schema validation.
     */
    private fun applyPayload(
        body: JsonObject,
        payload: JsonObject,
    ): JsonObject {
        if (payload.isEmpty()) return body
        // A body without a fields array is returned unchanged.
        val fields = body["fields"] as? JsonArray ?: return body
        val updated =
            JsonArray(
                fields.map { element ->
                    val field = element.jsonObject
                    val name = field["name"]?.jsonPrimitive?.contentOrNullSafe()
                    val value = name?.let { payload[it] }
                    // Adding "value" replaces any existing one; entries with no name or no payload
                    // match are kept as they are.
                    if (value != null) JsonObject(field + ("value" to value)) else element
                },
            )
        return JsonObject(body + ("fields" to updated))
    }

    private fun noticeCard(
        title: String,
        message: String,
        severity: String,
    ): Card =
        Card(
            id = "notice:fake.${UUID.randomUUID()}",
            type = "notice",
            companyId = COMPANIES.first().id,
            title = title,
            status = if (severity == "warning") "info" else "done",
            body =
                buildJsonObject {
                    put("severity", JsonPrimitive(severity))
                    put("message", JsonPrimitive(message))
                    put("dismissible", JsonPrimitive(true))
                },
            actions =
                aoaJson.decodeFromString<List<CardAction>>(
                    """[{"id":"dismiss","label":"Dismiss","style":"link"}]""",
                ),
            createdAt = nowIso(),
            updatedAt = nowIso(),
        )
}
