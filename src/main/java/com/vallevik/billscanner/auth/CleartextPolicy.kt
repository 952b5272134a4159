/*
 * Decides whether a scheme and host may be opened and returns a refusal message instead of
 * throwing, so each caller chooses how to fail. Https always passes, any other non-http scheme is
 * refused, and plain http passes only in a debug build to a loopback name or a private IPv4
 * literal.
 */
package com.vallevik.billscanner.auth

/**
 * The app's cleartext (plain-`http`) refusal rules, shared by
 * [CleartextGuard] and [AoaConnectionBuilder] so both enforce the same rule.
 */
object CleartextPolicy {

    val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")

    private val IPV4_LITERAL =
        Regex("""(0|[1-9]\d{0,2})\.(0|[1-9]\d{0,2})\.(0|[1-9]\d{0,2})\.(0|[1-9]\d{0,2})""")

    /** RFC1918 private ranges only: 10/8, 172.16/12, 192.168/16. */
    fun isPrivateNetworkLiteral(host: String?): Boolean {
        val match = IPV4_LITERAL.matchEntire(host ?: return false) ?: return false
        val octets = match.groupValues.drop(1).map { it.toInt() }
        if (octets.any { it > 255 }) return false
        val (a, b, _, _) = octets
        return when {
            a == 10 -> true
            a == 172 && b in 16..31 -> true
            a == 192 && b == 168 -> true
            else -> false
        }
    }

    /** Returns why the address is refused, or `null` when it is allowed. */
    fun refusalFor(scheme: String?, host: String?, debugBuild: Boolean): String? {
        // Lowercasing lets "HTTP" and "LocalHost" match, while the messages quote the caller's
        // original spelling.
        val lowerScheme = scheme?.lowercase()
        val lowerHost = host?.lowercase()

        if (lowerScheme == "https") return null
        if (lowerScheme != "http") {
            return "\"$scheme\" is not a scheme this app opens; it needs http or https."
        }
        if (!debugBuild) {
            return "This build will not use plain http. Use an https address."
        }
        // A null host matches neither check and is refused.
        if (lowerHost in LOOPBACK_HOSTS) return null
        if (isPrivateNetworkLiteral(lowerHost)) return null
        return "Plain http is only allowed to ${LOOPBACK_HOSTS.joinToString(", ")} or a " +
            "local-network IP address (10.x.x.x, 172.16-31.x.x, 192.168.x.x) in a debug " +
            "build, not to \"$host\". Use an https address."
    }

    fun acceptsHttpIssuer(debugBuild: Boolean): Boolean = debugBuild
}
