package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dynamic key-value table body.
 *
 *   summary → one line of summary text
 *   columns → ordered column headers (key/label)
 *   rows    → ordered rows; each row maps column-key → value
 */
@Serializable
data class GenericTableBody(
    @SerialName("of_type") val ofType: String? = null,
    val summary: String? = null,
    val columns: List<Column> = emptyList(),
    val rows: List<Row> = emptyList(),
) {
    /**
     * A missing key or label deserializes to an empty string rather than failing, so several
     * columns can end up sharing the same key.
     */
    @Serializable
    data class Column(
        val key: String = "",
        val label: String = "",
        val align: String? = null,
    )

    /**
     * Cell keys correspond to Column.key, and a cell value may be null. If emphasis is absent it
     * reads "normal".
     */
    @Serializable
    data class Row(
        val label: String? = null,
        val value: String? = null,
        val cells: Map<String, String?> = emptyMap(),
        val emphasis: String = "normal",
    )
}
