/*
 * Serializable body carrying language-tagged text suggestions and a length limit written as
 * max_length.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskBody(
    val suggestions: List<Suggestion> = emptyList(),
    @SerialName("max_length") val maxLength: Int = 500,
) {
    /**
     * Fields absent from input decode to empty text and language "en".
     */
    @Serializable
    data class Suggestion(
        val text: String = "",
        val language: String = "en",
    )
}
