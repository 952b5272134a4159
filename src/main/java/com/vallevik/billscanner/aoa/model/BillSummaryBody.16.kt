package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

@Serializable
class BillSummaryBody {

    @Serializable
    class Trail {

        /** A single read attempt with its outcome, timing and derived display values. */
        @Serializable
        data class Read(
            val at: String? = null,
            val tier: String? = null,
            val model: String = "",
            val outcome: String = "",
            val position: JsonPrimitive? = null,
            val label: String? = null,
            @SerialName("took_ms")
            val tookMs: JsonPrimitive? = null,
            val stood: JsonPrimitive? = null,
            val reason: String? = null,
            @SerialName("reason_text")
            val reasonText: String? = null,
        ) {
            /**
             * A missing or non-boolean value counts as false.
             */
            val hasStood: Boolean
                get() = stood?.booleanOrNull == true

            /** The duration in seconds with one decimal, e.g. "2.3 s"; null when missing or negative. */
            val tookText: String?
                get() {
                    // Values that aren't whole numbers yield null rather than failing.
                    val ms = tookMs?.longOrNull?.takeIf { it >= 0L } ?: return null
                    // Truncates rather than rounds: 2345 ms and 2399 ms both give "2.3 s", and 80
                    // ms gives "0.0 s".
                    return "${ms / 1000L}.${ms % 1000L / 100L} s"
                }
        }
    }
}
