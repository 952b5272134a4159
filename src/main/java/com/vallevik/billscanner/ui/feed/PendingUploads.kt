package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import kotlinx.serialization.json.JsonPrimitive

/**
 * Age after which a row that already has a documentId, but never matched a card,
 * is no longer listed as pending.
 */
const val STALE_AFTER_MS: Long = 24 * 60 * 60 * 1000

/**
 * A finished or duplicate upload still waits for its card, so it shows as processing until a
 * matching documentId drops it from the list.
 */
fun UploadEntity.phase(): UploadPhase = when (status) {
    UploadStatus.QUEUED -> UploadPhase.WAITING
    UploadStatus.UPLOADING -> UploadPhase.SENDING
    UploadStatus.DONE, UploadStatus.DUPLICATE -> UploadPhase.PROCESSING
    UploadStatus.HELD -> UploadPhase.HELD
    UploadStatus.FAILED -> UploadPhase.FAILED
}

/** A card's `document_id`, or null when it is missing, not a primitive, or blank. */
fun Card.documentId(): String? =
    (body["document_id"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

/**
 * Derive the pending list, newest capture first. A row is dropped when:
 *  • [sessionId] is given and the row belongs to another session
 *  • its documentId shows up in a card or in [everMatched]
 *  • it has a documentId and is older than [STALE_AFTER_MS] at [now]
 */
fun pendingUploads(
    uploads: List<UploadEntity>,
    cards: List<Card>,
    sessionId: String? = null,
    everMatched: Set<String> = emptySet(),
    now: Long = System.currentTimeMillis(),
): List<PendingUpload> {
    // documentIds that already materialised as cards, plus ones matched earlier
    val matched = cards.mapNotNull { it.documentId() }.toSet() + everMatched
    // The age check uses <=, so a row captured exactly 86,400,000 ms before now is still listed.
    // The sort is stable, so rows with equal capture times keep their input order.
    return uploads.asSequence()
        .filter { sessionId == null || it.sessionId == sessionId }
        .filter { it.documentId == null || it.documentId !in matched }
        .filter {
            // Rows without a documentId are kept regardless of age
            it.documentId == null || now - it.capturedAt <= STALE_AFTER_MS
        }
        .map { e ->
            PendingUpload(e.id, e.phase(), e.sessionId, e.capturedAt, e.attempts, e.lastError, e.documentId)
        }
        .sortedByDescending { it.capturedAt }
        .toList()
}
