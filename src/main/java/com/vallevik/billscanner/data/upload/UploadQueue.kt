package com.vallevik.billscanner.data.upload

import com.vallevik.billscanner.data.db.UploadStatus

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
