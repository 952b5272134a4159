/*
 * A serializable record of app version details; every field has a default, so keys missing from
 * the input decode to those defaults.
 */
package com.vallevik.billscanner.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
  val versionCode: Long = 0L,
  val versionName: String = "",
  val date: String? = null,
  val notes: String? = null,
  val url: String = "",
  val sha256: String = "",
  val required: Boolean = false,
  @SerialName("cert_sha256") val certSha256: String = "",
)
