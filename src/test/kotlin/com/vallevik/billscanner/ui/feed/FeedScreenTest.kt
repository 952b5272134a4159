package com.vallevik.billscanner.ui.feed

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.settings.ServerMode
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
@Config(qualifiers = "w480dp-h2000dp")
class FeedScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val container get() = ApplicationProvider.getApplicationContext<BillScannerApp>().container

    @Before
    fun fakeMode() = runBlocking {
        container.ready.first { it }
        container.serverSettings.update { it.copy(mode = ServerMode.FAKE) }
        container.aoa.fakeRepositoryForTests.failureRate = 0.0
        val session = container.aoa.session
        withTimeout(10_000) {
            while (session.companies.value.isEmpty()) session.awaitRefresh()
            session.choose(session.companies.value.first { it.name.startsWith("Examplesoft") })
            session.company.first { it != null }
        }
        compose.setContent { FeedScreen(onScanBill = {}, onOpenSettings = {}, onOpenDocument = {}, onBack = {}) }
    }

    /** Waits, letting the fake server's delays pass, until [text] is (or is no longer) shown. */
    private fun await(text: String, shown: Boolean = true) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test
    fun `a tab shows its bills and counts`() {
        await("Ceylon Fuel Station")
        await("Could not read this bill")
        await("Scanned 1 · reading 1")
        compose.onNodeWithTag("tab-TO_APPROVE").performClick()
        await("Kandy Stationers")
        await("Ceylon Fuel Station", shown = false)
    }

    @Test
    fun `search narrows the bills`() {
        await("Could not read this bill")
        compose.onNode(hasSetTextAction()).performTextInput("Ceylon")
        await("Could not read this bill", shown = false)
        compose.onNodeWithText("Ceylon Fuel Station").assertExists()
    }
}
