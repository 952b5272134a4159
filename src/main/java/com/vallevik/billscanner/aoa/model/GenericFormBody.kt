/*
 * Kotlinx-serializable data classes describe a form: fields to fill in, each possibly carrying
 * options, and the action id used to submit them. Every property has a default, so keys missing
 * from the input decode to those defaults; two properties use snake_case JSON names.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Declarative form payload: a list of fields to fill in, plus the
 * action id to submit them with.
 */
@Serializable
data class GenericFormBody(
    @SerialName("of_type")             val ofType: String? = null,
    val description:                   String? = null,
    @SerialName("submit_action_id")    val submitActionId: String = "",
    val fields:                        List<Field>  = emptyList(),
) {
    /**
     * One input field; absent keys fall back to an empty name and label and a "text" type.
     */
    @Serializable
    data class Field(
        val name:        String       = "",
        val label:       String       = "",      // human-readable label
        val type:        String       = "text",
        val value:       String?      = null,
        val required:    Boolean      = false,
        val placeholder: String?      = null,
        val help:        String?      = null,
        val currency:    String?      = null,
        val options:     List<Option> = emptyList(),
    )

    /**
     * A value and label pair, held in a field's options list.
     */
    @Serializable
    data class Option(
        val value: String = "",
        val label: String = "",
    )
}
