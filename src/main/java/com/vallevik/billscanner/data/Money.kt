package com.vallevik.billscanner.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency

/**
 * Converts between BigDecimal amounts and minor units (`Long`). The fraction-digit count comes
 * from the ISO 4217 currency, so currencies without cents (JPY, KRW) don't silently end up with
 * a factor of 100 applied to them; unknown currencies fall back to 2 digits.
 */
object Money {
    const val DEFAULT_CURRENCY = "LKR"

    /**
     * Null, blank and unknown codes make getInstance throw, and runCatching turns that into the
     * 2-digit fallback; pseudo-currencies report -1 and are filtered the same way.
     */
    fun fractionDigits(currency: String?): Int = runCatching {
        Currency.getInstance(currency!!.trim().uppercase()).defaultFractionDigits
    }.getOrNull()?.takeIf { it >= 0 } ?: 2

    /**
     * Example: 12.345 rounds half-up to 12.35 for LKR, giving 1235; for JPY (0 digits) it gives
     * 12.
     */
    fun toMinor(amount: BigDecimal?, currency: String?): Long? =
        amount?.setScale(fractionDigits(currency), RoundingMode.HALF_UP)
            ?.unscaledValue()
            ?.toLong()

    fun fromMinor(minor: Long?, currency: String?): BigDecimal? =
        minor?.let { BigDecimal.valueOf(it, fractionDigits(currency)) }

    /** Renders a minor-unit amount in the bill's own currency, or as a plain number if it is unknown. */
    fun format(minor: Long?, currencyCode: String?): String? {
        val value = fromMinor(minor, currencyCode) ?: return null
        val currency = currencyCode?.let { code ->
            runCatching { Currency.getInstance(code.trim().uppercase()) }.getOrNull()
        } ?: return value.toPlainString()
        // Symbol placement and grouping follow the device's default locale, not the currency.
        return NumberFormat.getCurrencyInstance().apply { this.currency = currency }.format(value)
    }
}
