package com.vallevik.billscanner.ui.cards

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val FULL = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH)
private val TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

/**
 * Render an ISO-8601 instant as a short human label in [zone] relative to [now] -
 * `Today HH:mm`, `Yesterday HH:mm`, otherwise `d MMM yyyy, HH:mm`. A value that does not parse
 * is returned unchanged.
 */
fun humanTimestamp(
    value: String,
    zone: ZoneId = ZoneId.systemDefault(),
    now: ZonedDateTime = ZonedDateTime.now(zone),
): String {
    // A minimal "yyyy-MM-ddTHH:mm" is 16 characters with 'T' at index 10; the length test also
    // keeps value[10] in range.
    if (value.length < 16 || value[10] != 'T') return value
    // Values without an offset fail to parse and come back unchanged.
    val at = runCatching { OffsetDateTime.parse(value.trim()) }.getOrNull()?.atZoneSameInstant(zone) ?: return value
    val day = at.toLocalDate()
    val today = now.withZoneSameInstant(zone).toLocalDate()
    return when (day) {
        today -> "Today ${at.format(TIME)}"
        today.minusDays(1) -> "Yesterday ${at.format(TIME)}"
        else -> at.format(FULL)
    }
}
