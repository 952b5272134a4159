/*
 * Checks the Excel export end to end on the app's own container under Robolectric. Bills are
 * stored through the DAOs and exported, and the saved workbook is read back as a zip of XML parts.
 * The test also checks the stored export row and the bills' links to it, and that deleting the
 * export removes both the file and those links.
 */
package com.vallevik.billscanner.export

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.data.db.ItemEntity
import com.vallevik.billscanner.testing.MediaStoreStandIn
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExcelExporterTest {
    private val app = ApplicationProvider.getApplicationContext<BillScannerApp>()
    /**
     * The exporter saves through MediaStore, so the provider is installed in init, before any
     * export runs, for each test instance.
     */
    init { MediaStoreStandIn.install() }
    private val db = app.container.database
    private val exporter = app.container.excelExporter

    @Test
    fun `an export saves a readable workbook of the finished bills and records it`() = runBlocking {
        val dao = db.billDao()
        val done = dao.insert(bill("Cargills & Co", BillStatus.DONE, 125_050))
        val review = dao.insert(bill("Laugfs", BillStatus.NEEDS_REVIEW, 4_000))
        dao.insert(bill("Pending", BillStatus.PENDING, 1))
        db.itemDao().insertAll(listOf(ItemEntity(billId = done, position = 0, nameEnglish = "Dhal", quantity = 2.0)))

        val export = exporter.export(dao.getAll(), "All bills")!!

        assertEquals(2, export.billCount)
        // Only the DONE and NEEDS_REVIEW bills count: 125_050 + 4_000 = 129_050 minor units, and
        // the PENDING bill is left out.
        assertEquals(129_050L, export.grandTotalMinor)
        assertEquals(listOf(export), db.exportDao().getAll())
        assertEquals(listOf(export.id, export.id, null), dao.getAll().map { it.exportId })
        val sheets = sheets(Uri.parse(export.uri))
        val bills = sheets.getValue("xl/worksheets/sheet1.xml")
        // The vendor's ampersand appears XML-escaped in the sheet's XML.
        assertTrue(bills, "Cargills &amp; Co" in bills && "Laugfs" in bills && "Pending" !in bills)
        // Rows 2 and 3 are the two exported bills under a header row, and 129_050 minor units are
        // written as 1290.50.
        assertTrue(bills, "<f>SUM(L2:L3)</f><v>1290.50</v>" in bills)
        assertTrue("Dhal" in sheets.getValue("xl/worksheets/sheet2.xml"))
        assertTrue("name=\"Items\"" in sheets.getValue("xl/workbook.xml"))

        assertTrue(exporter.fileExists(export))
        exporter.delete(export.id)
        assertFalse(exporter.fileExists(export))
        // Deleting the export clears the export id from every bill that pointed at it.
        assertEquals(listOf(null, null, null), dao.getAll().map { it.exportId })
    }

    /**
     * Maps each zip entry's name to its text, decoded as UTF-8, so the test can search any part of
     * the workbook for a string.
     */
    private fun sheets(uri: Uri): Map<String, String> = buildMap {
        ZipInputStream(app.contentResolver.openInputStream(uri)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                put(entry.name, zip.readBytes().toString(Charsets.UTF_8))
            }
        }
    }

    private fun bill(vendor: String, status: BillStatus, totalMinor: Long) = BillEntity(
        sessionId = "s1", imagePath = "/bills/$vendor.jpg", status = status, createdAt = 1L,
        vendor = vendor, billDate = "2025-03-01", currency = "LKR", totalMinor = totalMinor,
    )
}
