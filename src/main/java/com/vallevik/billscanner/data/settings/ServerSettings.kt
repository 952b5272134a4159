package com.vallevik.billscanner.data.settings

import com.vallevik.billscanner.aoa.model.CompanySelection
import com.vallevik.billscanner.aoa.model.companyScope

/**
 * Where this home keeps its data.
 */
data class ServerSettings(
    /** FAKE, or REAL. See [ServerMode]. */
    val mode: ServerMode = ServerMode.REAL,

    /** Base URL of the server. */
    val baseUrl: String = DEFAULT_BASE_URL,
    /** Token issuer. */
    val issuer: String = DEFAULT_ISSUER,

    /**
     * The company that was open for each scope, where a scope is `mode|baseUrl|subject`.
     */
    val companies: Map<String, CompanySelection> = emptyMap(),

    /** The dev token, or null when none is set. */
    val devToken: String? = null,

    /** Whether the ALL tab is visible. */
    val showAllTab: Boolean = false,
) {
    /** The scope [subject] is operating in under the current server settings. */
    fun scopeFor(subject: String?): String = companyScope(mode.name, baseUrl, subject)

    /** The company open for [subject] on the current server, or `null` before one has been chosen. */
    fun companyFor(subject: String?): CompanySelection? = companies[scopeFor(subject)]

    /** Records [subject]'s choice, or forgets it for this scope. */
    fun withCompany(subject: String?, selection: CompanySelection?): ServerSettings {
        val scope = scopeFor(subject)
        return copy(
            companies = if (selection == null) companies - scope else companies + (scope to selection),
        )
    }

    companion object {
        const val DEFAULT_BASE_URL: String = "https://server.example"
        const val DEFAULT_ISSUER: String = "https://server.example/realms/aoa"
    }
}
