package com.vallevik.billscanner.data.db

/**
 * Local record for one captured document and its upload state.
 */
data class UploadEntity(
    val id: Long = 0,
    val sessionId: String,
    val imagePath: String,
    val sha256: String,
    val idempotencyKey: String,
    val kind: String = "bill",
    val note: String? = null,
    val capturedAt: Long,
    val status: UploadStatus = UploadStatus.QUEUED,
    val attempts: Int = 0,
    val lastError: String? = null,
    val documentId: String? = null,
    val qualityNote: String? = null,
    val createdAt: Long,
    val updatedAt: Long = createdAt,
    val duplicateMessage: String? = null,
    val alreadyInLabel: String? = null,
    val alreadyInCardId: String? = null,
    // Per-item payment tags
    val paymentStatus: String? = null,
    val paidBy: String? = null,
    val paymentMethod: String? = null,
    val claimant: String? = null,
    val departmentId: String? = null,
    val projectId: String? = null,
)
