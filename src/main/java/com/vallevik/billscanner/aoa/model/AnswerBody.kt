/*
 * Models an answer payload read with kotlinx.serialization: a question with its status and
 * timestamps, plus an optional text, table or chart result. Every property has a default, so a
 * JSON object missing some keys still decodes. SerialName maps snake_case keys such as asked_at
 * onto the Kotlin names.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AnswerBody(
    val question: String = "",
    val language: String = "en",
    val status: String = "pending",
    val text: String? = null,
    val table: Table? = null,
    val chart: Chart? = null,
    @SerialName("asked_at") val askedAt: String? = null,
    @SerialName("answered_at") val answeredAt: String? = null,
    @SerialName("conversation_id") val conversationId: String? = null,
    val drafts: List<String> = emptyList(),
) {
    @Serializable
    data class Table(
        val columns: List<Column> = emptyList(),
        /** Each row maps a column key to its cell value. */
        val rows: List<Map<String, JsonElement?>> = emptyList(),
    ) {
        @Serializable
        data class Column(
            val key: String = "",
            val label: String = "",
            val align: String? = null,
        ) {
            /**
             * True only for the exact string "end"; null, "END" or any other value gives false.
             */
            val alignEnd: Boolean get() = align == "end"
        }
    }

    @Serializable
    data class Chart(
        val kind: String = "bar",
        val labels: List<String> = emptyList(),
        val values: List<String> = emptyList(),
        val currency: String? = null,
    )
}
