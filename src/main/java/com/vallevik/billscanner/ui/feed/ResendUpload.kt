package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.data.upload.UploadQueue

/**
 * Send an upload again: a held one is released, any other is retried. Either way the
 * user is told that it is being sent again.
 */
suspend fun FeedViewModel.resendUpload(
    pending: PendingUpload,
    queue: UploadQueue,
) {
    // A held upload is released rather than retried; every other phase goes to retry.
    if (pending.needsDecision) queue.release(pending.uploadId) else queue.retry(pending.uploadId)
    _message.value = "Sending again"
}
