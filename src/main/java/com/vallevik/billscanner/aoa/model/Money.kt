package com.vallevik.billscanner.aoa.model

import kotlinx.serialization.Serializable

/**
 * A monetary value. The amount is kept as a decimal STRING — never a
 * float. Formatting is done with exact string-only logic via [format].
 */
@Serializable
data class Money(val amount: String, val currency: String = "LKR") {

  /** "LKR 532,950.98" — grouped thousands, always 2 decimal places. */
  fun format(): String = "$currency ${formatAmount()}"

  fun formatAmount(): String {
    val negative = amount.startsWith("-")
    val clean = amount.removePrefix("-").removePrefix("+")
    val whole = clean.substringBefore('.').ifEmpty { "0" }
    // Extra digits are cut, not rounded: "1.239" gives cents "23", and "1.5" gives "50".
    val cents = clean.substringAfter('.', "").padEnd(2, '0').take(2)
    // Reversing makes the groups of three count from the units digit: "532950" becomes "532,950".
    val grouped = whole.reversed().chunked(3).joinToString(",").reversed()
    return (if (negative) "-" else "") + grouped + "." + cents
  }
}
