/*
 * Builds AoaContainer by hand over one shared ServerSettingsStore and a test-owned IO scope, in
 * FAKE mode or in REAL mode against AoaServerRule. Every container(...) call first writes mode,
 * base URL and token into the settings, so a container built later in a test sees what the earlier
 * steps left there, including a remembered company for the token. settled() blocks until the
 * session leaves Loading; the tests then check which SessionStatus it lands on and how the chosen
 * company is stored for the token.
 */
package com.vallevik.billscanner.aoa

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.auth.DevTokenSource
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import com.vallevik.billscanner.testing.AoaServerRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The AOA layer as the app joins it: the mode's repository, and the session over it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AoaContainerTest {
    @get:Rule
    val aoa = AoaServerRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A SupervisorJob keeps one failing child from cancelling the rest of the containers' work;
     * the scope is cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Loaded once here and shared by every container a test builds, so a company remembered by one
     * container is seen by the next.
     */
    private val settings = ServerSettingsStore(context).apply { load() }

    @After
    fun stop() = scope.cancel()

    private fun container(mode: ServerMode, devToken: String? = "ada"): AoaContainer {
        settings.update { it.copy(mode = mode, baseUrl = aoa.baseUrl, devToken = devToken) }
        // The token source reads the same settings, so the token written just above is the one the
        // session uses.
        return AoaContainer(context, settings, { DevTokenSource(settings) }, scope)
    }

    /**
     * Returns the first status other than Loading, failing after 10 seconds.
     */
    private fun AoaContainer.settled(): SessionStatus =
        runBlocking { withTimeout(10_000) { session.status.first { it != SessionStatus.Loading } } }

    @Test
    fun `fake mode lists every bill stage and applies an approval live`() = runBlocking<Unit> {
        val container = container(ServerMode.FAKE)
        container.fakeRepositoryForTests.failureRate = 0.0
        container.settled()
        container.session.choose(container.session.companies.value.first())
        // The feed is read only after the session has a company set.
        withTimeout(10_000) { container.session.company.first { it != null } }
        val page = container.current().feed(FeedQuery(limit = 100))
        listOf("READING", "READ_FAILED", "TO_CHECK", "TO_APPROVE", "APPROVED", "REJECTED").forEach {
            // A missing count is taken as 0 so the assertion fails, with the stage name as its
            // message.
            assertTrue(it, (page.counts[it] ?: 0) > 0)
        }
        assertTrue(page.cards.any { card -> card.type == "ask" && card.actions.any { it.id == "ask" } })

        // Started before the approval, so the upsert the approval emits can be caught.
        val upsert = async { container.events.filterIsInstance<FeedEvent.Upsert>().first() }
        val bill = page.cards.first { it.stage == "TO_APPROVE" && it.type == "bill_summary" }
        val result = container.current().act(ActionRequest(bill.id, "approve"), "key-1")
        // The card returned by act is already in the APPROVED stage, before any stream event is
        // seen.
        assertEquals("APPROVED", result.cards.first().stage)
        assertEquals(bill.id, withTimeout(10_000) { upsert.await() }.card.id)
    }

    @Test
    fun `the session resolves the company the server offers`() {
        // Without a token the session asks for sign-in with the message "Signed out".
        assertEquals(SessionStatus.NeedsSignIn("Signed out"), container(ServerMode.REAL, devToken = null).settled())

        aoa.server.companies = emptyList()
        assertEquals(SessionStatus.NoMemberships, container(ServerMode.REAL).settled())

        val (examplesoft, lanka) = runBlocking { aoa.server.cards.companies() }
        aoa.server.companies = listOf(lanka)
        val only = container(ServerMode.REAL)
        assertEquals(lanka.id, (only.settled() as SessionStatus.Ready).company.id)
        // With a single company the session picks it by itself and stores it for the token.
        assertEquals(lanka.id, settings.settings.value.companyFor("ada")?.id)

        aoa.server.companies = listOf(examplesoft, lanka)
        val several = container(ServerMode.REAL)
        // With two companies, the company remembered in the previous step is used, so the status
        // is Ready rather than NeedsCompany.
        assertEquals(SessionStatus.Ready(settings.settings.value.companyFor("ada")!!), several.settled())
        settings.update { it.withCompany("ada", null) }
        // Once the remembered company is cleared, the choice falls to the user.
        assertEquals(SessionStatus.NeedsCompany(), container(ServerMode.REAL).settled())
    }

    @Test
    fun `a company that refuses the user as not a member is forgotten`() = runBlocking<Unit> {
        val (examplesoft, lanka) = aoa.server.cards.companies()
        val container = container(ServerMode.REAL)
        container.settled()
        container.session.choose(lanka)
        withTimeout(10_000) { container.session.company.first { it?.id == lanka.id } }

        // The chosen company's id is no longer on the server; the feed call's failure is ignored
        // because only the session's reaction is checked.
        aoa.server.companies = listOf(examplesoft, lanka.copy(id = "another"))
        runCatching { container.current().feed(FeedQuery()) }
        val refused = SessionStatus.NeedsCompany("You are not a member of that company.")
        withTimeout(10_000) { container.session.status.first { it == refused } }
        // The refused company is dropped from the stored settings as well.
        assertNull(settings.settings.value.companyFor("ada"))
    }
}
