package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status body of a bill import. Every field has a default, so any subset of
 * fields present in the payload decodes into the same shape.
 */
@Serializable
data class ImportBody(
  val status: String = "checking",
  val filename: String? = null,
  val pages: Int = 0,
  val progress: Progress = Progress(),
  @SerialName("page_images") val pageImages: List<PageImage> = emptyList(),
  val groups: List<List<Int>>? = null,
  @SerialName("session_id") val sessionId: String? = null,
  val bills: Int? = null,
  val duplicates: Int? = null,
  @SerialName("refused_reason") val refusedReason: String? = null,
  val message: String? = null,
) {
  /**
   * Both counts default to 0, so a missing progress object reads as 0 of 0; any ratio built from
   * these must handle of being 0.
   */
  @Serializable
  data class Progress(
    val rendered: Int = 0,
    val of: Int = 0,
  )

  /**
   * An entry lacking fields still decodes, with page 0 and a blank image_url.
   */
  @Serializable
  data class PageImage(
    val page: Int = 0,
    @SerialName("image_url") val imageUrl: String = "",
  )
}
