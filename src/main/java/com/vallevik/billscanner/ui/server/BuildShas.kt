package com.vallevik.billscanner.ui.server

/**
 * Format the "app {sha} · server {sha}" build line.
 *
 * `null`, blank, and "unknown" (in any case) all render as "unknown", so the line is
 * never blank.
 */
fun buildShaLine(appSha: String?, serverSha: String?): String =
    "app ${appSha.asShaOrUnknown()} · server ${serverSha.asShaOrUnknown()}"

private fun String?.asShaOrUnknown(): String {
    // Trim first, so a whitespace-only value counts as blank and " abc " shows as "abc".
    val sha = this?.trim().orEmpty()
    return if (sha.isEmpty() || sha.equals("unknown", ignoreCase = true)) "unknown" else sha
}
