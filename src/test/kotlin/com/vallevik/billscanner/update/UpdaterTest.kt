package com.vallevik.billscanner.update

import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.stubs.PackageArchiveStandIn
import com.vallevik.billscanner.stubs.UpdateStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The check at start (the stand-in offers version 8 to each start), "Check for update", and
 * Update: download, verify, hand to the installer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PackageArchiveStandIn::class])
class UpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<BillScannerApp>()
    /**
     * A getter, so each access reads the updater from the current application's container.
     */
    private val updater get() = app.container.updater
    private lateinit var offeredAtStart: UpdateInfo

    @Before
    fun startupCheck() {
        // `first` suspends until the state is Available, so a start-up check that never offers an
        // update fails the test after 30 seconds.
        offeredAtStart = runBlocking { withTimeout(30_000) { updater.state.first { it is UpdateState.Available } } }
            .let { (it as UpdateState.Available).info }
        // The installed app is made to carry the server's certificate, which is what the signer
        // check later compares downloads against.
        PackageArchiveStandIn.signInstalledApp(app, server.certificate())
    }

    @After
    fun offerAgain() = server.offer(8)

    /** Offers a version and checks as "Check for update" does. */
    private fun checked(versionCode: Long, signer: String = UpdateStandIn.APP_KEY, sha256: String? = null): UpdateState {
        server.offer(versionCode, signer = signer, sha256 = sha256)
        // Once runBlocking returns, the check has finished, so the state read next is its result.
        runBlocking { updater.check(userAsked = true) }
        return updater.state.value
    }

    /**
     * Collects the intents the updater would start; an empty list means it refused the download.
     */
    private fun update(info: UpdateInfo): List<Intent> = mutableListOf<Intent>().also { sent ->
        runBlocking { updater.update(info) { sent += it } }
    }

    @Test
    fun `a newer version is offered at start and the same version is up to date`() {
        assertEquals(8L, offeredAtStart.versionCode)
        assertEquals(UpdateState.UpToDate, checked(7))
    }

    @Test
    fun `a download that passes the checks goes to the installer, after the install permission`() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Without install permission, the only intent sent opens the unknown-sources setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, update(offeredAtStart).single().action)
        assertEquals(UpdateState.Installing(offeredAtStart, needsPermission = true), updater.state.value)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val install = update(offeredAtStart).single()
        assertEquals(UpdateState.Installing(offeredAtStart, needsPermission = false), updater.state.value)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.vallevik.billscanner.fileprovider", install.data?.authority)
    }

    @Test
    fun `a wrong checksum and a wrong signer are each refused with their reason`() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The checksum is 64 hex digits, the length of a SHA-256, and the download does not match
        // it.
        val badSum = (checked(8, sha256 = "00".repeat(32)) as UpdateState.Available).info
        assertEquals(emptyList<Intent>(), update(badSum))
        assertEquals(UpdateState.Failed(badSum, "The download does not match its checksum."), updater.state.value)

        // Version 9 is newer than the installed version, so it is offered as Available and the
        // signer check is reached.
        val otherKey = (checked(9, signer = UpdateStandIn.OTHER_KEY) as UpdateState.Available).info
        assertEquals(emptyList<Intent>(), update(otherKey))
        assertEquals(UpdateState.Failed(otherKey, "The file is not signed with this app's key."), updater.state.value)
    }

    companion object {
        private lateinit var server: UpdateStandIn

        @JvmStatic @BeforeClass
        fun start() {
            server = UpdateStandIn().apply { offer(8) }
            System.setProperty("billscanner.update_url", server.url)
        }

        @JvmStatic @AfterClass
        fun stop() {
            System.clearProperty("billscanner.update_url")
            server.close()
        }
    }
}
