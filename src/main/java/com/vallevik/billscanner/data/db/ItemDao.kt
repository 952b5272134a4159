/*
 * Room queries over the items table: one-shot suspend reads and Flow observers for one bill or all
 * items, plus insert, delete and an atomic replace. Reads ordered by position keep each bill's
 * lines in their stored order.
 */
package com.vallevik.billscanner.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ItemDao {

    @Query("SELECT * FROM items WHERE bill_id = :billId ORDER BY position")
    suspend fun getForBill(billId: Long): List<ItemEntity>

    @Query("SELECT * FROM items WHERE bill_id IN (:billIds) ORDER BY bill_id, position")
    suspend fun getForBills(billIds: List<Long>): List<ItemEntity>

    @Query("SELECT * FROM items ORDER BY bill_id, position")
    suspend fun getAll(): List<ItemEntity>

    @Query("SELECT * FROM items WHERE bill_id = :billId ORDER BY position")
    fun observeForBill(billId: Long): Flow<List<ItemEntity>>

    @Query("SELECT * FROM items ORDER BY name_english COLLATE NOCASE")
    fun observeAll(): Flow<List<ItemEntity>>

    @Insert
    suspend fun insertAll(items: List<ItemEntity>)

    @Query("DELETE FROM items WHERE bill_id = :billId")
    suspend fun deleteForBill(billId: Long)

    /**
     * Deletes before inserting so the new rows survive, and the transaction keeps readers from
     * seeing the bill with old items gone but new ones missing; an empty list leaves the bill
     * without items.
     */
    @Transaction
    suspend fun replaceForBill(billId: Long, items: List<ItemEntity>) {
        deleteForBill(billId)
        insertAll(items)
    }
}
