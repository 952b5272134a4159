package com.vallevik.billscanner.ui.feed

/**
 * One upload as the pending list draws it.
 */
data class PendingUpload(
    val uploadId: Long,
    val phase: UploadPhase,
    val sessionId: String,
    val capturedAt: Long,
    val attempts: Int,
    val note: String?,
    val documentId: String?,
) {
    /** Only a failed upload may be retried. */
    val canRetry: Boolean get() = phase == UploadPhase.FAILED

    /** A held upload waits for a decision. */
    val needsDecision: Boolean get() = phase == UploadPhase.HELD

    /**
     * The phase the row shows: a processing upload without a document yet shows as waiting.
     */
    val displayPhase: UploadPhase
        get() = when {
            // A processing upload with no document id yet shows as waiting. Once documentId is
            // set, it shows as processing. Every other phase shows unchanged.
            documentId == null && phase == UploadPhase.PROCESSING -> UploadPhase.WAITING
            else -> phase
        }
}
