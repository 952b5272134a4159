package com.vallevik.billscanner.ui.scan

import com.vallevik.billscanner.data.upload.UploadQueue

/**
 * The defaults describe an empty screen: nothing queued, nothing uploading, and no payment,
 * department or project chosen.
 */
data class ScanUiState(
    val queue: List<PendingImage> = emptyList(),
    /** Queue entries currently uploading. */
    val queueing: Int = 0,
    val message: String? = null,
    val warning: QualityWarning? = null,
    /** Card id of the bill to open. */
    val openBillCardId: String? = null,
    val paymentDefault: PaymentDefault? = null,
    /** Payment choice for this batch; null = not decided yet. */
    val payment: UploadQueue.PaymentChoice? = null,
    /** Scan options from the feed; null while loading. */
    val scanOptions: ScanOptions? = null,
    /** Chosen department id, null = none. */
    val departmentId: String? = null,
    /** Chosen project id, null = none. */
    val projectId: String? = null,
) {
    /**
     * The first queue entry, or null once the queue is empty, so callers must handle having no
     * current image.
     */
    val current: PendingImage? get() = queue.firstOrNull()

    /** True while any entry is uploading. */
    val submitting: Boolean get() = queueing > 0
}
