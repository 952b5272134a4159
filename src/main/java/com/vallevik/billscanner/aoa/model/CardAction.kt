package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One button (CardAction) on a card.
 *
 * - [inputSchema]: when its "properties" object is non-empty, the action needs a form
 *   (see [needsForm]).
 * - [selection]: optional selection spec attached to the button.
 */
@Serializable
data class CardAction(
    val id: String,
    val label: String,
    /** Default "secondary". */
    val style: String = "secondary",
    @SerialName("input_schema") val inputSchema: JsonObject? = null,
    val confirm: Confirm? = null,
    val disabled: Boolean = false,
    @SerialName("disabled_reason") val disabledReason: String? = null,
    /** "edit_with_source_image" marks an action edited beside its source image. */
    val presentation: String? = null,
    @SerialName("source_image_url") val sourceImageUrl: String? = null,
    /** Other action ids this button also answers to. */
    @SerialName("also_answers_to") val alsoAnswersTo: List<String> = emptyList(),
    val selection: Selection? = null,
) {
    /**
     * Parsed from the raw string on every read.
     */
    val actionStyle: ActionStyle get() = ActionStyle.from(style)
    /**
     * Exact, case-sensitive match; a null presentation gives false.
     */
    val editsBesideSource: Boolean get() = presentation == "edit_with_source_image"
    /**
     * False when the schema is null, has no "properties" key, holds a non-object there, or holds
     * an empty object; {"properties":{"amount":{}}} gives true.
     */
    val needsForm: Boolean get() = (inputSchema?.get("properties") as? JsonObject)?.isNotEmpty() == true
}
