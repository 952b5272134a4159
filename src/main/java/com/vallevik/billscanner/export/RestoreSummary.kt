package com.vallevik.billscanner.export

/** What a restore did. */
data class RestoreSummary(
    val bills: Int,
    val images: Int,
    val missingImages: Int,
)
