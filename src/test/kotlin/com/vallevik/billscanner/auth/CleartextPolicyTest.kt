/*
 * Checks CleartextPolicy.refusalFor, which gives null when a scheme and host are allowed and a
 * non-null refusal otherwise, for release and debug builds.
 */
package com.vallevik.billscanner.auth

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CleartextPolicyTest {

    @Test
    fun `a release build refuses plain http even to loopback`() {
        assertNull(CleartextPolicy.refusalFor("https", "aoa.example", debugBuild = false))
        // A release build allows https to a public host, but refuses http even to localhost.
        assertNotNull(CleartextPolicy.refusalFor("http", "localhost", debugBuild = false))
    }

    @Test
    fun `a debug build allows http only to loopback and private ranges`() {
        assertNull(CleartextPolicy.refusalFor("http", "10.0.2.2", debugBuild = true))
        // 172.31 lies inside the 172.16 to 172.31 private block and 172.32 just past it, so the
        // block's end is checked exactly.
        assertNull(CleartextPolicy.refusalFor("http", "172.31.0.9", debugBuild = true))
        assertNotNull(CleartextPolicy.refusalFor("http", "172.32.0.9", debugBuild = true))
        // An octet of 300 is not a valid IPv4 address, so it is refused although it begins like a
        // private one.
        assertNotNull(CleartextPolicy.refusalFor("http", "192.168.1.300", debugBuild = true))
        assertNotNull(CleartextPolicy.refusalFor("http", "aoa.example", debugBuild = true))
    }

    @Test
    fun `a scheme other than http or https is refused`() {
        assertNotNull(CleartextPolicy.refusalFor("ftp", "localhost", debugBuild = true))
        // A null scheme is refused too.
        assertNotNull(CleartextPolicy.refusalFor(null, "localhost", debugBuild = true))
    }
}
