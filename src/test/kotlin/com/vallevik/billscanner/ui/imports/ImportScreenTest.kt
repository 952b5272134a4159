package com.vallevik.billscanner.ui.imports

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.ImportBody
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.testing.AoaServerRule
import com.vallevik.billscanner.aoa.net.aoaJson
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Import screen on the app's own container in REAL mode, against the AOA stand-in. */
@RunWith(AndroidJUnit4::class)
class ImportScreenTest {
    @get:Rule
    val aoa = AoaServerRule()

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: BillScannerApp get() = ApplicationProvider.getApplicationContext()
    private var opened: String? = null

    @Before
    fun open() = runBlocking {
        val container = app.container
        aoa.server.companies = aoa.server.companies.take(1)
        container.ready.first { it }
        container.serverSettings.update { it.copy(mode = ServerMode.REAL, baseUrl = aoa.baseUrl, devToken = "ada") }
        container.aoa.session.awaitRefresh()
        withTimeout(10_000) { container.aoa.session.company.first { it != null } }
        rule.setContent { ImportScreen(onBack = {}, onOpenSession = { opened = it }) }
    }

    /** The view model's coroutines resume through the main looper, so it runs while waiting. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun imports(): List<Card> = runBlocking { aoa.server.cards.feed(FeedQuery(types = listOf("import"), limit = 100)).cards }

    private fun pick(name: String, bytes: ByteArray) {
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        rule.onNodeWithContentDescription("Choose a bill PDFs").performClick()
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun waitForText(text: String) =
        until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a PDF is sent, its pages grouped into bills and read`() {
        val before = imports().size
        pick("bills.pdf", "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".toByteArray())
        waitForText("choose how they group into bills")

        rule.onNodeWithText("1").performClick()
        rule.onNodeWithText("2").performClick()
        rule.onNodeWithText("These 2 pages are one bill").performClick()
        rule.onNodeWithText("Read these", substring = true).performClick()

        until { opened != null }
        val card = imports().also { assertEquals(before + 1, it.size) }.first()
        val body = aoaJson.decodeFromJsonElement(ImportBody.serializer(), card.body)
        assertEquals(listOf(1, 2), body.groups!!.last())
        assertEquals(body.sessionId, opened)
        waitForText("Done — ")
    }

    @Test
    fun `a file that is not a PDF is refused and not sent`() {
        val before = imports().size
        pick("notes.pdf", "Not a PDF at all".toByteArray())
        waitForText("notes.pdf is not a PDF, so it was not sent.")
        assertEquals(before, imports().size)
    }
}
