/*
 * Serializable authorisation data: a required count, a list of given entries and an optional next
 * value.
 */
package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

@Serializable
data class Authorisation(
    val required: Int = 1,
    val given: List<Given> = emptyList(),
    val next: Int? = null,
) {
    /**
     * Every field has a default, so kotlinx decoding fills in any field the input leaves out.
     */
    @Serializable
    data class Given(
        val level: Int = 1,
        val by: String? = null,
        val at: String? = null,
    )
}
