package com.vallevik.billscanner.auth

import android.net.Uri
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * A [ConnectionBuilder] for the connections AppAuth opens:
 *
 * 1. [CleartextPolicy.refusalFor] is consulted first, as for a non-debug
 *    build, and a refusal is thrown as an [IOException].
 * 2. An `https` URI is delegated to [DefaultConnectionBuilder].
 * 3. Otherwise the connection is opened as a plain [HttpURLConnection]
 *    with timeouts set and redirects not followed.
 */
object AoaConnectionBuilder : ConnectionBuilder {

    /**
     * Connect waits up to 15 s and read up to 10 s, converted to milliseconds as Int for
     * HttpURLConnection.
     */
    private val CONNECT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(15).toInt()
    private val READ_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10).toInt()

    override fun openConnection(uri: Uri): HttpURLConnection {
        // debugBuild is passed as false, so any scheme other than https is refused here, whatever
        // the host.
        val refusal = CleartextPolicy.refusalFor(uri.scheme, uri.host, false)
        if (refusal != null) {
            throw IOException(refusal)
        }

        // The scheme check ignores case, matching the lowercasing in refusalFor.
        if (uri.scheme.equals("https", ignoreCase = true)) {
            return DefaultConnectionBuilder.INSTANCE.openConnection(uri)
        }

        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.instanceFollowRedirects = false
        return connection
    }
}
