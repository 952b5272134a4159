package com.vallevik.billscanner.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** One extracted item on a bill. `nameAsWritten` keeps the original-language name. */
@Entity(tableName = "bill_items")
@Serializable
data class ItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(index = true) val billId: Long,
    val position: Int,
    val nameAsWritten: String? = null,
    val nameEnglish: String? = null,
    val itemType: String? = null,
    val quantity: Double? = null,
    val unit: String? = null,
    val unitPriceMinor: Long? = null,
    val lineTotalMinor: Long? = null,
    val confidence: Double? = null,
)
