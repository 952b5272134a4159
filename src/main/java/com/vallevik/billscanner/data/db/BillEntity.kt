/*
 * Holds one scanned bill as an immutable, serializable record, where only the session, image path
 * and creation time are required and every extracted, review and duplicate field may stay null
 * until filled in.
 */
package com.vallevik.billscanner.data.db

import kotlinx.serialization.Serializable

/**
 * When updatedAt is not given it takes the value of createdAt, so a record built with createdAt =
 * 1000 reads back updatedAt = 1000. A new record starts with status PENDING and duplicateDismissed
 * false.
 */
@Serializable
data class BillEntity(
    val id: Long = 0,
    val sessionId: String,
    val imagePath: String,
    val status: BillStatus = BillStatus.PENDING,
    val createdAt: Long,
    val updatedAt: Long = createdAt,

    // --- Extracted fields ---
    val vendor: String? = null,
    val vendorAddress: String? = null,
    val billDate: String? = null,
    val billNumber: String? = null,
    val billPurpose: String? = null,
    val category: String? = null,
    val language: String? = null,
    val isHandwritten: Boolean? = null,
    val currency: String? = null,
    val subtotalMinor: Long? = null,
    val discountMinor: Long? = null,
    val taxMinor: Long? = null,
    val totalMinor: Long? = null,
    val overallConfidence: Double? = null,
    val fieldConfidence: String? = null,
    val unreadableNotes: String? = null,
    val extractionJson: String? = null,
    val modelUsed: String? = null,

    val errorMessage: String? = null,
    val reviewedAt: Long? = null,

    // --- Duplicate detection ---
    val duplicateOf: Long? = null,
    val duplicateDismissed: Boolean = false,
    val imageSha256: String? = null,

    val exportId: Long? = null,
)
