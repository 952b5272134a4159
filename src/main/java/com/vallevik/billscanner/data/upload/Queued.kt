package com.vallevik.billscanner.data.upload

import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.reading.ImageQuality

/** What happened to a single prepared file. */
sealed interface Queued {
    /**
     * A new row went into the queue; carries its id and the quality verdict, if any.
     */
    data class Added(val uploadId: Long, val quality: ImageQuality.Report?) : Queued

    /** Already in the queue. */
    data class AlreadyHave(val existing: UploadEntity) : Queued
}
