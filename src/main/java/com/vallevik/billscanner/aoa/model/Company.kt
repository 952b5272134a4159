/*
 * Describes one company entry decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto these properties.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON fields take the defaults shown, and resolveCompany matches companies by id alone.
 */
@Serializable
data class Company(
    val id: String,
    val name: String,
    @SerialName("legal_name") val legalName: String? = null,
    @SerialName("base_currency") val baseCurrency: String = "LKR",
    val role: String = "viewer",
    val timezone: String = "Asia/Colombo",
    @SerialName("role_name") val roleName: String? = null,
    val permissions: List<String> = emptyList(),
)
