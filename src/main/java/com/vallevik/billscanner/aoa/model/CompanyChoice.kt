package com.vallevik.billscanner.aoa.model

/**
 * Builds the key that scopes a company selection to one mode, one server (base URL without
 * surrounding whitespace or trailing slashes) and one subject ("-" when there is none).
 */
fun companyScope(mode: String, baseUrl: String, subject: String?): String =
    listOf(mode, baseUrl.trim().trimEnd('/'), subject ?: "-").joinToString("|")

/**
 * Pure selection policy.
 *
 *  - one company  -> use it, never ask
 *  - several      -> must ask (never assumed to default to company #0)
 *  - remembered   -> reuse, but only if the server still offers that company
 *  - unknown id   -> forget it
 *
 * NoMemberships and Ask are separate: signed in but with no company at all is not the same as
 * having to choose.
 */
fun resolveCompany(
    stored: CompanySelection?,
    companies: List<Company>,
    /**
     * False when there is no membership list to choose from; the remembered selection is then
     * kept as it is.
     */
    companiesKnown: Boolean = true,
): CompanyResolution {
    if (!companiesKnown) {
        // Keep whatever is remembered, otherwise ask.
        return stored?.let { CompanyResolution.Keep(it) } ?: CompanyResolution.Ask
    }
    // Checked before the stored selection, so an empty list wins even when something is
    // remembered.
    if (companies.isEmpty()) return CompanyResolution.NoMemberships
    // Auto-picking applies only when nothing is remembered; a stored id still faces the check
    // below.
    if (stored == null && companies.size == 1) {
        val only = companies[0]
        return CompanyResolution.Only(CompanySelection(only.id, only.name))
    }
    if (stored == null) return CompanyResolution.Ask
    // Matched by id only, so a renamed company is kept with its old stored name.
    if (companies.none { it.id == stored.id }) {
        return CompanyResolution.Forget(
            "\"${stored.name}\" is not a company this server offers you.",
        )
    }
    return CompanyResolution.Keep(stored)
}
