package com.vallevik.billscanner.ui.scan

import android.net.Uri
import java.util.UUID

/**
 * One image waiting to be committed. The `traceId` identifies this image and
 * defaults to a fresh random UUID.
 */
data class PendingImage(
    val uri: Uri,
    val source: ImageSource,
    val traceId: String = UUID.randomUUID().toString(),
)
