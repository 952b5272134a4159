/*
 * Drives the feed screen in FAKE mode through the app's shared container, as a user would. Each
 * test renders FeedScreen with empty callbacks, then clicks tabs, rows, buttons and fields and
 * waits for text to appear or vanish. Before every test the container is switched to FAKE mode,
 * the fake repository's failure rate is zeroed and a company is chosen. That setup loop ends only
 * once the choice has held through a settling pause. Waits move the main looper's clock on so the
 * fake server's delays pass, and the last two tests raise the failure rate to 1.0 to reach the
 * error paths.
 */
package com.vallevik.billscanner.ui.feed

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.data.settings.ServerMode
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The feed in FAKE mode, driven as a user would through FeedScreen and the app's container. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class FeedScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * A getter, so every use reads the container of the application Robolectric created for the
     * running test.
     */
    private val container get() = ApplicationProvider.getApplicationContext<BillScannerApp>().container

    @Before
    fun fakeMode() = runBlocking {
        container.ready.first { it }
        container.serverSettings.update { it.copy(mode = ServerMode.FAKE) }
        // The failure tests set this to 1.0; zeroing it here keeps the other tests' loads from
        // being made to fail.
        container.aoa.fakeRepositoryForTests.failureRate = 0.0
        val session = container.aoa.session
        // The switch of mode resets the session and reads it again; the company is chosen once
        // the session has settled in FAKE mode.
        withTimeout(30_000) {
            // settled() runs only when a company is set; it waits a second and checks again. A
            // company cleared by the session reset after the mode switch therefore sends the loop
            // round once more. withTimeout fails the setup after 30 s.
            while (session.company.value == null || !settled()) {
                // With no companies read yet, waits for a refresh; otherwise picks the company
                // whose name has the prefix shown, and first() throws if none has it.
                if (session.companies.value.isEmpty()) session.awaitRefresh()
                else if (session.company.value == null) session.choose(session.companies.value.first { it.name.startsWith("Examplesoft") })
                delay(300)
            }
        }
    }

    private fun showFeed() =
        compose.setContent { FeedScreen(onScanBill = {}, onOpenSettings = {}, onOpenDocument = {}, onBack = {}) }

    private suspend fun settled(): Boolean {
        delay(1_000)
        return container.aoa.session.company.value != null
    }

    /** Waits, letting the fake server's delays pass, until [text] is (or is no longer) shown. */
    private fun await(text: String, shown: Boolean = true) = compose.waitUntil(30_000) {
        // Each poll moves the main looper's clock on by 200 ms so the fake server's delayed
        // answers are delivered; the 30 s limit is real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test
    fun `a tab shows its bills and counts`() {
        showFeed()
        await("Ceylon Fuel Station")
        await("Could not read this bill")
        compose.onNodeWithTag("tab-APPROVED").assertTextContains("2")
        compose.onNodeWithTag("tab-TO_APPROVE").performClick()
        await("Kandy Stationers")
        await("Ceylon Fuel Station", shown = false)
    }

    @Test
    fun `search narrows the bills`() {
        showFeed()
        await("Could not read this bill")
        compose.onNode(hasSetTextAction()).performTextInput("Ceylon")
        await("Could not read this bill", shown = false)
        compose.onNodeWithText("Ceylon Fuel Station").assertExists()
    }

    @Test
    fun `approving a bill moves it to the next stage`() {
        showFeed()
        compose.onNodeWithTag("tab-TO_APPROVE").performClick()
        await("Kandy Stationers")
        compose.onNodeWithText("Kandy Stationers").performClick()
        await("Bill 1 of 1")
        // Post is clicked with no wait, so it must be on screen as soon as the Approve click has
        // been handled.
        compose.onNodeWithText("Approve").performClick()
        compose.onNodeWithText("Post").performClick()
        await("Bill 1 of 1", shown = false)
        await("Kandy Stationers", shown = false)
        compose.onNodeWithTag("tab-APPROVED").performClick()
        await("Kandy Stationers")
    }

    @Test
    fun `editing beside the source saves`() {
        showFeed()
        compose.onNodeWithTag("tab-TO_APPROVE").performClick()
        await("Kandy Stationers")
        compose.onNodeWithText("Kandy Stationers").performClick()
        await("Bill 1 of 1")
        compose.onNodeWithText("Edit").performClick()
        await("Save")
        val vendor = compose.onNode(hasSetTextAction() and hasText("Vendor name", substring = true))
        vendor.assertTextContains("Kandy Stationers")
        vendor.performTextReplacement("Kandy Stationers Ltd")
        compose.onNodeWithText("Save").performClick()
        await("Edit saved")
        // Back in the panel that opened the edit.
        compose.onNodeWithText("Bill 1 of 1").assertExists()
    }

    @Test
    fun `a feed that fails to load says so and loads on Retry`() {
        // Set before the screen is shown, so the first load fails and the Retry button appears.
        container.aoa.fakeRepositoryForTests.failureRate = 1.0
        showFeed()
        await("Retry")
        // Lowered before the click, so the retried load succeeds.
        container.aoa.fakeRepositoryForTests.failureRate = 0.0
        compose.onNodeWithText("Retry").performClick()
        await("Ceylon Fuel Station")
    }

    @Test
    fun `a recheck that fails says so`() {
        val vm = FeedViewModel(container.aoa)
        // Reads the single card with that key while failures are still off; single() throws unless
        // exactly one card comes back.
        val reading = runBlocking { container.aoa.current().feed(FeedQuery(card = "bill_summary:reading-1")).cards.single() }
        container.aoa.fakeRepositoryForTests.failureRate = 1.0
        // recheckCard returns a job; its completion, not anything on screen, marks the end of the
        // attempt, and the error is then read from the view model's message.
        val recheck = vm.recheckCard(reading)
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); recheck.isCompleted }
        assertNotNull(vm.message.value)
    }
}
