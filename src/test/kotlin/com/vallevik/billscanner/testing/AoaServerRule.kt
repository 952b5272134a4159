package com.vallevik.billscanner.testing

import com.vallevik.billscanner.stubs.AoaStandIn
import org.junit.rules.ExternalResource

/**
 * Starts the AOA stand-in for each test on a port chosen at run time and stops it after; point
 * the Base URL setting at [baseUrl]. [subjectOf] names the user a bearer token signs in (null
 * refuses it); by default any non-empty token is its own subject. [profileOf] gives a subject's name
 * and email (none by default).
 */
class AoaServerRule(
    private val subjectOf: (token: String) -> String? = { it },
    private val profileOf: (subject: String) -> Pair<String, String>? = { null },
) : ExternalResource() {
    lateinit var server: AoaStandIn
        private set

    val baseUrl: String get() = server.baseUrl

    override fun before() {
        server = AoaStandIn(subjectOf = subjectOf, profileOf = profileOf)
    }

    override fun after() {
        server.close()
    }
}
