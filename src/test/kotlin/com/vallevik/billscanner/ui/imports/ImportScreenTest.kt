/*
 * Runs the Import screen in REAL mode against AoaServerRule's local server, reaching it as a user
 * would from Home through Bills and Scan a bill. A PDF is handed in by answering the file picker's
 * activity result with a file written to the cache directory. Each test then reads the server's
 * import cards directly and decodes their bodies. It compares the count before and after, and
 * checks the grouping and session stored with the new card.
 */
package com.vallevik.billscanner.ui.imports

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.MainActivity
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.ImportBody
import com.vallevik.billscanner.aoa.net.aoaJson
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.testing.AoaServerRule
import com.vallevik.billscanner.testing.actIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Import screen as the app opens it (Home, Bills, Scan a bill, Import a PDF) in REAL mode, against the AOA stand-in. */
@RunWith(AndroidJUnit4::class)
class ImportScreenTest {
    @get:Rule
    val aoa = AoaServerRule()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: BillScannerApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun open() {
        // Leaves the server with only its first company before the app connects to it.
        aoa.server.companies = aoa.server.companies.take(1)
        // Points the app at the local server in REAL mode; each later step waits for text, since
        // the screens load through the main looper.
        app.actIn(ServerMode.REAL, aoa.baseUrl)
        waitForText("Scan, check and approve bills")
        rule.onNodeWithText("Bills").performClick()
        waitForText("Scan a bill")
        rule.onNodeWithText("Scan a bill").performClick()
        waitForText("Import a PDF")
        rule.onNodeWithText("Import a PDF").performClick()
        waitForText("Choose a PDF of bills to import.")
    }

    /** The view model's coroutines resume through the main looper, so it runs while waiting. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) {
        // idle() runs every task queued on the main looper without moving its clock, then the
        // condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** The import cards the stand-in holds, newest first. */
    private fun imports(): List<ImportBody> = runBlocking {
        // Reads the server's own store, up to 100 import cards, rather than going through the app.
        aoa.server.cards.feed(FeedQuery(types = listOf("import"), limit = 100)).cards
            .map { aoaJson.decodeFromJsonElement(ImportBody.serializer(), it.body) }
    }

    private fun pick(name: String, bytes: ByteArray) {
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        rule.onNodeWithContentDescription("Choose a bill PDFs").performClick()
        val activity = shadowOf(rule.activity)
        // Takes the intent the screen started for the picker; it is null if the click started
        // none, and the next line would then fail.
        val picker = activity.nextStartedActivityForResult
        // Answers the picker as if the user had chosen the file.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun waitForText(text: String) =
        until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a PDF is sent, its pages grouped into bills and read`() {
        val before = imports().size
        // The bytes open with a PDF header, which is enough for the screen to accept and send
        // them.
        pick("bills.pdf", "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".toByteArray())
        waitForText("choose how they group into bills")

        // Joining pages 1 and 2, then 2 and 3, moves page 2 into the newer group. The stored
        // groups below therefore hold [1] and, last, [2, 3].
        rule.onNodeWithText("1").performClick()
        rule.onNodeWithText("2").performClick()
        rule.onNodeWithText("These 2 pages are one bill").performClick()
        // Page 2 joins page 3; page 1 stays a bill of its own.
        rule.onNodeWithText("2").performClick()
        rule.onNodeWithText("3").performClick()
        rule.onNodeWithText("These 2 pages are one bill").performClick()
        rule.onNodeWithText("Read these", substring = true).performClick()

        // The run's feed opens while the server reads the bills.
        waitForText("Scan session")
        rule.onNodeWithText("Scan a bill").assertExists()
        // Exactly one new import card; first() is the newest, the one just sent.
        val body = imports().also { assertEquals(before + 1, it.size) }.first()
        assertEquals(listOf(2, 3), body.groups!!.last())
        assertTrue(listOf(1) in body.groups!!)
        // The card carries the id of the scan session the app has open.
        assertEquals(app.container.scanSession.peek(), body.sessionId)
        // The stand-in's reading job changes its cards while the test reads them: read again then.
        until {
            // A read that collides with the reading job counts as not done yet and is tried again
            // on the next poll.
            try { imports().first().status == "done" } catch (_: ConcurrentModificationException) { false }
        }
    }

    @Test
    fun `a file that is not a PDF is refused and not sent`() {
        val before = imports().size
        // The name ends in .pdf but the bytes carry no PDF header, so the refusal rests on the
        // content; the card count must not change.
        pick("notes.pdf", "Not a PDF at all".toByteArray())
        waitForText("notes.pdf is not a PDF, so it was not sent.")
        assertEquals(before, imports().size)
    }
}
