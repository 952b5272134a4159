/*
 * Wraps a list of Company values for serialization.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * A missing companies field decodes as an empty list.
 */
@Serializable
data class CompaniesResponse(val companies: List<Company> = emptyList())
