/*
 * Describes one row of the `corrections` table, pairing the model's value with the human's value
 * for one field of a bill, plus a vendor name and a creation time. The default id of 0 lets the
 * database assign the key.
 */
package com.vallevik.billscanner.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "corrections")
data class CorrectionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "bill_id") val billId: Long,
    val field: String,
    @ColumnInfo(name = "model_value") val modelValue: String?,
    @ColumnInfo(name = "human_value") val humanValue: String?,
    @ColumnInfo(name = "vendor_name") val vendorName: String?,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
