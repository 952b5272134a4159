/*
 * Names the upload states a record can hold; new records default to QUEUED.
 */
package com.vallevik.billscanner.data.db

enum class UploadStatus {
    HELD, QUEUED, UPLOADING, DONE, FAILED, DUPLICATE;
}
