package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A business/company the user belongs to, with their role in it. */
@Serializable
data class Membership(
  @SerialName("company_id") val companyId: String,
  @SerialName("company_name") val companyName: String,
  val role: String,
  @SerialName("role_name") val roleName: String? = null,
  val permissions: List<String> = emptyList(),
)
