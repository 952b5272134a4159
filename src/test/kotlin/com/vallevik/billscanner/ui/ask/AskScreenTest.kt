/*
 * Runs each Ask screen test twice, once per server mode given by the parameter, on the app's own
 * container pointed at FAKE or at the server that AoaServerRule starts. Before each test the app
 * is made to act in a company, the screen is set, and the test waits for the demo conversation's
 * opening question. A mutable bill reference swaps the Ask screen for the bill page, as the route
 * graph would, so opening a bill can be checked without navigation.
 */
package com.vallevik.billscanner.ui.ask

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.testing.AoaServerRule
import com.vallevik.billscanner.testing.actIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ask on the app's own container, in FAKE mode and in REAL mode against the AOA stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(ParameterizedRobolectricTestRunner::class)
class AskScreenTest(private val mode: ServerMode) {
    /**
     * Each array is one run of every test in the class: FAKE, then REAL.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun modes() = listOf(arrayOf<Any>(ServerMode.FAKE), arrayOf<Any>(ServerMode.REAL))
    }

    /**
     * The outermost rule: the server starts before the compose rule sets up and stops only after
     * it has torn down.
     */
    @get:Rule(order = 0)
    val aoa = AoaServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: BillScannerApp get() = ApplicationProvider.getApplicationContext()

    /** The bill the route graph would open: null shows Ask, else the bill's page. */
    private var bill by mutableStateOf<String?>(null)

    @Before
    fun open() {
        // actIn blocks until the session acts in a company, so the screen starts with one chosen.
        app.actIn(mode, aoa.baseUrl)
        rule.setContent {
            val ref = bill
            if (ref == null) AskScreen(onBack = {}, onOpenBill = { bill = it }) else AskBillScreen(reference = ref, onBack = {})
        }
        // The wait doubles as the check that the screen has loaded.
        shows("How much did we spend on fuel this month?")
    }

    /**
     * A substring match that waits up to 15 seconds and fails the test if nothing matches, so
     * every call is also an assertion.
     */
    private fun shows(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 15_000)

    private fun ask(question: String) {
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    private fun answersHeld(): Int = runBlocking {
        // Answers are counted where the current mode keeps them: in the fake repository or in the
        // server's cards.
        val backend = if (mode == ServerMode.FAKE) app.container.aoa.fakeRepositoryForTests else aoa.server.cards
        // Only answer cards, up to 50, so the count reflects the questions that reached the
        // backend.
        backend.feed(FeedQuery(types = listOf("answer"), limit = 50)).cards.size
    }

    @Test
    fun `a question is answered as it streams, the box empties, and a blank one sends nothing`() {
        // Pressed before anything is typed: this is the blank question.
        rule.onNodeWithContentDescription("Send").performClick()
        ask("Which bills are unpaid?")
        shows("nothing was actually added up: Which bills are unpaid?")
        // The input box is empty again once the question has been sent.
        rule.onNode(hasSetTextAction()).assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        // The second question is typed only after Send is enabled again.
        rule.waitUntilAtLeastOneExists(hasContentDescription("Send") and isEnabled(), 15_000)
        ask("And which are paid?")
        shows("nothing was actually added up: And which are paid?")
        rule.onNode(hasSetTextAction()).assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        // The demo conversation's answer and these two: the blank question never reached the server.
        assertEquals(3, answersHeld())
    }

    @Test
    fun `a pending answer is stopped`() {
        ask("What did fuel cost?")
        // The stop control shows as this glyph while the answer is pending, so waiting for it
        // ensures there is something to stop.
        rule.waitUntilAtLeastOneExists(hasText("■"), 15_000)
        rule.onNodeWithText("■").performClick()
        shows("Stopped before it finished.")
    }

    @Test
    fun `a file is attached and sent, and one that cannot be read is not`() {
        val file = File(app.cacheDir, "notes.pdf").apply { writeText("%PDF-1.4 notes") }
        // Presses Attach, checks that an ACTION_OPEN_DOCUMENT request was started, and answers it
        // with a file uri for picked, as the system picker would return it.
        fun pick(picked: File) {
            rule.waitUntilAtLeastOneExists(hasContentDescription("Attach a file") and isEnabled(), 15_000)
            rule.onNodeWithContentDescription("Attach a file").performClick()
            val picker = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // This file was never created, so opening it fails.
        pick(File(app.cacheDir, "gone.pdf"))
        shows("Could not open that file on this phone, so it was not sent.")
        // The error must clear before the next pick, so the later wait sees the new outcome rather
        // than this one.
        rule.waitUntilDoesNotExist(hasText("Could not open that file", substring = true), 15_000)
        pick(file)
        shows("Sent notes.pdf")
    }

    @Test
    fun `an earlier conversation reopens, its draft is approved and its bill opens`() {
        rule.onNodeWithContentDescription("Earlier conversations").performClick()
        shows("What did we spend on the office this month?")
        rule.onNodeWithText("What did we spend on the office this month?").performClick()
        shows("LKR 3,650.00 so far this month, all at Kandy Stationers.")

        shows("Pay Kandy Stationers")
        rule.onNodeWithText("Approve").performScrollTo().performClick()
        shows("Posted")

        rule.onNodeWithText("Kandy Stationers bill").performScrollTo().performClick()
        shows("Bill number")
        // A reference that matches no bill sends the bill page down its not-found path.
        bill = "no-such-bill"
        shows("No bill found.")
    }
}
