package com.vallevik.billscanner.aoa.model

/**
 * Events emitted into the Feed:
 *   Upsert / Removed / Connected / Disconnected — card lifecycle.
 *   AskStep / AskTextDelta / AskTyping — Ask-pane events.
 * Ask events carry a runId / messageId so the consumer can scope them to a run or message.
 * They are separate event classes rather than extra fields on Upsert/Removed, so a `when`
 * over the card events never sees an Ask event.
 */
sealed interface FeedEvent {
    data class Upsert(val card: Card) : FeedEvent
    /**
     * Removal carries only the card id, not the card, so consumers match on the id alone.
     */
    data class Removed(val cardId: String) : FeedEvent
    /**
     * As a data object it has no payload, and every Connected compares equal to every other.
     */
    data object Connected : FeedEvent
    /**
     * The reason is nullable, so consumers must handle a disconnect that carries no reason.
     */
    data class Disconnected(val reason: String?) : FeedEvent

    /**
     * A streamed text delta for one assistant message, identified by messageId.
     */
    data class AskTextDelta(val messageId: String, val delta: String) : FeedEvent

    /**
     * Ask "thinking" indicator: a run started and no text has arrived yet.
     * Carries the runId and messageId, both optional.
     */
    data class AskTyping(val runId: String?, val messageId: String?) : FeedEvent

    /**
     * A named step of an Ask run; the runId may be absent.
     */
    data class AskStep(val runId: String?, val stepName: String) : FeedEvent

    /** A card was updated; carries the id of that card. */
    data class ImportUpdated(val cardId: String) : FeedEvent
}
