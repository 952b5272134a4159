/*
 * Holds the navigation route strings, where {id}, {ref}, {url} and {label} mark arguments. The
 * helper functions build concrete routes by putting URL-encoded values into those places, so a
 * value containing '/', '?' or '&' stays a single argument.
 */
package com.vallevik.billscanner

import android.net.Uri

internal object Routes {
    const val SIGN_IN = "sign-in"
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val GET_STARTED = "get-started"
    const val COSTS = "costs"
    const val REPORTS = "reports"
    const val EXPORTS = "exports"
    const val USERS = "users"
    const val PEOPLE = "people"
    const val ROLES = "roles"
    const val REQUESTS = "requests"
    const val PROJECTS = "projects"
    const val COMPANY = "company"
    const val COMPANY_SETTINGS = "company-settings"
    const val SERVER_EXPORTS = "server-exports"
    const val DEPARTMENTS = "departments"
    const val FEED = "feed"
    const val ARCHIVE = "archive"
    const val ARCHIVE_BILL = "archive/bill/{id}"
    const val SCAN = "scan"
    const val SESSION = "session/{id}"
    const val CARD = "card/{id}"
    const val IMPORT = "import"
    const val DOCUMENT = "document?url={url}&label={label}"

    const val ASK = "ask"
    const val ASK_BILL = "ask/bill/{ref}"
    fun askBill(ref: String) = "ask/bill/${Uri.encode(ref)}"

    fun card(id: String) = "card/${Uri.encode(id)}"
    fun session(id: String) = "session/${Uri.encode(id)}"
    /**
     * Both query values are encoded; an unencoded url carrying its own '?a=1&b=2' would split into
     * extra parameters and cut the label off.
     */
    fun document(url: String, label: String) =
        "document?url=${Uri.encode(url)}&label=${Uri.encode(label)}"
    /**
     * A Long needs no encoding because its digits are already route-safe, so 42 gives
     * archive/bill/42.
     */
    fun archiveBill(id: Long) = "archive/bill/$id"
}
