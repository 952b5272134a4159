package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.net.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// This file is one part of the FakeAoaRepository class. It holds the fake flows that read
// pages of bills, undo an approval and discard an import, and the members they call
// elsewhere in the class:
//   private val STAGE_ROUTED_TYPES: Set<String>
//   private suspend fun cards(): MutableList<Card>
//   private fun withStatus(body: JsonObject, status: String): JsonObject
//   private fun withGroups(body: JsonObject, groups: List<List<Int>>): JsonObject
//   suspend fun replaceCard(card: Card)
//   private fun stageFor(status: String): String
//   private fun withStage(body: JsonObject, stage: String): JsonObject
class FakeAoaRepository : AoaRepository {
    /**
     * tryEmit never fails here: once 64 events wait on a slow collector, the oldest is dropped
     * instead of suspending the emitter.
     */
    override val updates = MutableSharedFlow<FeedEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // Background work (the simulated reading) runs in its own scope, not in the caller's.
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private suspend fun readPagesFake(card: Card, payload: JsonObject?): ActionResult {
        // A missing or non-array "groups" is rejected with 422. A group that isn't an array
        // becomes empty, and entries that aren't integers are skipped, so [[1,2],["x",3]] gives
        // [[1,2],[3]].
        val groups = (payload?.get("groups") as? JsonArray)
            ?.map { group -> (group as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() } ?: emptyList() }
            ?: throw ApiException(422, "invalid_payload", "How the pages group is needed")
        // Without a session id, no summary card is added later.
        val sessionId = (card.body["session_id"] as? JsonPrimitive)?.contentOrNullSafe()

        val processing = card.copy(
            status = "processing",
            body = withGroups(withStatus(card.body, "reading"), groups),
            attachments = emptyList(),
            updatedAt = nowIso(),
        )
        replaceCard(processing)
        updates.tryEmit(FeedEvent.Upsert(processing))
        // The processing card is returned at once, and the done card follows about 1.2 s later.
        // SupervisorJob keeps one failed run from cancelling the others.
        backgroundScope.launch {
            delay(1200)
            // bills counts groups, not pages, so [[1,2],[3]] gives 2 bills.
            val done = processing.copy(
                status = "done",
                body = JsonObject(withStatus(processing.body, "done") + ("bills" to JsonPrimitive(groups.size)) + ("duplicates" to JsonPrimitive(0))),
                updatedAt = nowIso(),
            )
            replaceCard(done)
            updates.tryEmit(FeedEvent.Upsert(done))

            // Once reading is done, the import's summary card is put at the top of the feed.
            val sid = sessionId ?: return@launch
            // The id comes from the session, and every count is taken from the number of groups.
            val summary = Card(
                id = "session_summary:$sid",
                type = "session_summary",
                companyId = COMPANIES.first().id,
                title = "Import finished",
                status = "done",
                body = buildJsonObject {
                    put("session_id", JsonPrimitive(sid))
                    put("scanned", JsonPrimitive(groups.size))
                    put("bills", JsonPrimitive(groups.size))
                    put("still_reading", JsonPrimitive(0))
                    put("to_check", JsonPrimitive(groups.size))
                    put("needs_attention", JsonPrimitive(0))
                    put("duplicates", JsonPrimitive(0))
                },
                createdAt = nowIso(),
                updatedAt = nowIso(),
                sessionId = sid,
            )
            cards().add(0, summary)
            updates.tryEmit(FeedEvent.Upsert(summary))
        }
        return ActionResult("applied", "Reading these bills", listOf(processing))
    }

    // Puts an approved card back to awaiting approval; a non-blank reason is required.
    private suspend fun undoApprovalFake(card: Card, index: Int, payload: JsonObject?): ActionResult {
        val reason = (payload?.get("reason") as? JsonPrimitive)?.contentOrNullSafe()?.trim()
        if (reason.isNullOrEmpty()) throw ApiException(422, "invalid_payload", "A reason is needed")
        val returned = card.copy(
            status = "awaiting_approval",
            body = if (card.type in STAGE_ROUTED_TYPES) withStage(card.body, stageFor("awaiting_approval"))
                   else card.body,
            attachments = emptyList(),
            updatedAt = nowIso(),
        )
        // index must be the card's current position in cards(). It is written directly, not
        // through replaceCard.
        cards()[index] = returned
        updates.tryEmit(FeedEvent.Upsert(returned))
        return ActionResult("applied", "Approval undone: $reason", listOf(returned))
    }

    // Marks the import card as discarded.
    private suspend fun discardImportFake(card: Card): ActionResult {
        // The card status becomes "info" while the body status records "discarded".
        val discarded = card.copy(
            status = "info",
            body = withStatus(card.body, "discarded"),
            attachments = emptyList(),
            updatedAt = nowIso(),
        )
        replaceCard(discarded)
        updates.tryEmit(FeedEvent.Upsert(discarded))
        return ActionResult("applied", "Discarded. Nothing from it was read.", listOf(discarded))
    }
}
