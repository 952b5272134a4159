package com.vallevik.billscanner.data.settings

/**
 * FAKE — mock mode.
 *
 * REAL — the real server. The default.
 */
enum class ServerMode {
    FAKE,
    REAL,
}
