/*
 * Stores user corrections in bulk and reads them back per vendor, newest first and capped at
 * `limit`. The per-vendor read uses the vendor_name index created in the migration to version 2.
 */
package com.vallevik.billscanner.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CorrectionDao {
    @Insert
    suspend fun insertAll(corrections: List<CorrectionEntity>)

    /** Most recent corrections for one vendor, newest first. */
    @Query("SELECT * FROM corrections WHERE vendor_name = :vendorKey ORDER BY created_at DESC LIMIT :limit")
    suspend fun latestForVendor(vendorKey: String, limit: Int): List<CorrectionEntity>

    @Query("SELECT * FROM corrections")
    suspend fun getAll(): List<CorrectionEntity>
}
