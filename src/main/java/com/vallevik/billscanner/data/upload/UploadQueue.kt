package com.vallevik.billscanner.data.upload

import android.content.Context
import android.net.Uri
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.data.files.ImageStore
import com.vallevik.billscanner.reading.ImageQuality
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The single local name for an upload. */
fun uploadKey(id: Long): String = "upload:$id"

/**
 * Does this row keep the operator from filing anything NEW?
 *
 * Only HELD and the live transfer states block.
 */
fun blocksNewScan(status: UploadStatus): Boolean = when (status) {
    // No else branch, so a new UploadStatus will not compile until it is classified here.
    UploadStatus.QUEUED, UploadStatus.UPLOADING, UploadStatus.HELD -> true
    UploadStatus.DONE, UploadStatus.FAILED, UploadStatus.DUPLICATE -> false
}

/**
 * Front end of the upload outbox: queue a page, release a held one, retry one, discard
 * one, watch a session, and tidy up on startup. The actual sending is done by
 * [UploadWorker], which every method here wakes when there is something to send.
 *
 * A new row starts as QUEUED, or as HELD when the quality check found the page poor;
 * a held row waits until [release] puts it back to QUEUED.
 */
class UploadQueue(
    private val context: Context,
    private val db: AppDatabase,
    private val imageStore: ImageStore,
) {

    /** How many uploads are waiting to be sent right now. */
    fun observeWaitingCount(): Flow<Int> = db.uploadDao().observeWaitingCount()

    /** One session's bills. */
    fun observeSession(sessionId: String): Flow<List<UploadEntity>> =
        db.uploadDao().observeForSession(sessionId)

    /** Uploads created within the last [window] milliseconds. */
    fun observeRecent(window: Long = RECENT_WINDOW_MS): Flow<List<UploadEntity>> =
        db.uploadDao().observeRecent(System.currentTimeMillis() - window)

    /**
     * Copy the captured image into app-private storage and check its quality.
     * The result can be handed to [enqueue] via its `prepared` parameter so the copy
     * and the check are not done a second time.
     */
    suspend fun prepare(image: Uri, traceId: String? = null): PreparedPage {
        val stored = imageStore.import(image)
        if (traceId != null) {
            ScanTrace.mark(traceId, "copied")
            ScanTrace.size(traceId, File(stored.path).length())
        }
        val quality = ImageQuality.inspect(stored.path)
        if (traceId != null) ScanTrace.mark(traceId, "checked")
        return PreparedPage(stored, quality)
    }

    /** Drop the file copied by [prepare] for a page that was never queued. */
    suspend fun discardPrepared(page: PreparedPage): Boolean = imageStore.delete(page.stored.path)

    /**
     * Queue one captured page for the worker to send. If an image with the same sha-256
     * is already in the outbox with a status that blocks a new scan, the just-copied file
     * is deleted and [Queued.AlreadyHave] is returned instead of queuing it twice.
     * A page whose quality check came out poor is stored as HELD and the worker is not woken.
     */
    suspend fun enqueue(
        sessionId: String,
        image: Uri,
        kind: String = "bill",
        note: String? = null,
        payment: PaymentChoice? = null,
        departmentId: String? = null,
        projectId: String? = null,
        traceId: String? = null,
        prepared: PreparedPage? = null,
    ): Queued {
        // When a prepared page is passed in, prepare is skipped, so the "copied" and "checked"
        // trace marks are not recorded again.
        val page = prepared ?: prepare(image, traceId)
        val stored = page.stored
        // The lock covers only the duplicate lookup and the insert. The copy and quality check in
        // prepare run before it, so a slow import doesn't hold up other pages.
        insertLock.withLock {
            val dupe = db.uploadDao().findPendingByHash(stored.sha256)
            // A match whose status doesn't block a new scan is ignored, and the same image gets a
            // second row.
            if (dupe != null && blocksNewScan(dupe.status)) {
                // The copy is deleted even when it came from a caller's PreparedPage, so that page
                // must not be passed to enqueue or discardPrepared again.
                imageStore.delete(stored.path)
                AppLog.i(TAG, "Identical image still waiting to upload as upload ${dupe.id}; not queued twice")
                return Queued.AlreadyHave(dupe)
            }

            val quality = page.quality
            // A missing quality result counts as not poor, so the page is queued rather than held.
            val held = quality != null && quality.poor
            val now = System.currentTimeMillis()
            val id = db.uploadDao().insert(
                UploadEntity(
                    sessionId = sessionId,
                    imagePath = stored.path,
                    sha256 = stored.sha256,
                    idempotencyKey = UUID.randomUUID().toString(),
                    kind = kind,
                    note = note,
                    capturedAt = now,
                    createdAt = now,
                    status = if (held) UploadStatus.HELD else UploadStatus.QUEUED,
                    qualityNote = quality?.note,
                    updatedAt = now,
                    paymentStatus = payment?.status,
                    paidBy = payment?.paidBy,
                    paymentMethod = payment?.method,
                    claimant = payment?.claimant,
                    departmentId = departmentId,
                    projectId = projectId,
                ),
            )
            AppLog.i(
                TAG,
                "Upload $id ${if (held) "held" else "queued"} in session $sessionId (${quality?.note ?: "quality unknown"})",
            )
            if (traceId != null) {
                ScanTrace.alias(traceId, uploadKey(id))
                ScanTrace.mark(traceId, "queued")
            }
            // Held rows do not wake the worker. They wait until release sets them to QUEUED.
            if (!held) {
                UploadWorker.enqueue(context)
            }
            return Queued.Added(id, quality)
        }
    }

    /** Put one row back to QUEUED, keeping its attempt count, and wake the worker. */
    suspend fun release(uploadId: Long) {
        val dao = db.uploadDao()
        val row = dao.getById(uploadId) ?: return
        dao.setOutcome(row.id, UploadStatus.QUEUED, row.attempts, null, null)
        UploadWorker.enqueue(context)
    }

    /** Reset one row to QUEUED with no attempts counted and wake the worker right away. */
    suspend fun retry(uploadId: Long) {
        val dao = db.uploadDao()
        val row = dao.getById(uploadId) ?: return
        // Unlike release, this zeroes the attempt count and passes the row's documentId instead of
        // null.
        dao.setOutcome(row.id, UploadStatus.QUEUED, 0, null, row.documentId)
        UploadWorker.enqueue(context, true)
    }

    /** Delete one row and then its image file. */
    suspend fun discard(uploadId: Long) {
        val dao = db.uploadDao()
        val row = dao.getById(uploadId) ?: return
        // The row goes first. If deleting the file fails, the file is only an orphan that
        // pruneOrphanImages removes later, and no row points at a missing file.
        dao.delete(uploadId)
        imageStore.delete(row.imagePath)
    }

    /** Startup housekeeping: drop old finished rows and orphaned page files, then wake the worker. */
    suspend fun resume() {
        // Finished rows are removed first. Their files go with them, and the orphan scan then
        // checks against the rows that remain.
        pruneFinished()
        pruneOrphanImages()
        UploadWorker.enqueue(context)
    }

    /**
     * Delete page files that no `uploads` row mentions. Only files older than
     * [ORPHAN_GRACE_MS] are removed, so a file whose row is still being written is left alone.
     */
    suspend fun pruneOrphanImages(now: Long = System.currentTimeMillis()): Int {
        val knownPaths = db.uploadDao().allImagePaths().toSet()
        // listFiles returns null when the directory is missing or unreadable, which is treated as
        // no files. Matching uses absolutePath, so a row only protects its file when its imagePath
        // is stored in that same absolute form.
        val orphans = (imageStore.dir.listFiles() ?: emptyArray()).filter { file ->
            file.isFile &&
                file.absolutePath !in knownPaths &&
                now - file.lastModified() > ORPHAN_GRACE_MS
        }
        orphans.forEach { imageStore.delete(it.absolutePath) }
        if (orphans.isNotEmpty()) {
            AppLog.i(TAG, "Removed ${orphans.size} page file(s) no upload row mentions")
        }
        return orphans.size
    }

    /** Delete finished rows older than [RECENT_WINDOW_MS], along with each one's image file. */
    suspend fun pruneFinished(now: Long = System.currentTimeMillis()): Int {
        // The cutoff is now minus 86,400,000 ms, so a row finished 25 hours ago is removed and one
        // finished 23 hours ago stays.
        val condemned = db.uploadDao().finishedBefore(now - RECENT_WINDOW_MS)
        condemned.forEach {
            db.uploadDao().delete(it.id)
            imageStore.delete(it.imagePath)
        }
        if (condemned.isNotEmpty()) {
            // "A day" here is RECENT_WINDOW_MS; the message needs updating if that constant
            // changes.
            AppLog.i(TAG, "Removed ${condemned.size} finished upload row(s) older than a day")
        }
        return condemned.size
    }

    /** The payment details [enqueue] records against a queued page. */
    data class PaymentChoice(
        val status: String,
        val paidBy: String? = null,
        val method: String? = null,
        val claimant: String? = null,
    )

    private companion object {
        const val TAG = "Upload"

        /** How long uploads count as recent, and how old a finished row gets before [pruneFinished] removes it. */
        const val RECENT_WINDOW_MS = 24L * 60 * 60 * 1000

        /** Minimum age of a page file before [pruneOrphanImages] treats it as an orphan. */
        const val ORPHAN_GRACE_MS = 60L * 60 * 1000
    }

    /** Serializes the duplicate lookup and the insert in [enqueue], so the same image can't be queued twice. */
    private val insertLock = Mutex()
}
