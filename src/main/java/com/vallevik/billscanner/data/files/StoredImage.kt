package com.vallevik.billscanner.data.files

/** An original bill photo stored on the device. */
data class StoredImage(
    val path: String,
    /** SHA-256 of the stored file bytes. */
    val sha256: String,
)
