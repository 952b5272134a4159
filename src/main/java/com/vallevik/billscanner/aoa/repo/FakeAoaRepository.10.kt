package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.aoaJson
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FakeAoaRepository : AoaRepository {

    // ---------- Actions ----------

    /** Stop the read: the card fails with a "cancelled" reason and offers
     * Keep for later / Discard / Read again. */
    private suspend fun cancelReadFake(card: Card): ActionResult {
        val now = nowIso()
        val body = withStage(card.body, "READ_FAILED").let {
            // Dropping "reading" keeps the card from carrying both a reading and a read_failed
            // block at once.
            val withoutReading = it - "reading"
            JsonObject(withoutReading + ("read_failed" to buildJsonObject {
                put("reason", "cancelled")
                put("stopped", "asking")
                put("message", "Stopped. Discard this bill, or keep it for later.")
            }))
        }
        val updated = card.copy(
            status = "failed",
            body = body,
            actions = aoaJson.decodeFromString(ListSerializer(CardAction.serializer()), """
            [{"id":"keep_for_later","label":"Keep for later","style":"primary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}}},
             {"id":"delete","label":"Discard","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}},
              "confirm":{"title":"Delete this bill?",
                         "body":"The photograph and its history are kept; the bill leaves every tab.",
                         "confirm_label":"Delete"}},
             {"id":"rescan","label":"Read again","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,
                "properties":{"escalate":{"type":"boolean","title":"Use the stronger model","default":false}}}}]
        """),
            updatedAt = now,
        )
        replaceCard(updated)
        updates.tryEmit(FeedEvent.Upsert(updated))
        return ActionResult("applied", "Stopped.", listOf(updated))
    }

    /** Keep the stopped bill: mark it kept and offer Read again and Delete. */
    private suspend fun keepForLaterFake(card: Card): ActionResult {
        // A missing or non-object read_failed falls back to an empty object, so keeping still
        // succeeds.
        val readFailed = (card.body["read_failed"] as? JsonObject) ?: JsonObject(emptyMap())
        // Map plus overwrites the existing key, so "stopped" changes from "asking" to "kept" and
        // all other read_failed fields stay.
        val body = JsonObject(card.body + ("read_failed" to JsonObject(
            readFailed + ("stopped" to JsonPrimitive("kept")) + ("kept_at" to JsonPrimitive(nowIso())))))
        val updated = card.copy(
            body = body,
            actions = aoaJson.decodeFromString(ListSerializer(CardAction.serializer()), """
            [{"id":"rescan","label":"Read again","style":"primary",
              "input_schema":{"type":"object","additionalProperties":false,
                "properties":{"escalate":{"type":"boolean","title":"Use the stronger model","default":false}}}},
             {"id":"delete","label":"Delete","style":"secondary",
              "confirm":{"title":"Delete this bill?"}}]
        """),
            updatedAt = nowIso(),
        )
        replaceCard(updated)
        updates.tryEmit(FeedEvent.Upsert(updated))
        return ActionResult("applied", "Kept for later.", listOf(updated))
    }

    /** Read again: the card goes back to reading with a fresh first attempt
     * and no actions. */
    private suspend fun rescanFake(card: Card): ActionResult {
        val now = nowIso()
        val queued = buildJsonObject {
            put("queued_at", now)
            put("started_at", now)
            put("elapsed_s", 0)
            put("attempt", 1)
            put("max_attempts", 3)
        }
        val updated = card.copy(
            status = "reading",
            body = JsonObject(withStage(card.body, "READING") - "read_failed" + ("reading" to queued)),
            actions = emptyList(),
            updatedAt = now,
            createdAt = now,
        )
        replaceCard(updated)
        updates.tryEmit(FeedEvent.Upsert(updated))
        return ActionResult("applied", "Reading this bill again.", listOf(updated))
    }

    private fun withStatus(body: JsonObject, status: String): JsonObject = JsonObject(
        body + ("status" to JsonPrimitive(status)),
    )

    private fun withGroups(body: JsonObject, groups: List<List<Int>>): JsonObject = JsonObject(
        body + ("groups" to JsonArray(groups.map { group ->
            JsonArray(group.map { JsonPrimitive(it) })
        })),
    )

    /** Replaces the card with the same id in place, or puts it first if it is new. */
    suspend fun replaceCard(card: Card) {
        cards().apply {
            val i = indexOfFirst { it.id == card.id }
            // New cards go to index 0, so the list stays newest first.
            if (i >= 0) set(i, card) else add(0, card)
        }
    }

    // ---------- Import ----------

    /** The document appears as an import card immediately, then reports
     * progress as its pages render. */
    private suspend fun importFake(upload: DocumentUpload): DocumentAccepted {
        val id = UUID.randomUUID().toString()
        // The upper bound is exclusive, so pages is 3, 4 or 5.
        val pages = random.nextInt(3, 6)
        var card = Card(
            id = "import:$id",
            type = "import",
            companyId = COMPANIES.first().id,
            fileName = upload.file.name,
            summary = "$pages page(s)",
            status = "processing",
            body = buildJsonObject {
                put("status", "checking")
                put("pages", pages)
                put("progress", buildJsonObject { put("rendered", 0); put("of", pages) })
                upload.sessionId?.let { put("session_id", it) }
            },
            updatedAt = nowIso(),
            createdAt = nowIso(),
            sessionId = upload.sessionId,
        )
        // The id is freshly generated, so there is nothing to replace and the card goes straight
        // to the front.
        cards().add(0, card)
        updates.tryEmit(FeedEvent.Upsert(card))
        backgroundScope.launch {
            // With pages = 4, progress goes 0/4, then 1/4 through 4/4, one step every 400 ms, so
            // about 1.6 s in total.
            for (rendered in 1..pages) {
                delay(400)
                // Reassigning the captured card keeps each tick based on the latest copy, so
                // updatedAt and progress move forward together.
                card = card.copy(
                    updatedAt = nowIso(),
                    body = buildJsonObject {
                        put("status", "checking")
                        put("pages", pages)
                        put("progress", buildJsonObject { put("rendered", rendered); put("of", pages) })
                        upload.sessionId?.let { put("session_id", it) }
                    },
                )
                replaceCard(card)
                updates.tryEmit(FeedEvent.Upsert(card))
            }
        }
        return DocumentAccepted(
            batchId = id,
            status = "stored",
            page = 1,
            pages = pages,
            sha256 = id.replace("-", "").repeat(2).take(64),
            mediaType = upload.mediaType,
            bytes = upload.file.length(),
            storeKey = "",
            cards = listOf(card),
        )
    }

}
