/*
 * One row of the Room "exports" table that kotlinx.serialization can also encode; an id of 0 lets
 * Room generate the key on insert.
 */
package com.vallevik.billscanner.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Entity(tableName = "exports")
@Serializable
data class ExportEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fileName: String,
    val uri: String,
    val createdAt: Long,
    val filter: String,
    val billCount: Int,
    val grandTotalMinor: Long?,
    val currency: String?,
    val billIds: String,
)
