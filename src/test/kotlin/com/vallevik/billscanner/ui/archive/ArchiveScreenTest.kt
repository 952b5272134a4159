/*
 * Drives the archive, exports and backup screens of the app's own container under Robolectric,
 * with a fixed screen size and with MediaStore provided by MediaStoreStandIn. Each test first
 * stores bills through the bill DAO, then sets the Compose content and clicks through the UI. It
 * then checks what is shown and what the database and exporter report afterwards. Waits poll the
 * semantics tree for up to 30 seconds because the screens load their data asynchronously.
 */
package com.vallevik.billscanner.ui.archive

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.Money
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.testing.MediaStoreStandIn
import com.vallevik.billscanner.ui.exports.ExportsScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ArchiveScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val container = ApplicationProvider.getApplicationContext<BillScannerApp>().container

    init {
        // Installed in init so the provider is in place before any test saves to Downloads; each
        // test gets a fresh instance, whose row ids start again at 1, which the backup test's
        // picker relies on.
        MediaStoreStandIn.install()
    }

    /**
     * Writes a small image file under the image store so each bill's imagePath names a file that
     * exists, then inserts the bill and returns its id.
     */
    private fun bill(vendor: String, status: BillStatus, totalMinor: Long, currency: String = "LKR") = runBlocking {
        val image = File(container.imageStore.dir, "$vendor.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        container.database.billDao().insert(
            BillEntity(
                sessionId = "s1", imagePath = image.path, status = status, createdAt = 1L,
                vendor = vendor, billDate = "2025-03-01", currency = currency, totalMinor = totalMinor,
            ),
        )
    }

    /**
     * Matches a node's whole text, not a substring, and answers at once without waiting, so
     * callers wrap it in waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun `the archive lists the bills and a status filter narrows them and their totals`() {
        bill("Cargills", BillStatus.DONE, 125_050)
        bill("Arpico", BillStatus.DONE, 700)
        bill("Laugfs", BillStatus.NEEDS_REVIEW, 4_000)
        bill("Keells", BillStatus.FAILED, 9_900)
        bill("Hilton", BillStatus.DONE, 2_500, currency = "USD")
        compose.setContent { ArchiveScreen(onBack = {}, onOpenBill = {}, onOpenExports = {}) }

        compose.waitUntil(30_000) { shows("5 bill(s)") }
        // The four LKR bills sum to 125_050 + 700 + 4_000 + 9_900 = 139_650 minor units; the USD
        // bill counts among the five bills but not toward the LKR total.
        assertTrue(shows(Money.format(139_650, "LKR")!!) && shows("Keells"))

        compose.onNodeWithContentDescription("Filter").performClick()
        // Restricted to nodes inside the filter dialog, so no other node reading Done is clicked.
        compose.onNode(hasText("Done") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Apply").performClick()

        compose.waitUntil(30_000) { shows("3 bill(s)") }
        // After the Done filter three bills remain, two of them in LKR: 125_050 + 700 = 125_750.
        assertTrue(shows(Money.format(125_750, "LKR")!!) && shows("Cargills"))
        assertFalse(shows("Keells") || shows("Laugfs"))
    }

    @Test
    fun `an export past the warning writes its file and is listed in Exports`() {
        bill("Cargills", BillStatus.DONE, 125_050)
        bill("Keells", BillStatus.FAILED, 9_900)
        compose.setContent {
            // A local flag switches between the archive and the exports screen in place of
            // navigation, so onOpenExports and onBack only flip it.
            var exports by remember { mutableStateOf(false) }
            if (exports) {
                ExportsScreen(onBack = { exports = false })
            } else {
                ArchiveScreen(onBack = {}, onOpenBill = {}, onOpenExports = { exports = true })
            }
        }
        compose.waitUntil(30_000) { shows("2 bill(s)") }

        compose.onNodeWithText("Export").performClick()
        // With a FAILED bill present the warning appears, and exporting anyway leaves that bill
        // out, so the stored export counts one bill.
        compose.onNodeWithText("Some bills won't be exported").assertExists()
        compose.onNodeWithText("Export anyway").performClick()
        compose.waitUntil(30_000) { shows("Export saved") }

        val export = runBlocking { container.database.exportDao().getAll() }.single()
        assertEquals(1, export.billCount)
        assertTrue(runBlocking { container.excelExporter.fileExists(export) })

        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Exports").performClick()
        // The exports list shows the saved file by its name, together with an Open action.
        compose.waitUntil(30_000) { shows(export.fileName) && shows("Open") }
    }

    @Test
    fun `a missing export file is re-created`() {
        bill("Cargills", BillStatus.DONE, 125_050)
        // The file is removed from Downloads right after the export, while the export row stays,
        // which the exports screen then reports as missing.
        val export = runBlocking {
            container.excelExporter.export(container.database.billDao().getAll(), "All bills")!!
                .also { container.downloads.delete(Uri.parse(it.uri)) }
        }
        compose.setContent { ExportsScreen(onBack = {}) }

        compose.waitUntil(30_000) { shows("File missing") }
        compose.onNodeWithText("Re-create").performClick()
        compose.waitUntil(30_000) { shows("Export re-created") }

        // The row is read again by id so that fileExists checks what is stored after the
        // re-creation, not the copy taken before it.
        val fresh = runBlocking { container.database.exportDao().getById(export.id)!! }
        assertTrue(runBlocking { container.excelExporter.fileExists(fresh) })
    }

    @Test
    fun `a backup restored from the picked zip gives back the bills`() {
        bill("Cargills", BillStatus.DONE, 125_050)
        bill("Laugfs", BillStatus.NEEDS_REVIEW, 4_000)
        // Collects each message that BackupSection reports, for the waits below to search.
        val messages = mutableListOf<String>()
        // The system file picker stands in as a registry that hands back the first file saved to
        // Downloads: the backup.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(
                    requestCode: Int,
                    contract: ActivityResultContract<I, O>,
                    input: I,
                    options: ActivityOptionsCompat?,
                ) {
                    // The result is a Downloads row uri with id 1, the first row the freshly
                    // installed provider hands out.
                    dispatchResult(requestCode, ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1))
                }
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                BackupSection { messages += it }
            }
        }

        compose.onNodeWithText("Back up now").performClick()
        // The messages arrive through a callback, not the semantics tree, so each poll first lets
        // Compose settle before searching them.
        compose.waitUntil(30_000) { compose.waitForIdle(); messages.any { it.startsWith("Backup saved as BillScanner_backup_") } }
        // With the bill table empty, every bill found afterwards must have come from the restore.
        runBlocking { container.database.billDao().deleteAll() }

        compose.onNodeWithText("Restore…").performClick()
        compose.onNodeWithText("Restore from backup?").assertExists()
        compose.onNodeWithText("Restore").performClick()
        compose.waitUntil(30_000) { compose.waitForIdle(); messages.any { it.startsWith("Restored 2 bill(s)") } }

        // Sorted, so the check does not depend on the order in which the restore inserts the
        // bills.
        assertEquals(listOf("Cargills", "Laugfs"), runBlocking { container.database.billDao().getAll() }.map { it.vendor }.sortedBy { it })
    }
}
