package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A join request for a company.
 */
@Serializable
data class JoinRequest(
    @SerialName("company_id") val companyId: String = "",
    @SerialName("company_name") val companyName: String = "",
    val status: String = "",
    @SerialName("requested_at") val requestedAt: String? = null,
    val note: String? = null,
    val label: String = ""
)
