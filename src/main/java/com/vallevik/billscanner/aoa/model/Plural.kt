package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/** A label in its singular and plural forms; "{count}" is replaced by the count. */
@Serializable
data class Plural(val one: String = "", val other: String = "") {
    fun forCount(n: Int): String = (if (n == 1) one.ifBlank { other } else other).replace("{count}", n.toString())
}
