package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The question shown before an action runs. */
@Serializable
data class Confirm(
    val title: String = "",
    val body: String? = null,
    @SerialName("confirm_label") val confirmLabel: String? = null,
    @SerialName("cancel_label") val cancelLabel: String? = null,
)
