package com.vallevik.billscanner.ui.scan

/**
 * A quality warning for one upload, listing the problems found in its image.
 */
data class QualityWarning(
    val uploadId: Long,
    val problems: List<String>,
    val source: ImageSource,
)
