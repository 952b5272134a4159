/*
 * Holds a serializable selection prompt with plural label and title, optional body and confirm
 * label.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take their defaults, so property becomes "card_ids"; confirmLabel
 * uses the key "confirm_label".
 */
@Serializable
data class Selection(
    val property: String = "card_ids",
    val label: Plural,
    val title: Plural,
    val body: String? = null,
    @SerialName("confirm_label")
    val confirmLabel: String? = null
)
