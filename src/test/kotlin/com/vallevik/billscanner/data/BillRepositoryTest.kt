/*
 * Uses the real BillScannerApp container under Robolectric: bills and items are inserted through
 * the DAOs, saveReview is called on the repository, and the stored rows are read back. Amounts are
 * stored in minor units, so 125_000 is 1250.00 and 99_000 is 990.00, which is why the total
 * correction records "990" and "1250".
 */
package com.vallevik.billscanner.data

import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.data.db.ItemEntity
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<BillScannerApp>()
    private val db = app.container.database
    private val repository = app.container.billRepository

    @Test
    fun `a review saves the edits, records each corrected field and links the duplicate`() = runBlocking {
        val bills = db.billDao()
        // The first and third bills are identical in vendor and total, while the second differs
        // until it is reviewed.
        val first = bills.insert(bill("Keells Super", 125_000, BillStatus.DONE))
        val second = bills.insert(bill("Keels", 99_000, BillStatus.NEEDS_REVIEW))
        val third = bills.insert(bill("Keells Super", 125_000, BillStatus.DONE))
        db.itemDao().insertAll(listOf(ItemEntity(billId = second, position = 0, nameEnglish = "Rice", lineTotalMinor = 99_000)))

        // The draft is built from the stored bill and its items, and the edits make its vendor and
        // total equal the first bill's.
        val draft = bills.getById(second)!!.toDraft(db.itemDao().getForBill(second), emptyMap()).let {
            it.copy(vendorName = "Keells Super", total = BigDecimal("1250.00"), items = listOf(it.items[0].copy(lineTotal = BigDecimal("1250"))))
        }
        // The value 3 matches the three fields that the edit changed: vendor, total and one line
        // total.
        assertEquals(3, repository.saveReview(second, draft))

        val saved = bills.getById(second)!!
        assertEquals(BillStatus.DONE, saved.status)
        assertEquals(first, saved.duplicateOf)
        // After the edit the second bill matches the first and is linked to it, and the third,
        // already identical, also points at the first.
        assertEquals(first, bills.getById(third)!!.duplicateOf)
        // The edited line total of 1250 is stored as 125_000 minor units.
        assertEquals(125_000L, db.itemDao().getForBill(second).single().lineTotalMinor)
        val corrections = db.correctionDao().getAll().associateBy { it.field }
        assertEquals(setOf(Fields.VENDOR_NAME, Fields.TOTAL, Fields.item(0, Fields.LINE_TOTAL)), corrections.keys)
        with(corrections.getValue(Fields.TOTAL)) {
            // The model value is the total before the edit, the human value is the edit, and the
            // stored vendor is the corrected name.
            assertEquals("990", modelValue)
            assertEquals("1250", humanValue)
            assertEquals("Keells Super", vendorName)
        }

        repository.markNotDuplicate(second)
        // After markNotDuplicate, the start-up pass must not link the bill again.
        repository.onAppStart()
        assertNull(bills.getById(second)!!.duplicateOf)
    }

    private fun bill(vendor: String, totalMinor: Long, status: BillStatus) = BillEntity(
        sessionId = "s1", imagePath = "${app.filesDir}/bills/$vendor.jpg", status = status, createdAt = 1L,
        vendor = vendor, billDate = "2025-03-01", currency = "LKR", totalMinor = totalMinor,
    )
}
