package com.vallevik.billscanner.data.settings

import com.vallevik.billscanner.aoa.model.CompanySelection
import com.vallevik.billscanner.aoa.model.companyScope

/**
 * Moves settings saved against the retired server address onto [ServerSettings.DEFAULT_BASE_URL]
 * and [ServerSettings.DEFAULT_ISSUER]. Only that exact address is rewritten.
 */
internal object RetiredServerAddress {

    /** The retired base URL. */
    const val BASE_URL = "https://203.0.113.7"

    /** The host [issuedSignIn] matches. */
    const val HOST = "203.0.113.7"

    /** The issuer served from the retired address. */
    const val ISSUER = "$BASE_URL/realms/aoa"

    data class Stored(
        val baseUrl: String?,
        val issuer: String?,
        val companies: Map<String, CompanySelection> = emptyMap(),
    )

    /** Whether [tokenEndpointHost] is [HOST]. */
    fun issuedSignIn(tokenEndpointHost: String?): Boolean = tokenEndpointHost == HOST

    /** Rewrites the retired base URL, issuer and company scopes to the current server. */
    fun moved(stored: Stored): Stored = Stored(
        baseUrl = if (stored.baseUrl == BASE_URL) ServerSettings.DEFAULT_BASE_URL else stored.baseUrl,
        issuer = if (stored.issuer == ISSUER) ServerSettings.DEFAULT_ISSUER else stored.issuer,
        companies = movedCompanies(stored.companies),
    )

    /**
     * Companies are kept under `mode|base_url|subject`. Only scopes on the moved address are touched.
     */
    private fun movedCompanies(companies: Map<String, CompanySelection>): Map<String, CompanySelection> {
        val moved = companies.toMutableMap()
        companies.forEach { (scope, chosen) ->
            val parts = scope.split("|", limit = 3)
            if (parts.size == 3 && parts[1] == BASE_URL) {
                moved.remove(scope)
                // An entry already saved under the new scope wins.
                moved.putIfAbsent(
                    companyScope(parts[0], ServerSettings.DEFAULT_BASE_URL, parts[2]),
                    chosen,
                )
            }
        }
        return moved
    }
}
