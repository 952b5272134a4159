/*
 * Room data-access interface for the uploads table, where a status of PENDING or RETRYING counts
 * as waiting. The id returned by insert is the key that the later updates, lookups and delete use.
 * Callers can read waiting rows oldest first, watch the waiting count and recent or per-session
 * lists as flows, find a waiting capture by content hash, record outcomes, and select finished
 * rows older than a cutoff.
 */
package com.vallevik.billscanner.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UploadDao {

    @Insert
    suspend fun insert(upload: UploadEntity): Long

    /** Stores the duplicate answer received for an upload. */
    @Query("UPDATE uploads SET duplicateMessage = :message, duplicateLabel = :label, " +
        "duplicateDocumentId = :cardId WHERE id = :id")
    /**
     * All three duplicate columns are overwritten together, so a null argument clears its column;
     * cardId is stored in duplicateDocumentId.
     */
    suspend fun setDuplicateAnswer(id: Long, message: String?, label: String?, cardId: String?)

    @Query("SELECT * FROM uploads WHERE id = :id")
    suspend fun getById(id: Long): UploadEntity?

    @Query("SELECT * FROM uploads WHERE status IN ('PENDING', 'RETRYING') " +
        "ORDER BY createdAt ASC")
    suspend fun waiting(): List<UploadEntity>

    @Query("SELECT COUNT(*) FROM uploads WHERE status IN ('PENDING', 'RETRYING')")
    fun observeWaitingCount(): Flow<Int>

    /** Recent uploads (from [since] on) — failing ones first (newest error),
     *  then the rest newest-first. */
    @Query(
        "SELECT * FROM uploads WHERE createdAt >= :since " +
        "ORDER BY (status = 'PERMANENT_FAILED') DESC, createdAt DESC"
    )
    /**
     * In SQLite the comparison yields 1 or 0, so sorting it descending puts PERMANENT_FAILED rows
     * on top.
     */
    fun observeRecent(since: Long): Flow<List<UploadEntity>>

    @Query("SELECT * FROM uploads WHERE sessionId = :sessionId ORDER BY createdAt")
    fun observeForSession(sessionId: String): Flow<List<UploadEntity>>

    /** A capture with the same content hash that is still waiting to upload. */
    @Query(
        "SELECT * FROM uploads WHERE status IN ('PENDING', 'RETRYING') " +
        "AND sha256 = :sha256 LIMIT 1"
    )
    /**
     * There is no ORDER BY, so if several waiting rows share a hash, which one is returned is not
     * fixed.
     */
    suspend fun findPendingByHash(sha256: String): UploadEntity?

    @Query("SELECT localImagePath FROM uploads WHERE status IN ('PENDING', 'RETRYING') " +
        "AND localImagePath IS NOT NULL")
    suspend fun allImagePaths(): List<String>

    @Query("UPDATE uploads SET status = :status, attempts = :attempts, " +
        "lastError = :error, documentId = COALESCE(:documentId, documentId), " +
        "updatedAt = :now WHERE id = :id")
    /**
     * COALESCE keeps the stored documentId when null is passed, while status, attempts and
     * lastError are always overwritten.
     */
    suspend fun setOutcome(
        id: Long,
        status: UploadStatus,
        attempts: Int,
        error: String?,
        documentId: String?,
        now: Long = System.currentTimeMillis(),
    )

    @Query("DELETE FROM uploads WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM uploads WHERE status IN " +
        "('COMMITTED', 'DUPLICATE', 'PERMANENT_FAILED') AND updatedAt < :before")
    /**
     * Only rows in the three final states match, so waiting rows are never returned whatever their
     * age.
     */
    suspend fun finishedBefore(before: Long): List<UploadEntity>
}
