package com.vallevik.billscanner.ui.signin

import android.app.KeyguardManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import com.vallevik.billscanner.App
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.stubs.BrowserStandIn
import com.vallevik.billscanner.stubs.KeycloakStandIn
import com.vallevik.billscanner.testing.AoaServerRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val keycloak = KeycloakStandIn()

    @get:Rule
    val aoa = AoaServerRule(subjectOf = keycloak::subjectOf, profileOf = keycloak::profileOf)

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app get() = compose.activity.application as BillScannerApp
    private val container get() = app.container

    @Before
    fun pointAtTheStandIns() {
        // Installed before the app's content is set.
        BrowserStandIn.install(app)
        runBlocking { withTimeout(20_000) { container.ready.first { it } } }
        container.serverSettings.update {
            it.copy(mode = ServerMode.REAL, baseUrl = aoa.baseUrl, issuer = keycloak.issuer)
        }
        compose.setContent { App() }
    }

    @After
    fun stop() = keycloak.close()

    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun signIn() {
        // A look at the session begun before the sign-in, as the sign-in page's own check is, has
        // had its answer but not yet settled when the sign-in completes.
        val paused = LinkedBlockingQueue<Runnable>()
        // Coroutines on this dispatcher never run by themselves; each resumption is queued in
        // paused for the test to run by hand.
        val looking = CoroutineScope(Executor(paused::add).asCoroutineDispatcher())
        var answered: Runnable? = null
        compose.waitUntil(20_000) {
            // Starts a lookup; take() runs it to its first suspension, and poll() waits 2 s for
            // its answer to be dispatched. If none arrives, waitUntil tries again with a new
            // lookup.
            looking.launch { container.aoa.session.awaitRefresh() }
            paused.take().run()
            answered = paused.poll(2, TimeUnit.SECONDS)
            // The answered step is kept, not run, so that lookup stays in progress through the
            // sign-in.
            answered != null
        }
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(20_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        BrowserStandIn.completeSignIn(compose.activity)
        compose.waitUntil(20_000) { container.keycloak.isSignedIn }
        // Meanwhile the sign-in's own look, and the page's check once it is back, find that one running.
        repeat(10) {
            // Ten rounds of 200 ms of looper time and real time, about 2 s, let the other lookups
            // run while the held one is still in progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(200)
        }
        // Only now does the held lookup take its answer.
        answered!!.run()
        compose.waitUntil(20_000) { container.aoa.session.status.value is SessionStatus.NeedsCompany }
    }

    @Test
    fun `signing in at the realm reaches the company gate`() {
        signIn()
        assertEquals(keycloak.subject, container.aoa.session.me.value?.subject)
        assertEquals(keycloak.name to keycloak.email, container.aoa.session.me.value?.let { it.name to it.email })
        compose.waitUntil(20_000) { shows("Choose company") && shows("Examplesoft (Pvt) Ltd") }
    }

    @Test
    fun `a sealed session locks after five minutes away and the screen lock opens it`() {
        // A secure device lets the session be sealed behind the screen lock.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        signIn()
        container.keycloak.backgrounded(now = 0)
        // 300_000 ms, five minutes, after going to the background; the access token is then
        // withheld.
        container.keycloak.foregrounded(now = 300_000)
        assertNull(runBlocking { container.tokenSource.accessToken() })

        var unlocked = false
        // The biometric prompt needs a FragmentActivity, so the unlock screen gets one of its own.
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().setContent {
            UnlockScreen(container.keycloak, onUnlocked = { unlocked = true }, onSignedOut = {})
        }
        compose.waitUntil(20_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The biometric library hands the result on after a short delay of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitUntil(20_000) { unlocked }
        assertNotNull(runBlocking { container.tokenSource.accessToken() })
    }

    @Test
    fun `a plain http realm is refused`() {
        container.serverSettings.update { it.copy(issuer = "http://localhost/realms/aoa") }
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(20_000) { shows("This build will not use plain http") }
    }
}
