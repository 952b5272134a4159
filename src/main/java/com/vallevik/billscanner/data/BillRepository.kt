/*
 * Sits between the app and the Room database plus stored images: read methods hand out DAO flows,
 * while writes group several DAO calls in one Room transaction. A review compares the stored bill,
 * rebuilt as a draft, with the edited draft field by field, and records each difference as a
 * correction before rechecking duplicates for that bill. At startup, missing image hashes are
 * filled in before the duplicate pass runs. Deleting removes the database rows first and the image
 * file last.
 */
package com.vallevik.billscanner.data

import androidx.room.withTransaction
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.data.db.CorrectionEntity
import com.vallevik.billscanner.data.db.ItemEntity
import com.vallevik.billscanner.data.files.ImageStore
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

class BillRepository(
    private val db: AppDatabase,
    private val imageStore: ImageStore,
    private val json: Json,
) {
    fun observeBills(): Flow<List<BillEntity>> = db.billDao().observeAll()

    fun observeBill(id: Long): Flow<BillEntity?> = db.billDao().observe(id)

    fun observeItems(billId: Long): Flow<List<ItemEntity>> = db.itemDao().observeForBill(billId)

    fun observeSessionCount(sessionId: String): Flow<Int> =
        db.billDao().observeCountForSession(sessionId)

    /** Hash any bill image missing one, then settle duplicate links. */
    suspend fun onAppStart() {
        val unhashed = db.billDao().withoutImageHash()
        // Bills whose image yields no hash (sha256 returns null) are skipped and keep no hash, so
        // the next start queries them again.
        unhashed.forEach { bill -> imageStore.sha256(bill.imagePath)?.let { db.billDao().setImageHash(bill.id, it) } }
        // One transaction around the whole pass, so it commits or fails as a unit rather than
        // leaving some bills checked and others not.
        db.withTransaction {
            db.billDao().readBillIds().forEach { Duplicates.check(db, it) }
        }
    }

    /** Field → confidence from a raw JSON object; empty when missing or unparsable. */
    fun parseFieldConfidence(raw: String?): Map<String, Double> {
        if (raw == null) return emptyMap()
        return runCatching {
            val obj = json.decodeFromString(JsonObject.serializer(), raw)
            // Non-numeric primitives are dropped: {"total":0.9,"vendor":"x"} gives {total=0.9}. A
            // nested object or array makes jsonPrimitive throw, and runCatching turns that into an
            // empty map.
            obj.mapNotNull { (k, v) -> v.jsonPrimitive.doubleOrNull?.let { k to it } }.toMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * Save a reviewed bill: overwrite fields + items, mark DONE, and record a correction for
     * every field whose value differs from the stored one. Returns the number of corrections.
     */
    suspend fun saveReview(billId: Long, edited: BillDraft): Int {
        return db.withTransaction {
            val current = db.billDao().getById(billId)
                ?: error("Bill $billId no longer exists")
            val oldItems = db.itemDao().getForBill(billId)
            // Confidence plays no part in comparing values, so an empty map is enough here.
            val oldDraft = current.toDraft(oldItems, fieldConfidence = emptyMap())
            val oldValues = oldDraft.fieldValues()
            val newValues = edited.fieldValues()
            // Corrections are tagged with the edited vendor name, or the stored vendor if the edit
            // leaves it null.
            val vendor = edited.vendorName ?: current.vendor
            val now = System.currentTimeMillis()
            // The union of both key sets also catches fields present on only one side. For
            // example, a field present only in the edit gets modelValue null, and an old total of
            // "10.00" changed to "12.00" gives one correction.
            val corrections = (oldValues.keys + newValues.keys).distinct()
                .filter { oldValues[it] != newValues[it] }
                .map { field ->
                    CorrectionEntity(
                        billId = billId,
                        field = field,
                        modelValue = oldValues[field],
                        humanValue = newValues[field],
                        vendorName = vendor,
                        createdAt = now,
                    )
                }
            db.billDao().update(
                current.withDraft(edited).copy(
                    status = BillStatus.DONE,
                    updatedAt = now,
                    errorMessage = null,
                    reviewedAt = now,
                )
            )
            // Items are replaced wholesale in the same transaction, so the bill and its items
            // change together.
            db.itemDao().replaceForBill(billId, edited.itemEntities(billId))
            if (corrections.isNotEmpty()) db.correctionDao().insertAll(corrections)
            // Runs after the writes so the duplicate check sees the reviewed values.
            Duplicates.check(db, billId)
            corrections.size.also {
                AppLog.i("Review", "Bill $billId saved: $it correction(s) ${corrections.map { c -> c.field }}")
            }
        }
    }

    fun observeAllItems(): Flow<List<ItemEntity>> = db.itemDao().observeAll()

    /** Clear the duplicate flag without deleting the bill. */
    suspend fun markNotDuplicate(billId: Long) {
        db.billDao().dismissDuplicate(billId)
    }

    suspend fun delete(billId: Long) {
        // An unknown id returns silently, without logging or touching any file.
        val bill = db.billDao().getById(billId) ?: return
        AppLog.i("Review", "Bill $billId deleted")
        db.withTransaction {
            // Clear duplicate links pointing at this bill before removing it.
            db.billDao().clearDuplicatesOf(billId)
            db.billDao().delete(billId)
        }
        // Runs only after the transaction commits, so if the rows fail to delete, the image is
        // kept.
        imageStore.delete(bill.imagePath)
    }
}
