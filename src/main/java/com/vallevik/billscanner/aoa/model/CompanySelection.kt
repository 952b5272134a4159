package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/** The company chosen for one sign-in; stored in the settings and sent as X-Company-Id. */
@Serializable
data class CompanySelection(val id: String, val name: String)
