/*
 * Exercises the feed in REAL mode against the server that AoaServerRule starts for each test. It
 * covers the live stream, the check panel, batch approval, exports, failed uploads, the document
 * viewer and server exports. The Before step points the container at that server and waits until
 * the session acts in a company. Waits idle the main looper in 200 ms steps inside waitUntil, so
 * work posted to it keeps running, and started() catches the intents the app launches. Some tests
 * first change state on the server through aoa.server.cards, or store rows through the DAOs.
 */
package com.vallevik.billscanner.ui.feed

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.testing.AoaServerRule
import com.vallevik.billscanner.testing.MediaStoreStandIn
import com.vallevik.billscanner.ui.document.DocumentScreen
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.annotation.Config

/** The feed in REAL mode against the AOA stand-in: the live stream, pending uploads, the viewer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class FeedRealModeTest {
    @get:Rule
    val aoa = AoaServerRule()

    @get:Rule
    val compose = createComposeRule()

    /**
     * Getters, so each use reads the current application and its container.
     */
    private val app get() = ApplicationProvider.getApplicationContext<BillScannerApp>()
    private val container get() = app.container

    @Before
    fun realMode() = runBlocking {
        container.ready.first { it }
        // By default the rule's server treats any non-empty bearer token as its own subject, so
        // this token signs in.
        container.serverSettings.update { it.copy(mode = ServerMode.REAL, baseUrl = aoa.baseUrl, devToken = "ada") }
        val session = container.aoa.session
        // The switch of server resets the session and reads it again; the company is chosen once
        // the session has settled on the stand-in.
        withTimeout(30_000) {
            while (session.company.value == null || !settled()) {
                // While no companies are listed, waits for a refresh; once some are listed and
                // none is chosen, chooses the one with the expected name prefix.
                if (session.companies.value.isEmpty()) session.awaitRefresh()
                else if (session.company.value == null) session.choose(session.companies.value.first { it.name.startsWith("Examplesoft") })
                delay(300)
            }
        }
    }

    /**
     * Pauses for a second before checking again, so a company that the server switch clears once
     * more is seen as unset and the loop goes on.
     */
    private suspend fun settled(): Boolean {
        delay(1_000)
        return container.aoa.session.company.value != null
    }

    private fun showFeed() =
        compose.setContent { FeedScreen(onScanBill = {}, onOpenSettings = {}, onOpenDocument = {}, onBack = {}) }

    /**
     * Each poll idles the main looper for 200 ms, then requires until() to hold and the text's
     * presence to equal shown; with shown = false it waits for the text to go.
     */
    private fun await(shown: Boolean = true, until: () -> Boolean = { true }, text: String) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        until() && compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /** The next activity the app starts, once it has started one with [action]. */
    private fun started(action: String): Intent {
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // Peeks, so non-matching intents stay queued until the action matches, and then takes
            // the match with nextStartedActivity.
            shadowOf(app).peekNextStartedActivity()?.action == action
        }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun `a card changed on the server comes in on the stream`() {
        showFeed()
        // The change waits for the feed's own loads, as the app logs them: To check again once the
        // stream is live, To approve and Approved warmed. One answered after the stream's upsert
        // would put the old list back.
        await(text = "Ceylon Fuel Station", until = {
            val feed = ShadowLog.getLogsForTag("Feed").map { it.msg }
            feed.dropWhile { !it.startsWith("Stream live") }.any { it.startsWith("Feed TO_CHECK (") } &&
                listOf("TO_APPROVE", "APPROVED").all { tab -> feed.any { it.startsWith("Feed $tab (warming") } }
        })
        // Acting on the card on the server moves the bill off the open tab, and the feed, still
        // showing, must drop it without being reloaded.
        runBlocking { aoa.server.cards.act(ActionRequest("bill_summary:check-1", "correct"), "on-the-server") }
        await(shown = false, text = "Ceylon Fuel Station")
        // After the server-side action, the bill is expected under To approve.
        compose.onNodeWithTag("tab-TO_APPROVE").performClick()
        await(text = "Ceylon Fuel Station")
    }

    @Test
    fun `the check panel shows a bill and sends its correction`() {
        showFeed()
        await(text = "Ceylon Fuel Station")
        compose.onNodeWithText("Ceylon Fuel Station").performClick()
        // Opening the bill shows the check panel for that single bill.
        await(text = "Bill 1 of 1")
        // The bill's fields and its line, from the schema's defaults.
        compose.onNode(hasSetTextAction() and hasText("Vendor name", substring = true)).assertTextContains("Ceylon Fuel Station")
        await(text = "Diesel 40 l")
        // Edits the bill number, so the sent payload carries it beside the unchanged vendor name.
        compose.onNode(hasSetTextAction() and hasText("Bill number", substring = true)).performTextReplacement("CF-20932")
        compose.onNodeWithText("Looks right").performClick()
        await(shown = false, text = "Bill 1 of 1")
        // The server's record of received actions gives the payload that Looks right sent.
        val sent = aoa.server.received.single { it.actionId == "looks_right" }.payload!!
        assertEquals(listOf("Ceylon Fuel Station", "CF-20932"), listOf("vendor_name", "bill_number").map { sent[it]!!.jsonPrimitive.content })
    }

    @Test
    fun `a batch approve asks first and approves both bills`() {
        showFeed()
        compose.onNodeWithTag("tab-TO_APPROVE").performClick()
        // The bill still being read reaches To approve while the stream is open.
        await(text = "Fake vendor")
        // Selecting all on To approve picks both bills, which the button label then counts.
        compose.onNodeWithTag("select-all").performClick()
        await(text = "Approve 2 bills")
        compose.onNodeWithText("Approve 2 bills").performClick()
        // The batch asks for confirmation before approving.
        await(text = "Approve 2 bills?")
        compose.onNodeWithText("Approve").performClick()
        await(text = "2 bills approved")
        compose.onNodeWithTag("tab-APPROVED").performClick()
        await(text = "Fake vendor")
        await(text = "Kandy Stationers")
    }

    @Test
    fun `an export of ticked bills is shared readable and lists those bills`() {
        MediaStoreStandIn.install()
        // Approves a card on the server before the feed opens, which changes what the APPROVED tab
        // lists.
        runBlocking { aoa.server.cards.act(ActionRequest("bill_summary:approve-1", "approve"), "approved-in-this-run") }
        showFeed()
        compose.onNodeWithTag("tab-APPROVED").performClick()
        await(text = "Kandy Stationers")
        listOf("Kandy Stationers", "Lanka Telecom").forEach {
            // Clicks the tick inside each named bill's row, found through the row's test tag and
            // its text.
            compose.onNode(hasTestTag("bill-row-tick") and hasAnyAncestor(hasTestTag("bill-row") and hasText(it, substring = true))).performClick()
        }
        await(text = "Export 2 bills")
        compose.onNodeWithText("Export 2 bills").performClick()
        // The share sheet's address still reads after the app has let go of its own file.
        val sent = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val address = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val sheet = ZipInputStream(app.contentResolver.openInputStream(address)!!).use { zip ->
            generateSequence { zip.nextEntry }.first { it.name.endsWith("sheet1.xml") }
            // The stream is now positioned at the first sheet entry found by the sequence, so only
            // that entry's bytes are read.
            String(zip.readAllBytes())
        }
        // Only the ticked vendors may appear in the sheet, and the third name must be absent.
        assertEquals(listOf("Kandy Stationers", "Lanka Telecom"), listOf("Kandy Stationers", "Lanka Telecom", "Galle Road").filter { it in sheet })
    }

    @Test
    fun `a pending upload can be tried again and discarded`() {
        val now = System.currentTimeMillis()
        runBlocking {
            // Two FAILED uploads one second apart, each with its own temp photo, whose name serves
            // as both hash and idempotency key so the rows differ.
            listOf("The server did not answer." to now - 1_000, "No connection." to now).forEach { (error, at) ->
                val photo = File.createTempFile("bill", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 0)) }
                container.database.uploadDao().insert(
                    UploadEntity(
                        sessionId = "scan-1", imagePath = photo.path, sha256 = photo.name, idempotencyKey = photo.name,
                        capturedAt = at, status = UploadStatus.FAILED, attempts = 3, lastError = error, createdAt = at,
                    ),
                )
            }
        }
        showFeed()
        await(text = "The server did not answer.")
        // The newest upload comes first.
        compose.onAllNodesWithText("Do not save")[0].performClick()
        // The discarded row was the newest, the one with No connection., which the next wait sees
        // disappear.
        await(text = "Discarded")
        await(shown = false, text = "No connection.")
        // Only one row is left, so its Try again is the only match, and retrying clears its error.
        compose.onNodeWithText("Try again").performClick()
        await(text = "Sending again")
        await(shown = false, text = "The server did not answer.")
    }

    @Test
    fun `a document opens in the viewer`() {
        val photo = File.createTempFile("bill", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 0)) }
        // Uploads straight through the current repository to get an image URL for the viewer.
        val accepted = runBlocking { container.aoa.current().upload(DocumentUpload(photo), "upload-2") }
        compose.setContent { DocumentScreen(url = accepted.imageUrl, label = "Bill image", onBack = {}) }
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.onAllNodes(hasContentDescription("Bill image")).fetchSemanticsNodes().isNotEmpty()
        }
        // The FAKE mode message about page images must not appear, since this test runs in REAL
        // mode.
        compose.onNodeWithText("Fake mode has no page images", substring = true).assertDoesNotExist()
    }

    @Test
    fun `a server export is saved to Downloads`() {
        // Installed before the screen is set, so the download can be inserted into Downloads.
        MediaStoreStandIn.install()
        compose.setContent { ServerExportsRoute(onBack = {}) }
        await(text = "approved-2026-11.xlsx")
        compose.onNodeWithText("approved-2026-11.xlsx").performClick()
        // The workbook is kept in Downloads and handed to an app that views it.
        val saved = started(Intent.ACTION_VIEW).data!!
        // An xlsx workbook is a zip archive, and its first two bytes read PK.
        assertEquals("PK", app.contentResolver.openInputStream(saved)!!.use { String(it.readNBytes(2)) })
    }
}
