/*
 * Action styles, each paired with the string used on the wire.
 */
package com.vallevik.billscanner.aoa.model

enum class ActionStyle(val wire: String) {
    PRIMARY("primary"),
    SECONDARY("secondary"),
    DESTRUCTIVE("destructive"),
    LINK("link");

    companion object {
        /**
         * Only exact matches count; unknown strings, including ones with different casing, resolve
         * to SECONDARY.
         */
        fun from(wire: String): ActionStyle = entries.firstOrNull { it.wire == wire } ?: SECONDARY
    }
}
