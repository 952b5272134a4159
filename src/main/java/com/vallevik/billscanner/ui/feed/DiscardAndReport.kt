/*
 * Discards one queued upload, then posts a Discarded message to the feed model.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.data.upload.UploadQueue

internal suspend fun discardAndReport(queue: UploadQueue, pending: PendingUpload, model: FeedViewModel) {
        queue.discard(pending.uploadId)
        model._message.value = "Discarded"
    }
