package com.vallevik.billscanner.auth

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Refuses an outgoing request whose address [CleartextPolicy] rejects,
 * throwing the refusal as an [IOException].
 */
class CleartextGuard(private val debugBuild: Boolean = false) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        // Checked before proceed, so a refused request never reaches the network. debugBuild
        // defaults to false.
        val refusal = CleartextPolicy.refusalFor(url.scheme, url.host, debugBuild)
        if (refusal != null) {
            throw IOException(refusal)
        }
        return chain.proceed(chain.request())
    }
}
