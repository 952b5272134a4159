/*
 * Runs the upload outbox through WorkManager under Robolectric against AoaServerRule. The rule's
 * subjectOf hook throws while serverDown is set, so requests fail on the server side until the
 * flag is cleared and the same page can go through. signIn gives Robolectric a validated network,
 * cuts the server down to one company so the session picks it without a chooser, switches to REAL
 * mode and waits until a company is set. The test then watches each upload's row for its status
 * and attempt count, idling the main looper while it polls.
 */
package com.vallevik.billscanner.data.upload

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.testing.AoaServerRule
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The outbox as the scan screen fills it: WorkManager runs the worker against the AOA stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    /**
     * Volatile because the server's hook reads the flag on its own thread while the test writes
     * it.
     */
    @Volatile private var serverDown = false

    @get:Rule
    val aoa = AoaServerRule(subjectOf = { token -> check(!serverDown) { "The stand-in's store is down" }; token })

    private val app = ApplicationProvider.getApplicationContext<BillScannerApp>()
    private val container = app.container

    @Before
    fun signIn() = runBlocking {
        // A validated network, as WorkManager's CONNECTED constraint asks on a phone.
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // With one company left, the session chooses it by itself.
        aoa.server.companies = aoa.server.companies.take(1)
        // Waits for the container to be ready before the settings are written.
        container.ready.first { it }
        container.serverSettings.update { it.copy(mode = ServerMode.REAL, baseUrl = aoa.baseUrl, devToken = "ada") }
        container.aoa.session.awaitRefresh()
        withTimeout(10_000) { container.aoa.session.company.first { it != null } }
        Unit
    }

    @Test
    fun `a page is retried after a server error, sent and marked done, and a refused one is marked failed`() = runBlocking {
        // The server is down before the first page is queued.
        serverDown = true
        val page = enqueue(1)
        // The unique work is ENQUEUED again after one run attempt, meaning the worker asked for a
        // retry.
        awaitUntil {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload-documents").get()
                .any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        }
        val waiting = container.database.uploadDao().getById(page)!!
        // The row is still QUEUED, with one attempt counted.
        assertEquals(UploadStatus.QUEUED to 1, waiting.status to waiting.attempts)

        serverDown = false
        // The page is retried by hand once the server is back.
        container.uploads.retry(page)
        val sent = awaitStatus(page, UploadStatus.DONE)
        // The attempt count stays at 1 after the successful send.
        assertEquals(1, sent.attempts)
        assertNotNull(sent.documentId)
        // The local image is deleted once the page is done.
        awaitUntil { !File(sent.imagePath).exists() }

        aoa.server.companies = emptyList()
        // With no company on the server the page is refused, marked failed after one attempt, and
        // its image is kept.
        val failed = awaitStatus(enqueue(2), UploadStatus.FAILED)
        assertEquals(1, failed.attempts)
        assertNotNull(failed.lastError)
        assertTrue(File(failed.imagePath).exists())
    }

    private suspend fun enqueue(n: Int): Long {
        // The fill depends on n, so the two pages' bytes differ.
        val page = File(app.cacheDir, "page$n.jpg").apply { writeBytes(ByteArray(4096) { (it * n).toByte() }) }
        // Any result other than Queued.Added fails the test at this cast.
        val id = (container.uploads.enqueue("scan-1", Uri.fromFile(page)) as Queued.Added).uploadId
        // Robolectric's bitmaps are blank, so the quality check holds the page as too dark: send it anyway.
        container.uploads.release(id)
        return id
    }

    private suspend fun awaitStatus(id: Long, status: UploadStatus): UploadEntity {
        awaitUntil { container.database.uploadDao().getById(id)?.status == status }
        return container.database.uploadDao().getById(id)!!
    }

    /** WorkManager hands work on through the main thread, so the main looper runs while waiting. */
    private suspend fun awaitUntil(done: suspend () -> Boolean) = withTimeout(20_000) {
        // Checks every 50 ms, and withTimeout ends the wait after 20 seconds.
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            delay(50)
        }
    }
}
