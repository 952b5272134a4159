/*
 * Serializable model of a tabular report: columns describe each field's key, label, type and
 * alignment, while rows and totals hold nullable string values under string keys. Every property
 * has a default, so absent fields decode as empty values.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Table report body. */
@Serializable
data class ReportTableBody(
    val report: String = "",
    val period: Period? = null,
    val currency: String? = null,
    val columns: List<Column> = emptyList(),
    val rows: List<Row> = emptyList(),
    val totals: Map<String, String?> = emptyMap(),
    val truncated: Boolean = false,
) {
    /**
     * Both bounds stay unparsed strings, empty by default.
     */
    @Serializable
    data class Period(val from: String = "", val to: String = "")

    /**
     * With align "start" a money column is not end-aligned; only a null align falls back to the
     * type check.
     */
    @Serializable
    data class Column(
        val key: String = "",
        val label: String = "",
        val type: String = "text",
        val align: String? = null,
    ) {
        /** End-align number/money/percent columns; an explicit [align] wins. */
        val alignEnd: Boolean
            get() = align?.let { it == "end" } ?: (type == "money" || type == "number" || type == "percent")
    }

    /**
     * Cell values may be null; emphasis defaults to "normal".
     */
    @Serializable
    data class Row(
        val cells: Map<String, String?> = emptyMap(),
        val drill: Drill? = null,
        val emphasis: String = "normal",
    )

    /**
     * The SerialName annotations map these properties to the snake_case keys card_id and
     * source_links.
     */
    @Serializable
    data class Drill(
        @SerialName("card_id") val cardId: String? = null,
        @SerialName("source_links") val sourceLinks: List<SourceLink> = emptyList(),
    )
}
