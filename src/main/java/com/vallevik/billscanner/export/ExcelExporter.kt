package com.vallevik.billscanner.export

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.data.db.ExportEntity
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.data.files.SavedFile
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Writes bills to Excel workbooks and tracks what was exported.
 *
 * Export never deletes bills: it saves a file to Downloads, records an export
 * batch, and attaches the given bills to it. Recreating an export regenerates
 * the workbook from the current database contents.
 */
class ExcelExporter(
    private val context: Context,
    private val db: AppDatabase,
    private val downloads: Downloads,
) {

    /** Builds and saves a workbook for [bills]; returns the new export, or null if nothing is exportable. */
    suspend fun export(bills: List<BillEntity>, filterDescription: String): ExportEntity? {
        // Only DONE and NEEDS_REVIEW bills are kept; with none left, nothing is written or
        // recorded.
        val exportable = exportable(bills)
        if (exportable.isEmpty()) return null

        // Locale.US keeps the stamp in ASCII digits. The stamp has minute resolution, so two
        // exports in the same minute ask for the same name; the name Downloads reports back is
        // what gets stored.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
        val fileName = "Bills_$stamp.xlsx"
        val saved = writeAndSave(exportable, fileName)

        // The currency is null when the bills mix currencies, matching the null grand total.
        val export = ExportEntity(
            fileName = saved.displayName,
            uri = saved.uri.toString(),
            createdAt = System.currentTimeMillis(),
            filter = filterDescription,
            billCount = exportable.size,
            grandTotalMinor = grandTotal(exportable),
            currency = exportable.map { it.currency }.distinct().singleOrNull(),
            billIds = Json.encodeToString(exportable.map { it.id }),
        )
        // The export row and its bills commit together.
        return db.withTransaction {
            val id = db.exportDao().insert(export)
            db.billDao().setExportId(exportable.map { it.id }, id)
            AppLog.i(
                "Export",
                "Export $id: ${saved.displayName}, ${exportable.size} bill(s), filter \"$filterDescription\"",
            )
            // The row was built without an id, so the returned copy carries the generated one.
            export.copy(id = id)
        }
    }

    /** Regenerates the workbook for a previous export from the current bill records. */
    suspend fun recreate(exportId: Long): ExportEntity {
        val export = db.exportDao().getById(exportId) ?: throw IOException("Export not found")
        val billIds = Json.decodeFromString<List<Long>>(export.billIds)
        val bills = db.billDao().getByIds(billIds)
        // Bills deleted since the export are skipped; the workbook is rebuilt from whichever
        // remain.
        if (bills.isEmpty()) throw IOException("None of the bills in this export exist any more")

        val saved = writeAndSave(bills, export.fileName)
        // The saved copy is a new file, so its name and URI replace the stored ones.
        val updated = export.copy(fileName = saved.displayName, uri = saved.uri.toString())
        db.exportDao().update(updated)
        return updated
    }

    /**
     * Deletes an export's workbook from Downloads and forgets the export.
     *
     * The file goes first; the bills are then detached from the export and the
     * export row is removed.
     */
    suspend fun delete(exportId: Long) {
        val export = db.exportDao().getById(exportId) ?: return
        downloads.delete(Uri.parse(export.uri))
        // Detaching the bills and removing the row commit together.
        db.withTransaction {
            db.billDao().clearExportId(exportId)
            db.exportDao().delete(exportId)
        }
    }

    /** True when the export's workbook is still in Downloads. */
    suspend fun fileExists(export: ExportEntity): Boolean = downloads.exists(Uri.parse(export.uri))

    private suspend fun writeAndSave(bills: List<BillEntity>, fileName: String): SavedFile =
        withContext(Dispatchers.IO) {
            val sheets = BillWorkbook.sheets(bills, db.itemDao().getForBills(bills.map { it.id }))
            val dir = File(context.cacheDir, "export").apply { mkdirs() }
            val part = File(dir, "$fileName.part")
            val file = File(dir, fileName)
            try {
                // Write beside the real file, then rename, so a failure partway
                // through never leaves a truncated workbook under the real name.
                part.outputStream().buffered().use { XlsxWriter.write(it, sheets) }
                // Clears any workbook left from an earlier run so the rename below has no existing
                // target in its way.
                file.delete()
                if (!part.renameTo(file)) {
                    throw IOException("Could not finish $fileName")
                }
                downloads.save(file, fileName, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            } finally {
                // Runs on success and failure alike, so the cache never keeps a partial or
                // published copy.
                part.delete()
                file.delete() // the published copy lives in Downloads, now
            }
        }

    companion object {
        /** Statuses whose bills go into an export. */
        val EXPORTABLE = setOf(BillStatus.DONE, BillStatus.NEEDS_REVIEW)

        fun exportable(bills: List<BillEntity>): List<BillEntity> =
            bills.filter { it.status in EXPORTABLE }

        /** Sum of bill totals, or null when currencies are mixed. */
        fun grandTotal(bills: List<BillEntity>): Long? {
            // Any second currency value, null included, yields null; an empty list yields 0. Null
            // totals count as 0, so EUR bills of 1250 and 300 plus one with no total sum to 1550.
            if (bills.map { it.currency }.distinct().size > 1) return null
            return bills.sumOf { it.totalMinor ?: 0L }
        }
    }
}
