package com.vallevik.billscanner

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.stubs.UpdateStandIn
import com.vallevik.billscanner.testing.AoaServerRule
import com.vallevik.billscanner.testing.actIn
import com.vallevik.billscanner.update.UpdateState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as a user opens it: MainActivity, App()'s gate and the route graph. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val aoa = AoaServerRule()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Reaches the container through the running activity, so settings changed here act on the same
     * instance the UI reads.
     */
    private val app get() = compose.activity.application as BillScannerApp

    /**
     * Undoes the required version 8 offered by the update test and restores the version 7 offer
     * made in start().
     */
    @After
    fun offerThisVersion() = updates.offer(7)

    /**
     * Polls until at least one node matches and fails after 20 seconds; onAllNodes is used because
     * fetching through onNode throws while nothing matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun back() {
        // The back press goes through the dispatcher on the UI thread, and the wait for the
        // "Reports" tile makes the next loop step start from Home.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(hasText("Reports"))
    }

    @Test
    fun `the first start reaches sign-in in REAL mode without a token`() {
        // No settings are changed here, so this checks that the defaults lead to a sign-in screen
        // offering both sign-in and account creation.
        waitFor(hasText("Sign in"))
        waitFor(hasText("Create account"))
    }

    @Test
    fun `FAKE mode reaches Home, and Home opens each of its destinations`() {
        app.actIn(ServerMode.FAKE)
        waitFor(hasText("Reports"))
        // Each tile is paired with a node that only its destination shows; the People matcher
        // excludes a node that also carries the tile's subtitle, so Home itself cannot satisfy it.
        val destinations = listOf(
            "Bills" to hasContentDescription("Switch company"),
            "Ask" to hasTestTag("ask-input"),
            "Costs" to hasText("Coming next"),
            "Reports" to hasText("Coming next"),
            "People" to (hasText("People") and hasText("Staff and their changes").not()),
        )
        for ((tile, shown) in destinations) {
            // Tiles lower in the list may be off screen, so each is scrolled into view before the
            // click.
            compose.onNodeWithText(tile).performScrollTo().performClick()
            waitFor(shown)
            back()
        }
        // Settings comes last and is not followed by back(), so no later step depends on returning
        // to Home.
        compose.onNodeWithText("Settings").performClick()
        waitFor(hasText("Check for update"))
    }

    @Test
    fun `a user with several companies who signs in chooses one at the gate and reaches Home`() {
        // Picks the second company, so the check does not pass just by taking the first one
        // offered.
        val chosen = aoa.server.companies[1].name
        app.container.serverSettings.update { it.copy(mode = ServerMode.REAL, baseUrl = aoa.baseUrl) }
        // The token is written only once the session reports NeedsSignIn, so signing in happens as
        // a change the session reacts to.
        compose.waitUntil(20_000) { app.container.aoa.session.status.value is SessionStatus.NeedsSignIn }
        app.container.serverSettings.update { it.copy(devToken = "ada") }
        waitFor(hasText("Choose company"))
        waitFor(hasText(chosen))
        compose.onNodeWithText(chosen).performClick()
        // The chosen name is still shown while the chooser's title is gone, meaning the gate has
        // moved past the choice.
        waitFor(hasText(chosen) and hasText("Choose company").not())
        waitFor(hasText("Reports"))
    }

    @Test
    fun `a signed-in user with no company gets started and asks to join`() {
        // An empty company list sends a signed-in user down the path for having no membership.
        aoa.server.companies = emptyList()
        app.container.serverSettings.update { it.copy(mode = ServerMode.REAL, baseUrl = aoa.baseUrl, devToken = "ada") }
        waitFor(hasText("Get started"))
        waitFor(hasText("Open to example.com:"))
        compose.onNodeWithText("Ask to join").performClick()
        waitFor(hasText("Waiting for Examplesoft (Pvt) Ltd to let you in"))
    }

    @Test
    fun `a required update shows its screen`() {
        val updater = app.container.updater
        // Waits for the start-up check to settle at UpToDate against version 7, so the state
        // asserted later comes from the explicit check below.
        runBlocking { withTimeout(20_000) { updater.state.first { it == UpdateState.UpToDate } } }
        updates.offer(8, required = true)
        runBlocking { updater.check() }
        waitFor(hasText("An update is needed"))
        waitFor(hasText("Update"))
    }

    companion object {
        private lateinit var updates: UpdateStandIn

        @JvmStatic @BeforeClass
        fun start() {
            // Version 7 is on offer before any test runs.
            updates = UpdateStandIn().apply { offer(7) }
            System.setProperty("billscanner.update_url", updates.url)
        }

        @JvmStatic @AfterClass
        fun stop() {
            System.clearProperty("billscanner.update_url")
            updates.close()
        }
    }
}
