package com.vallevik.billscanner.aoa.model

import java.util.Locale

/** Semantic card status. */
enum class CardStatus(val wire: String) {
    INFO("info"),
    PROCESSING("processing"),
    NEEDS_REVIEW("needs_review"),
    AWAITING_APPROVAL("awaiting_approval"),
    APPROVED("approved"),
    REJECTED("rejected"),
    POSTED("posted"),
    BLOCKED("blocked"),
    DONE("done"),
    FAILED("failed");

    /** Human label: "needs_review" -> "Needs review". */
    val label: String
        get() {
            val s = wire.replace('_', ' ')
            // Locale.ROOT keeps the capital the same on every device locale; only the first
            // character changes, e.g. "awaiting_approval" -> "Awaiting approval".
            return s.replaceFirstChar { c -> c.toString().uppercase(Locale.ROOT) }
        }

    companion object {
        /** Unknown wire values fall back to [INFO]. */
        fun from(wire: String): CardStatus = entries.firstOrNull { it.wire == wire } ?: INFO
    }
}
