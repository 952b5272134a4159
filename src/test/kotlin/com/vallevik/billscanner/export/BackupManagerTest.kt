/*
 * Backs up the app's bills, items and image files through BackupManager, then changes the state
 * and restores, checking that rows and image bytes match what was there before. The restore has to
 * replace the altered state: a different bill and an extra image are present and the original
 * image is gone, so only a full replace makes every assertion hold.
 */
package com.vallevik.billscanner.export

import androidx.test.core.app.ApplicationProvider
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.data.db.ItemEntity
import com.vallevik.billscanner.testing.MediaStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private val app = ApplicationProvider.getApplicationContext<BillScannerApp>()
    /**
     * Kotlin runs initializers in order, so MediaStoreStandIn is installed before the fields below
     * read the container.
     */
    init { MediaStoreStandIn.install() }
    private val db = app.container.database
    private val images = app.container.imageStore
    private val backups = app.container.backupManager

    @Test
    fun `restoring a backup gives back the same bills, items and images`() = runBlocking {
        val image = File(images.dir, "page.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val id = db.billDao().insert(
            BillEntity(sessionId = "s1", imagePath = image.path, status = BillStatus.DONE, createdAt = 5L, vendor = "Arpico", totalMinor = 700),
        )
        db.itemDao().insertAll(listOf(ItemEntity(billId = id, position = 0, nameEnglish = "Soap", lineTotalMinor = 700)))
        // The app's start-up pass hashes the images: let it settle before the data is compared.
        app.container.billRepository.onAppStart()
        // The snapshot is taken after onAppStart, so fields that pass fills in are part of the
        // comparison.
        val bills = db.billDao().getAll()
        val items = db.itemDao().getAll()

        val saved = backups.backup()
        // Deleting every bill and adding a different one means a restore that merged instead of
        // replacing would fail the equality checks.
        db.billDao().deleteAll()
        val other = File(images.dir, "other.jpg").apply { writeBytes(byteArrayOf(9)) }
        db.billDao().insert(BillEntity(sessionId = "s2", imagePath = other.path, createdAt = 9L))
        image.delete()

        val summary = backups.restore(saved.uri)

        // One bill is restored with its image, and none is left without one.
        assertEquals(RestoreSummary(bills = 1, imagesRestored = 1, billsMissingImage = 0), summary)
        assertEquals(bills, db.billDao().getAll())
        assertEquals(items, db.itemDao().getAll())
        assertEquals(listOf<Byte>(1, 2, 3), image.readBytes().toList())
        // An image that is not in the backup is removed by the restore.
        assertFalse(other.exists())
    }
}
