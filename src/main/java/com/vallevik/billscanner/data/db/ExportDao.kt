/*
 * Declares Room access to the `exports` table. observeAll returns a Flow that re-emits the full
 * list, newest first, whenever the table changes. The other methods are one-shot: getAll, getById
 * (null when no row matches), inserts (insert returns the new row id), update by primary key, and
 * delete by id.
 */
package com.vallevik.billscanner.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ExportDao {
    @Query("SELECT * FROM exports ORDER BY created_at DESC")
    fun observeAll(): Flow<List<ExportEntity>>

    /**
     * There is no ORDER BY here, so the row order is not defined.
     */
    @Query("SELECT * FROM exports")
    suspend fun getAll(): List<ExportEntity>

    @Query("SELECT * FROM exports WHERE id = :id")
    suspend fun getById(id: Long): ExportEntity?

    @Insert
    suspend fun insert(export: ExportEntity): Long

    @Insert
    suspend fun insertAll(exports: List<ExportEntity>)

    @Update
    suspend fun update(export: ExportEntity)

    @Query("DELETE FROM exports WHERE id = :id")
    suspend fun delete(id: Long)
}
