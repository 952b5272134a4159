package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/** Total amount and bill count for a feed. */
@Serializable
data class FeedTotal(val currency: String = "", val amount: String = "", val bills: Int = 0) {
    /**
     * Formats through Money; amount and currency may still be their empty defaults.
     */
    fun format(): String = Money(amount, currency).format()
}
