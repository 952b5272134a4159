package com.vallevik.billscanner.export

/** What a restore did. */
data class RestoreSummary(
    val bills: Int,
    val imagesRestored: Int,
    val billsMissingImage: Int,
)
