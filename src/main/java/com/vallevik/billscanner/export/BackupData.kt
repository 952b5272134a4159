/*
 * Bundles lists of bills, items, corrections and exports with a format tag, backup version,
 * database version and creation time into one object that kotlinx.serialization can encode and
 * decode.
 */
package com.vallevik.billscanner.export

import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.CorrectionEntity
import com.vallevik.billscanner.data.db.ExportEntity
import com.vallevik.billscanner.data.db.ItemEntity
import kotlinx.serialization.Serializable

@Serializable
data class BackupData(
    val format: String = FORMAT,
    val version: Int = 1,
    val databaseVersion: Int,
    val createdAt: Long,
    val bills: List<BillEntity>,
    val items: List<ItemEntity>,
    val corrections: List<CorrectionEntity>,
    val exports: List<ExportEntity>,
) {
    companion object {
        /**
         * Default for format, so objects built without an explicit format carry this tag.
         */
        const val FORMAT = "billscanner-backup"
    }
}
