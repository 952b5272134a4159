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

import com.vallevik.billscanner.BillScannerApp

import java.util.concurrent.TimeUnit

/** Uploads everything still sitting in the queue when the network allows. */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as BillScannerApp).container
        val dao = container.database.uploadDao()
        val pending = dao.waiting()
        // An empty queue succeeds without reading the image store or aoa.
        if (pending.isEmpty()) return Result.success()

        var retry = false
        for (upload in pending) {
            // aoa.current() is read again for every upload, not once per run.
            when (sendUpload(dao, container.imageStore, container.aoa.current(), upload)) {
                SendOutcome.DONE -> {}
                SendOutcome.GAVE_UP -> {}
                // The loop still sends the remaining rows; one TRY_LATER only marks the whole run
                // for retry.
                SendOutcome.TRY_LATER -> {
                    retry = true
                }
            }
        }
        // A retry re-runs doWork, which reads waiting() again; exponential backoff from 30 s gives
        // 30, 60, 120 s.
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
            // APPEND_OR_REPLACE chains after unfinished work of this name, or replaces it if that
            // work failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                // REPLACE restarts a run that is already queued instead of appending to it.
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }

        const val MAX_ATTEMPTS = 8
    }
}
