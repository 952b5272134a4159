package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.aoaJson
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FakeAoaRepository(
    private val backgroundScope: CoroutineScope,
) : AoaRepository {
    /**
     * With no replay, events emitted while nobody collects are dropped rather than queued for
     * later subscribers.
     */
    override val updates = MutableSharedFlow<FeedEvent>(extraBufferCapacity = 32)
    /**
     * Keyed by run id, so a card id of "answer:<runId>" leads back to its job.
     */
    private val runningAskJobs = mutableMapOf<String, Job>()

    private suspend fun askFake(payload: JsonObject?): ActionResult {
        // A missing, non-text or blank question fails with 422 before any card is added or event
        // sent.
        val question = (payload?.get("question") as? JsonPrimitive)?.contentOrNullSafe()?.trim().orEmpty()
        if (question.isEmpty()) {
            throw ApiException(422, "invalid_payload", "A question is needed")
        }
        val runId = UUID.randomUUID().toString()
        // Reuses the caller's conversation id when one is given, otherwise
        // the run id starts a new conversation.
        val conversationId = (payload?.get("conversation_id") as? JsonPrimitive)
            ?.contentOrNullSafe()?.ifBlank { null } ?: runId
        // A crude script check: Sinhala first, then Tamil, else English.
        val language = when {
            question.any { it in '\u0D80'..'\u0DFF' } -> "si"
            question.any { it in '\u0B80'..'\u0BFF' } -> "ta"
            else -> "en"
        }
        val askedAt = nowIso()
        val card = Card(
            id = "answer:$runId",
            kind = "answer",
            companyId = COMPANIES.first().id,
            title = question,
            language = language,
            status = "processing",
            body = buildJsonObject {
                put("question", question)
                put("language", language)
                put("status", "pending")
                put("asked_at", askedAt)
                put("conversation_id", conversationId)
            },
            actions = aoaJson.decodeFromString("""[{"id":"stop","label":"Stop","style":"secondary"}]"""),
            createdAt = askedAt,
            updatedAt = askedAt,
        )
        // Newest card goes to the front of the list.
        cards().add(0, card)
        updates.tryEmit(FeedEvent.Upsert(card))

        val job = backgroundScope.launch {
            // No real connection here, just the messenger look: the dots,
            // a step or two, then the answer filling in piece by piece.
            updates.tryEmit(FeedEvent.AskTyping(runId = runId, at = runId))
            delay(700)
            updates.tryEmit(FeedEvent.AskStep(runId = runId, message = "Looking at the bills"))
            delay(900)
            updates.tryEmit(FeedEvent.AskStep(runId = runId, message = "Adding it up"))
            delay(700)
            val text = "This is Fake mode, so nothing was actually added up: $question"
            // Splits the answer into 24-character pieces, e.g. 60 characters gives pieces of 24,
            // 24 and 12.
            for (piece in text.chunked(24)) {
                updates.tryEmit(FeedEvent.AskTextDelta(runId = runId, text = piece))
                delay(150)
            }
            val answered = card.copy(
                status = "done",
                body = buildJsonObject {
                    put("question", question)
                    put("language", language)
                    put("status", "answered")
                    put("text", text)
                    // Keeps the original ask time; the fallback only applies if the pending body
                    // lost it.
                    put("asked_at", card.body["asked_at"] ?: JsonPrimitive(nowIso()))
                    put("answered_at", nowIso())
                    put("conversation_id", conversationId)
                },
                actions = emptyList(),
                updatedAt = nowIso(),
            )
            replaceCard(answered)
            updates.tryEmit(FeedEvent.Upsert(answered))
            runningAskJobs.remove(runId)
        }
        // Lets stopAskFake cancel this run; the job removes its own entry once it has answered.
        runningAskJobs[runId] = job
        // Returns the pending card at once; the steps and answer arrive later through updates.
        return ActionResult(status = "queued", cards = listOf(card))
    }

    private suspend fun stopAskFake(card: Card): ActionResult {
        // Cancels the running answer, if any, and marks the card as stopped.
        val runId = card.id.removePrefix("answer:")
        // remove returns null when no job is running, so cancel is skipped.
        runningAskJobs.remove(runId)?.cancel()
        val stopped = card.copy(
            status = "done",
            body = JsonObject(card.body + mapOf(
                "status" to JsonPrimitive("stopped"),
                "text" to JsonPrimitive("Stopped before it finished."),
            )),
            actions = emptyList(),
            updatedAt = nowIso(),
        )
        replaceCard(stopped)
        updates.tryEmit(FeedEvent.Upsert(stopped))
        return ActionResult(status = "applied", cards = listOf(stopped))
    }

    companion object {
        private val COMPANIES: List<Company> = listOf(TestData.company)
    }
}
