/*
 * Exercises the server settings screen and the company picker against AoaServerRule's local
 * server. That server names the user "dev-user" only for DEV_TOKEN. Tests write the container's
 * server settings directly, render one composable and wait on its text or on the settings flow.
 * The first test reads the settings back through a new ServerSettingsStore to show they were
 * stored. The others check the Authorization header the API would send and the company kept per
 * user.
 */
package com.vallevik.billscanner.ui.server

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import com.vallevik.billscanner.testing.AoaServerRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerScreenTest {

    /**
     * Any other token, or none, resolves to no user.
     */
    @get:Rule
    val aoa = AoaServerRule(subjectOf = { token -> "dev-user".takeIf { token == DEV_TOKEN } })

    @get:Rule
    val compose = createComposeRule()

    private val container = ApplicationProvider.getApplicationContext<BillScannerApp>().container

    @Before
    fun started() {
        // Waits up to 20 s for the container to be ready before any test touches the settings.
        runBlocking { withTimeout(20_000) { container.ready.first { it } } }
    }

    private fun openSettings(devToken: String? = null) {
        // Sets REAL mode and the local server's address before composing, so the screen opens
        // already pointed there.
        container.serverSettings.update { it.copy(mode = ServerMode.REAL, baseUrl = aoa.baseUrl, devToken = devToken) }
        compose.setContent { ServerScreen(onBack = {}, onArchive = {}) }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The Authorization header the API would attach right now; null when no token is set.
     */
    private fun authorization() = runBlocking { container.aoa.api.authHeaders()["Authorization"] }

    @Test
    fun `mode and address are saved and read back after a restart of the store`() {
        compose.setContent { ServerScreen(onBack = {}, onArchive = {}) }
        // The address is typed with a trailing slash and expected back in the settings without it.
        compose.onNodeWithText("Server address").performTextReplacement("https://aoa.example/")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(20_000) { container.serverSettings.settings.value.baseUrl == "https://aoa.example" }
        compose.onNodeWithText("Fake").performClick()
        compose.waitUntil(20_000) { container.serverSettings.settings.value.mode == ServerMode.FAKE }

        // A new store over the same context reads what was saved, as the app would after a
        // restart.
        val restarted = ServerSettingsStore(ApplicationProvider.getApplicationContext()).load()
        assertEquals(ServerMode.FAKE, restarted.mode)
        assertEquals("https://aoa.example", restarted.baseUrl)
    }

    @Test
    fun `checking the server shows what it can do, who is signed in and the companies`() {
        openSettings(devToken = DEV_TOKEN)
        compose.waitUntil(20_000) { shows("Check the server") }
        compose.onNodeWithText("Check the server").performClick()
        compose.waitUntil(20_000) { shows("What this server can do") }
        // performScrollTo fails when no such node exists, so these two lines check that Sign out
        // and the server's first company are listed.
        compose.onNodeWithText("Sign out").performScrollTo()
        compose.onNodeWithText(aoa.server.companies.first().name).performScrollTo()
    }

    @Test
    fun `a dev token is used for requests until Sign out clears it`() {
        openSettings()
        // Without a token the screen offers the DEV_AUTH path.
        compose.waitUntil(20_000) { shows("This server is running with DEV_AUTH") }
        compose.onNodeWithText("Dev token").performScrollTo().performTextReplacement(DEV_TOKEN)
        compose.onNodeWithText("Use this token").performScrollTo().performClick()
        compose.waitUntil(20_000) { shows("Sign out") }
        // The saved token is sent as a bearer token.
        assertEquals("Bearer $DEV_TOKEN", authorization())

        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitUntil(20_000) { container.serverSettings.settings.value.devToken == null }
        assertNull(authorization())
    }

    @Test
    fun `the company chosen at the gate is kept for the signed-in user`() {
        container.serverSettings.update { it.copy(mode = ServerMode.REAL, baseUrl = aoa.baseUrl, devToken = DEV_TOKEN) }
        var entered = false
        compose.setContent { CompanyPickerScreen(onChosen = { entered = true }, onSettings = {}) }
        // Takes the second company, so the server must list at least two.
        val second = aoa.server.companies[1]
        compose.waitUntil(20_000) { shows(second.name) }
        compose.onNodeWithText(second.name).performClick()
        // Waits both for the callback and for the companies list to be saved.
        compose.waitUntil(20_000) { entered && container.serverSettings.settings.value.companies.isNotEmpty() }
        // The choice is stored under the subject the token check returned.
        assertEquals(second.id, container.serverSettings.settings.value.companyFor("dev-user")?.id)
    }

    private companion object {
        const val DEV_TOKEN = "dev-token-1"
    }
}
