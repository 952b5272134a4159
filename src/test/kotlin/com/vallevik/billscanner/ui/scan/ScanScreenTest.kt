/*
 * Runs the Scan screen in FAKE mode, reached from Home through Bills and Scan a bill, and feeds it
 * real JPEG pages drawn as grey checkerboards. Pages arrive either through the photo picker's
 * result or through the document scanner's intent-sender result. The tests then read the open scan
 * session's upload rows from the container to check where each page was stored and its status. A
 * dark page must wait in HELD until Send anyway, and closing the session must clear it and show
 * the session's feed. The scanner's page is set on GmsDocumentScanning and cleared after each
 * test.
 */
package com.vallevik.billscanner.ui.scan

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.MainActivity
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.testing.actIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Scan screen as the app opens it (Home, Bills, Scan a bill) in FAKE mode; the pages are real JPEGs. */
@RunWith(AndroidJUnit4::class)
class ScanScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: BillScannerApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun open() {
        app.actIn(ServerMode.FAKE)
        waitForText("Scan, check and approve bills")
        rule.onNodeWithText("Bills").performClick()
        waitForText("Scan a bill")
        rule.onNodeWithText("Scan a bill").performClick()
        waitForText("Select from Photos")
    }

    @After
    fun noScanner() {
        // Clears the page the scanner test handed to GmsDocumentScanning, so a later test does not
        // start with it.
        GmsDocumentScanning.image = null
    }

    /** A checkerboard in two greys: sharp and never blown out, dark when both greys are. */
    private fun page(name: String, light: Int, dark: Int): Uri {
        // A 320 px square drawn in 8 px squares, 40 to a side.
        val size = 320
        // i % size is the column and i / size the row; dividing each by 8 gives the square, and an
        // even sum picks light. At i = 8: column 8 is square 1, row 0 is square 0, the sum 1 is
        // odd, so dark.
        val pixels = IntArray(size * size) { i ->
            val v = if ((i % size / 8 + i / size / 8) % 2 == 0) light else dark
            Color.rgb(v, v, v)
        }
        val file = File(app.cacheDir, "$name.jpg")
        // A quality-95 JPEG in the cache directory, returned as a file Uri.
        file.outputStream().use { Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return Uri.fromFile(file)
    }

    private fun rows(): List<UploadEntity> = runBlocking {
        // With no scan session open this returns an empty list, so waits keep polling.
        app.container.uploads.observeSession(app.container.scanSession.peek() ?: return@runBlocking emptyList()).first()
    }

    /** The view model's coroutines resume through the main looper, so it runs while waiting. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(test: (List<UploadEntity>) -> Boolean): List<UploadEntity> {
        until { test(rows()) }
        // Reads the rows again after the wait, so the caller gets a list that passed the test.
        return rows()
    }

    private fun waitForText(text: String) =
        until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `picked pages are prepared, checked and queued, and a dark one waits for Send anyway`() {
        rule.onNodeWithText("Select from Photos").performClick()
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult
        // Two pages in one picker result: a light one first, then one whose two greys are both
        // dark.
        val picked = ClipData.newRawUri("", page("light", 210, 90)).apply { addItem(ClipData.Item(page("dark", 40, 5))) }
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })

        // The first page is shown with the second still waiting behind it.
        waitForText("1 more selected")
        rule.onNodeWithText("Submit").performClick()
        val first = waitFor { it.size == 1 }.single()
        // The page is copied under the app's files directory, and its SHA-256 is stored as 64 hex
        // characters.
        assertTrue(first.imagePath.startsWith(File(app.filesDir, "bills").path))
        assertEquals(64, first.sha256.length)
        assertNotNull(first.qualityNote)
        assertTrue(first.status != UploadStatus.HELD)

        rule.onNodeWithText("Submit").performClick()
        // The second, dark page is held rather than queued.
        waitForText("It is quite dark")
        val held = waitFor { it.size == 2 }.single { it.id != first.id }
        assertEquals(UploadStatus.HELD, held.status)

        rule.onNodeWithText("Send anyway").performClick()
        // Send anyway releases the held row; any status but HELD passes.
        waitFor { rows -> rows.single { it.id == held.id }.status != UploadStatus.HELD }
    }

    @Test
    fun `a page from the document scanner is queued, and closing the session opens its feed`() {
        GmsDocumentScanning.image = page("scanned", 220, 80)
        rule.onNodeWithText("Scan Document (Camera/Gallery)").performClick()
        val activity = shadowOf(rule.activity)
        // The scanner starts through an intent sender, so the test waits for that request, then
        // answers it with its request code and the intent it started.
        until { activity.lastIntentSenderRequest != null }
        val scanned = activity.nextStartedActivity
        activity.callOnActivityResult(activity.lastIntentSenderRequest.requestCode, Activity.RESULT_OK, scanned)

        waitForText("Submit")
        rule.onNodeWithText("Submit").performClick()
        waitForText("Queued to send")
        val row = rows().single()
        assertTrue(row.status != UploadStatus.HELD)

        // The snackbar covers the button until it goes.
        until { rule.onAllNodesWithText("Queued to send").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Close session and view bills").performClick()
        // The session's feed: the feed screen under the session's title, ready to scan again.
        waitForText("Scan a bill")
        rule.onNodeWithText("Scan session").assertExists()
        rule.onNodeWithText("Close session and view bills").assertDoesNotExist()
        // Closing clears the open session, so rows() would now return nothing.
        assertNull(app.container.scanSession.peek())
    }
}
