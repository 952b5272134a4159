/*
 * Tests the bill detail screen and its view model against the app's own database: editing and
 * saving, keeping unsaved edits across a reload, the duplicate banner, and deleting a bill. Every
 * bill is stored as NEEDS_REVIEW with one item and its own image file. The screen tests wait up to
 * 30 seconds for whole-text matches.
 */
package com.vallevik.billscanner.ui.detail

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.data.db.ItemEntity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BillDetailScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val container = ApplicationProvider.getApplicationContext<BillScannerApp>().container
    private val bills = container.database.billDao()

    /**
     * The nanoTime suffix gives each bill its own image file, even for the same vendor, so
     * deleting one bill's image cannot remove another's.
     */
    private fun bill(vendor: String, duplicateOf: Long? = null) = runBlocking {
        val image = File(container.imageStore.dir, "$vendor-${System.nanoTime()}.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        bills.insert(
            BillEntity(
                sessionId = "s1", imagePath = image.path, status = BillStatus.NEEDS_REVIEW, createdAt = 1L,
                vendor = vendor, currency = "LKR", totalMinor = 125_050, duplicateOf = duplicateOf,
            ),
        ).also { id ->
            container.database.itemDao().insertAll(listOf(ItemEntity(billId = id, position = 0, nameEnglish = "Dhal", quantity = 2.0)))
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun `an edited field is saved, marks the bill done and is counted as one correction`() {
        // The bill starts as NEEDS_REVIEW, so the test can see the save turn it DONE.
        val id = bill("Cargils")
        compose.setContent { BillDetailScreen(billId = id, onBack = {}, onOpenBill = {}) }
        compose.waitUntil(30_000) { shows("Cargils") }

        compose.onNode(hasText("Vendor") and hasSetTextAction()).performTextReplacement("Cargills")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Only one field changed, so one correction is both reported and stored.
        compose.waitUntil(30_000) { shows("Saved — 1 correction(s)") }

        val saved = runBlocking { bills.getById(id)!! }
        assertEquals("Cargills" to BillStatus.DONE, saved.vendor to saved.status)
        assertEquals(1, runBlocking { container.database.correctionDao().getAll() }.size)
    }

    @Test
    fun `edits being saved outlive a database emission that arrives meanwhile`() {
        val id = bill("Arpico")
        // Built directly, without the screen, so the test controls when onData is called.
        val vm = BillDetailViewModel(id, container.billRepository)
        // Runs the main looper in 50 ms steps until the first load has filled the form.
        while (vm.state.value.form == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val stored = runBlocking { bills.getById(id) }
        val items = runBlocking { container.database.itemDao().getForBill(id) }

        vm.state.value.form!!.vendorName = "Arpico City"
        vm.save(onSaved = {}, onError = {})
        // Delivers the stored, unedited bill as if the database had emitted during the save; the
        // form must keep the edit rather than reset to the old vendor.
        vm.onData(stored, items)
        assertEquals("Arpico City", vm.state.value.form!!.vendorName)
    }

    @Test
    fun `a suspected duplicate opens its original and is marked not a duplicate`() {
        val original = bill("Keells")
        // The copy points at the original through duplicateOf, which is what the screen's
        // duplicate banner names.
        val copy = bill("Keells copy", duplicateOf = original)
        val opened = mutableListOf<Long>()
        compose.setContent { BillDetailScreen(billId = copy, onBack = {}, onOpenBill = { opened += it }) }
        compose.waitUntil(30_000) { shows("This looks like a duplicate of bill #$original") }

        compose.onNodeWithText("Open original").performClick()
        // Opening the original only calls onOpenBill with the original's id.
        assertEquals(listOf(original), opened)
        compose.onNodeWithText("Not a duplicate").performClick()
        // The button disappears once the dismissal has been stored.
        compose.waitUntil(30_000) { !shows("Not a duplicate") }
        assertTrue(runBlocking { bills.getById(copy)!!.duplicateDismissed })
    }

    @Test
    fun `a deleted bill is gone with its image`() {
        val id = bill("Laugfs")
        val image = File(runBlocking { bills.getById(id)!! }.imagePath)
        var left = false
        compose.setContent { BillDetailScreen(billId = id, onBack = { left = true }, onOpenBill = {}) }
        compose.waitUntil(30_000) { shows("Laugfs") }

        compose.onNodeWithContentDescription("Delete bill").performClick()
        compose.onNodeWithText("Delete").performClick()
        // onBack being called signals that the delete has finished; waitForIdle lets Compose run
        // before each check.
        compose.waitUntil(30_000) { compose.waitForIdle(); left }

        assertNull(runBlocking { bills.getById(id) })
        // The image file is removed along with the row.
        assertFalse(image.exists())
    }
}
