/*
 * Room queries on the `bills` table, covering inserts and updates, status changes, live views,
 * duplicate linking, image-hash lookup and export tagging. The Flow-returning queries emit again
 * whenever the table changes. Duplicates are linked on two levels: by exact minor-unit total
 * through `duplicate_of`, and by image hash.
 */
package com.vallevik.billscanner.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BillDao {
    @Insert suspend fun insert(bill: BillEntity): Long
    @Update suspend fun update(bill: BillEntity)

    /**
     * Callers passing no `now` get the current wall-clock time stamped into `updated_at`.
     */
    @Query("UPDATE bills SET status = :status, error_message = :error, updated_at = :now WHERE id = :id")
    suspend fun setStatus(id: Long, status: BillStatus, error: String?, now: Long = System.currentTimeMillis())

    /** Bills flagged as duplicates first, then most recently captured. */
    @Query("SELECT * FROM bills ORDER BY (duplicate_of IS NOT NULL AND duplicate_dismissed = 0) DESC, captured_at DESC")
    fun observeAll(): Flow<List<BillEntity>>

    @Query("SELECT * FROM bills WHERE id = :id")
    fun observe(id: Long): Flow<BillEntity?>

    @Query("SELECT * FROM bills WHERE id = :id")
    suspend fun getById(id: Long): BillEntity?

    @Query("SELECT * FROM bills WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<BillEntity>

    /**
     * The filter matches the literal names 'DONE' and 'NEEDS_REVIEW', so it depends on status
     * being stored as the enum name. It returns PENDING, PROCESSING and FAILED bills, oldest
     * capture first.
     */
    @Query("SELECT id FROM bills WHERE status NOT IN ('DONE', 'NEEDS_REVIEW') ORDER BY captured_at")
    suspend fun unfinishedIds(): List<Long>

    @Query("SELECT * FROM bills")
    suspend fun getAll(): List<BillEntity>

    @Insert suspend fun insertAll(bills: List<BillEntity>)
    /**
     * Items and corrections for the bill are declared ON DELETE CASCADE in the schema.
     */
    @Query("DELETE FROM bills WHERE id = :id") suspend fun delete(id: Long)
    @Query("DELETE FROM bills") suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM bills WHERE capture_session_id = :sessionId")
    fun observeCountForSession(sessionId: String): Flow<Int>

    @Query("SELECT id FROM bills")
    suspend fun readBillIds(): List<Long>

    // Duplicate candidates are matched on the exact minor-unit total, never a float.
    @Query("SELECT * FROM bills WHERE total_minor = :totalMinor AND id != :excludeId")
    suspend fun readBillsWithTotal(totalMinor: Long, excludeId: Long): List<BillEntity>

    /**
     * Passing null unlinks the bill.
     */
    @Query("UPDATE bills SET duplicate_of = :duplicateOf WHERE id = :id")
    suspend fun setDuplicateOf(id: Long, duplicateOf: Long?)

    @Query("UPDATE bills SET duplicate_dismissed = 1 WHERE id = :id")
    suspend fun dismissDuplicate(id: Long)

    /**
     * Unlinks every bill that points at `id` as its original, but leaves their
     * `duplicate_dismissed` flags as they are.
     */
    @Query("UPDATE bills SET duplicate_of = NULL WHERE duplicate_of = :id")
    suspend fun clearDuplicatesOf(id: Long)

    // Exact-duplicate guard: matched by the image's SHA-256.
    @Query("SELECT * FROM bills WHERE image_sha256 = :sha256 LIMIT 1")
    suspend fun findByImageHash(sha256: String): BillEntity?

    @Query("UPDATE bills SET image_sha256 = :sha256 WHERE id = :id")
    suspend fun setImageHash(id: Long, sha256: String)

    @Query("SELECT * FROM bills WHERE image_sha256 IS NULL")
    suspend fun withoutImageHash(): List<BillEntity>

    // Ties bills to the export that included them.
    @Query("UPDATE bills SET export_id = :exportId WHERE id IN (:ids)")
    suspend fun setExportId(ids: List<Long>, exportId: Long)

    /**
     * Detaches every bill from the given export, so they read as not exported again.
     */
    @Query("UPDATE bills SET export_id = NULL WHERE export_id = :exportId")
    suspend fun clearExportId(exportId: Long)
}
