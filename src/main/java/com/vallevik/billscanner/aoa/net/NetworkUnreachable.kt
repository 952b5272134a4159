package com.vallevik.billscanner.aoa.net

import java.io.IOException

/** Transport-level failure (no connectivity, DNS, connect/read timeout): distinct from an HTTP response. */
class NetworkUnreachable(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
