package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.aoaJson
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class FakeAoaRepository : AoaRepository {

    // ---- Action dispatch ---------------------------------------------------

    private val updates = MutableSharedFlow<FeedEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Card types whose body also records the stage an action moves them to. */
    private val STAGE_ROUTED_TYPES: Set<String>

    override suspend fun act(request: ActionRequest, idempotencyKey: String): ActionResult {
        pause(fastMs = 400, slowMs = 1200)
        maybeFail("The fake server refused this action")
        val items = cards()
        // The index is kept so that the card can later be removed or replaced in place, which
        // keeps its position in the feed.
        val index = items.indexOfFirst { it.id == request.cardId }
        if (index < 0) {
            throw ApiException(404, "card_not_found", "No such card in this company")
        }
        val card = items[index]
        val action = card.actions.firstOrNull { it.id == request.actionId }
            ?: throw ApiException(422, "action_not_offered", "This card does not offer that action")
        if (action.disabled) {
            throw ApiException(422, "action_not_offered", action.disabledReason ?: "That action is not offered")
        }

        // Actions with their own fake handlers, checked in this order.
        when {
            // These ids are matched before any card-type check, so any card offering "ask" or
            // "undo_approval" goes to those handlers.
            request.actionId == "ask" -> return askFake(request.payload)
            card.type == "answer" && request.actionId == "stop" -> return stopAskFake(card)
            card.type == "import" && request.actionId == "read_pages" ->
                return readPagesFake(card, request.payload)
            card.type == "import" && request.actionId == "discard" -> return discardImportFake(card)
            request.actionId == "undo_approval" -> return undoApprovalFake(card, index, request.payload)
        }

        // A bill still being read can be cancelled.
        if (card.type == "bill_summary" && card.stage == "READING" && request.actionId == "cancel") {
            return cancelReadFake(card)
        }
        // A bill whose read failed can be rescanned or kept for later.
        if (card.type == "bill_summary" && card.stage == "READ_FAILED") {
            // Any other action on a failed read falls through to the generic OUTCOMES table.
            if (request.actionId == "rescan") return rescanFake(card)
            if (request.actionId == "keep_for_later") return keepForLaterFake(card)
        }

        // Action ids with no entry in OUTCOMES still report "applied", but the card and feed are
        // left unchanged.
        val outcome = OUTCOMES[request.actionId] ?: Outcome.Untouched

        when (outcome) {
            is Outcome.Removed -> {
                items.removeAt(index)
                // tryEmit never suspends here. With DROP_OLDEST, once 64 events are buffered ahead
                // of slow collectors, the oldest event is discarded.
                updates.tryEmit(FeedEvent.Removed(card.id))
                return ActionResult(status = "applied", toast = outcome.message)
            }

            is Outcome.Untouched -> return ActionResult(
                status = "applied",
                toast = "\"${action.label}\" does nothing in Fake mode.",
            )

            is Outcome.Changed -> {
                val body = applyPayload(card.body, request.payload)
                val updated = card.copy(
                    status = outcome.status,
                    body = if (card.type in STAGE_ROUTED_TYPES) {
                        withRejection(
                            withStage(body, stageForAction(request.actionId, outcome.status)),
                            request.actionId,
                            request.payload,
                        )
                    } else {
                        body
                    },
                    actions = if (request.actionId == "reject") {
                        // A rejected card always gets exactly Restore and Delete, whatever
                        // keepActions would have kept.
                        aoaJson.decodeFromString<List<CardAction>>(
                            """
                            [{"id":"restore","label":"Restore","style":"secondary"},
                             {"id":"delete","label":"Delete","style":"destructive",
                              "confirm":{"title":"Delete this bill?"}}]
                        """,
                        )
                    } else {
                        outcome.keepActions(card)
                    },
                    updatedAt = nowIso(),
                )
                // The card is replaced before a notice is inserted at index 0, because inserting
                // first would shift the saved index.
                items[index] = updated
                updates.tryEmit(FeedEvent.Upsert(updated))

                // When the outcome carries a notice, a notice card joins the top of the feed.
                val notice = outcome.notice?.let { title ->
                    noticeCard(
                        title = title,
                        message = "Fake mode: nothing was written to any books.",
                        severity = if (outcome.status == "rejected") "warning" else "success",
                    ).also { minted ->
                        items.add(0, minted)
                        updates.tryEmit(FeedEvent.Upsert(minted))
                    }
                }

                // The notice follows the updated card and is omitted when the outcome has none.
                return ActionResult(
                    status = "applied",
                    toast = outcome.notice,
                    cards = listOfNotNull(updated, notice),
                )
            }
        }
    }

    /** Card counts per stage, plus the tab totals, from the stored cards. */
    private suspend fun stageCounts(): Map<String, Int> {
        val standalone = cards().filter { it.type != "bill_batch" }
        val counts = standalone.groupingBy { it.stage }.eachCount()
        val stages = listOf("READING", "READ_FAILED", "TO_CHECK", "TO_APPROVE", "APPROVED", "REJECTED")
        // Stages with no cards report 0, and stages outside this list are left out of the
        // per-stage counts.
        val byStage = stages.associateWith { counts[it] ?: 0 }
        val tabFacts = mapOf(
            "needs_attention" to cards().count {
                it.stage == "TO_CHECK" && it.status in setOf("needs_review", "blocked", "failed")
            },
            "ready_to_export" to (counts["APPROVED"] ?: 0),
            "scanned_reading" to (counts["READING"] ?: 0),
            // Split by read tier among the cards waiting to be checked.
            "scanned_local" to standalone.count { it.stage == "TO_CHECK" && readByTier(it) == "local" },
            "scanned_paid" to standalone.count { it.stage == "TO_CHECK" && readByTier(it) == "commercial" },
        )
        return byStage + tabFacts
    }

}
