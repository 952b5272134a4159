/*
 * Sends queued page uploads through WorkManager, one unique chain of work that only runs on a
 * connected network. Each run reads the waiting rows once and passes each one to sendUpload.
 * sendUpload stores every state change in the row through the DAO: UPLOADING with a higher attempt
 * count before the request, then DONE or DUPLICATE with the document id, or QUEUED or FAILED with
 * the error message. The stored attempt count carries over from one run to the next, so
 * MAX_ATTEMPTS caps retries for a row across runs. If any row asks to try later, the whole run
 * returns retry and WorkManager reruns it after a backoff.
 */
package com.vallevik.billscanner.data.upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.data.db.UploadDao
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.data.files.ImageStore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException

/** Uploads everything still sitting in the queue when the network allows. */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as BillScannerApp).container
        val dao = container.database.uploadDao()
        // The list is read once, so a page queued during this run waits for the next run, which
        // APPEND_OR_REPLACE chains after this one.
        val pending = dao.waiting()
        if (pending.isEmpty()) return Result.success()

        // One TRY_LATER is enough to ask for a rerun, but the loop still visits every remaining
        // row, so one failing page does not hold back the others.
        var retry = false
        for (upload in pending) {
            when (sendUpload(dao, container.imageStore, container.aoa.current(), upload)) {
                SendOutcome.DONE -> {}
                SendOutcome.GAVE_UP -> {}
                SendOutcome.TRY_LATER -> {
                    retry = true
                }
            }
        }
        // Rerunning sends every still-waiting row again, after an exponential backoff that starts
        // at 30 s and then doubles: 30, 60, 120 s and so on.
        return if (retry) Result.retry() else Result.success()
    }

    companion object {
        private const val TAG = "Upload"
        private const val WORK_NAME = "upload-documents"

        /** Try to drain the queue now. */
        fun enqueue(context: Context, replace: Boolean = false) {
            val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
            // The fixed work name keeps a single chain of this worker, so repeated wake-ups do not
            // start parallel senders.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                // REPLACE restarts a run that is already queued instead of appending to it.
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }

        /**
         * The cap is reached when attempts is already 7: attempt becomes 8, 8 < 8 is false, and
         * even a transient error then marks the row FAILED.
         */
        const val MAX_ATTEMPTS = 8
    }
}

private const val TAG = "Upload"

/**
 * Try to send one queued upload.
 *
 *  - It arrives and is filed -> DONE, and the picture is deleted.
 *  - It cannot arrive now    -> TRY_LATER (still queued).
 *  - The phone must give up  -> GAVE_UP (marked failed, the picture is kept;
 *    it is not auto-deleted).
 *
 * A duplicate counts as DONE.
 */
suspend fun sendUpload(
    dao: UploadDao,
    imageStore: ImageStore,
    repository: AoaRepository,
    upload: UploadEntity,
): SendOutcome {
    val file = File(upload.imagePath)
    // The count builds on the stored attempts, which retry resets to 0 and release keeps.
    val attempt = upload.attempts + 1

    // A missing file ends the row at once, with no network call, and still counts as an attempt.
    if (!file.exists()) {
        AppLog.w(TAG, "Upload ${upload.id} has no file left; giving up")
        dao.setOutcome(upload.id, UploadStatus.FAILED, attempt, "The picture is gone", null)
        return SendOutcome.GAVE_UP
    }

    // Trace every upload attempt, so a failure is explainable from the trace too.
    val traceKey = uploadKey(upload.id)

    return try {
        ScanTrace.mark(traceKey, "sending")
        // The attempt is stored before the request, so the count rises even if the process dies
        // during the request.
        dao.setOutcome(upload.id, UploadStatus.UPLOADING, attempt, null, null)

        // The same idempotency key goes with every attempt of this row, because it was fixed when
        // the row was inserted.
        val result = repository.upload(
            DocumentUpload(
                file = file,
                kind = upload.kind,
                note = upload.note,
                sessionId = upload.sessionId,
                capturedAt = iso(upload.capturedAt),
                paymentStatus = upload.paymentStatus,
                paidBy = upload.paidBy,
                paymentMethod = upload.paymentMethod,
                claimant = upload.claimant,
                departmentId = upload.departmentId,
                projectId = upload.projectId,
            ),
            idempotencyKey = upload.idempotencyKey,
        )

        ScanTrace.mark(traceKey, "accepted")
        ScanTrace.alias(traceKey, result.documentId)

        // A duplicate is a success; its answer is stored too
        val status = if (result.isDuplicate) UploadStatus.DUPLICATE else UploadStatus.DONE
        dao.setOutcome(upload.id, status, attempt, null, result.documentId)
        if (result.isDuplicate) {
            dao.setDuplicateAnswer(
                upload.id,
                result.message,
                result.alreadyIn?.label,
                result.alreadyIn?.cardId,
            )
        }
        // The file is removed only after the row records success, for DONE and DUPLICATE alike;
        // failed rows keep their picture.
        imageStore.delete(upload.imagePath)
        AppLog.i(
            TAG,
            if (result.isDuplicate) {
                val where = result.alreadyIn?.label?.let { " (already in $it)" } ?: ""
                "Upload ${upload.id} duplicate of ${result.duplicateOf ?: result.documentId}$where"
            } else "Upload ${upload.id} ${result.status} as ${result.documentId}",
        )

        SendOutcome.DONE
    } catch (error: CancellationException) {
        // Rethrown so a stopped worker ends instead of counting as a failed attempt; the row is
        // left as UPLOADING.
        throw error
    } catch (error: ApiException) {
        // 408, 429 and 5xx may pass on a later attempt; any other code gives up at once.
        val transient = error.statusCode == 408 || error.statusCode == 429 || error.statusCode >= 500
        // For example, a 503 on attempt 3 puts the row back to QUEUED and returns TRY_LATER, while
        // a 400 marks it FAILED whatever the attempt.
        if (transient && attempt < UploadWorker.MAX_ATTEMPTS) {
            dao.setOutcome(upload.id, UploadStatus.QUEUED, attempt, error.message, null)
            AppLog.w(TAG, "Upload ${upload.id} attempt $attempt: ${error.statusCode} ${error.message}")
            SendOutcome.TRY_LATER
        } else {
            dao.setOutcome(upload.id, UploadStatus.FAILED, attempt, error.message, null)
            AppLog.e(TAG, "Upload ${upload.id} refused: ${error.statusCode} ${error.message}")
            SendOutcome.GAVE_UP
        }
    } catch (error: IOException) {
        // A network error is always treated as transient until the cap is reached.
        if (attempt < UploadWorker.MAX_ATTEMPTS) {
            dao.setOutcome(upload.id, UploadStatus.QUEUED, attempt, error.message, null)
            AppLog.w(TAG, "Upload ${upload.id} attempt $attempt could not reach the server")
            SendOutcome.TRY_LATER
        } else {
            dao.setOutcome(upload.id, UploadStatus.FAILED, attempt, error.message, null)
            SendOutcome.GAVE_UP
        }
    }
}

/**
 * A new formatter is made on each call because SimpleDateFormat is not thread-safe. For example, 0
 * gives 1970-01-01T00:00:00Z.
 */
private fun iso(millis: Long): String {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(millis))
}
