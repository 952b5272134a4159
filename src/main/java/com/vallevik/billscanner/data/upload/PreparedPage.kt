package com.vallevik.billscanner.data.upload

import com.vallevik.billscanner.data.files.StoredImage
import com.vallevik.billscanner.reading.ImageQuality

/**
 * One scanned page reduced to what the queue needs: the file we kept and (optionally) the quality
 * verdict.
 */
class PreparedPage(
    internal val stored: StoredImage,
    internal val quality: ImageQuality.Report?,
)
