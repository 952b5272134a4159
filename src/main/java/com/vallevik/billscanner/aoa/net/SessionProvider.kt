package com.vallevik.billscanner.aoa.net

/**
 * Supplies the per-request session material each call needs: the company id, the user's token,
 * and the active base URL. All members are `suspend`, so they are fetched fresh on every call.
 */
interface SessionProvider {
    /** The company id. */
    suspend fun companyId(): String?

    /** The raw access token. */
    suspend fun token(): String?

    /** Forces a token refresh and returns the fresh token, or `null` when none could be obtained. */
    suspend fun refreshToken(): String?

    /** The active base URL. */
    suspend fun baseUrl(): String
}
