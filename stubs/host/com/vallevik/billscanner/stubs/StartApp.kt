// The start (the host's part, not a test: surefire's default run skips it; the README runs it with
// -Dtest=StartApp): Robolectric builds the manifest's BillScannerApp and opens MainActivity through
// the launcher intent, as a user does. For REAL mode it starts the Keycloak and AOA stand-ins
// unless -Dbillscanner.server (and -Dbillscanner.issuer) name servers; the update stand-in always
// runs, offering -Dbillscanner.offer (default: this version). -Dbillscanner.mode=FAKE|REAL sets the
// mode (default: the app's own choice). It prints the texts of the screen it reaches and saves a
// screenshot (Robolectric's native graphics) to -Dbillscanner.screenshot (target/start/screen.png).
package com.vallevik.billscanner.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.MainActivity
import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.data.settings.ServerMode
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PackageArchiveStandIn::class])
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<BillScannerApp>()
        runBlocking { withTimeout(30_000) { app.container.ready.first { it } } }
        PackageArchiveStandIn.signInstalledApp(app, updates.certificate())
        BrowserStandIn.install(app)
        app.container.serverSettings.update {
            it.copy(
                mode = mode ?: it.mode,
                baseUrl = System.getProperty("billscanner.server") ?: aoa?.baseUrl ?: it.baseUrl,
                issuer = System.getProperty("billscanner.issuer") ?: keycloak?.issuer ?: it.issuer,
            )
        }
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)).use { scenario ->
            runBlocking { withTimeout(30_000) { app.container.aoa.session.status.first { it !is SessionStatus.Loading } } }
            // Settled when the texts stay the same for a second and no spinner shows (screens load
            // over the IO threads);
            // the main looper's clock goes on with the wall's, so its delayed work runs too.
            var shown = emptyList<String>()
            val until = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < until) {
                compose.waitForIdle()
                val now = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
                val spinning = compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()
                if (now == shown && !spinning) break
                shown = now
                Thread.sleep(1_000)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
            println("Screen (${app.container.serverSettings.settings.value.mode}, ${app.container.aoa.session.status.value}):")
            shown.forEach { println("  $it") }
            val file = File(System.getProperty("billscanner.screenshot") ?: "target/start/screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${file.absolutePath}")
        }
    }

    private fun texts(node: SemanticsNode): List<String> {
        val text = (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")
        return listOf(text).filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
    }

    companion object {
        private val mode = System.getProperty("billscanner.mode")?.let { ServerMode.valueOf(it.uppercase()) }
        private lateinit var updates: UpdateStandIn
        private var keycloak: KeycloakStandIn? = null
        private var aoa: AoaStandIn? = null

        @JvmStatic @BeforeClass
        fun startStandIns() {
            updates = UpdateStandIn().apply { offer(System.getProperty("billscanner.offer")?.toLong() ?: 7) }
            System.setProperty("billscanner.update_url", updates.url)
            if (mode != ServerMode.FAKE && System.getProperty("billscanner.server") == null) {
                keycloak = KeycloakStandIn().also { aoa = AoaStandIn(subjectOf = it::subjectOf, profileOf = it::profileOf) }
            }
        }

        @JvmStatic @AfterClass
        fun stopStandIns() {
            aoa?.close()
            keycloak?.close()
            updates.close()
        }
    }
}
