package com.vallevik.billscanner.aoa.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Runs one API exchange off the main thread: builds the URL against the live base, signs and
 * executes the request, and decodes the reply. On a 401 it refreshes the token once and tries
 * again, throwing when the session can no longer be refreshed.
 */
@PublishedApi
internal suspend inline fun <reified T : Any> AoaApi.request(
    builder: (HttpUrl.Builder) -> HttpUrl,
    method: () -> Request.Builder,
    company: Boolean,
): T = withContext(Dispatchers.IO) {
    val url = builder(base())

    val first = method()
    var response = call(url, first, company, session.token())

    if (response.code == HTTP_UNAUTHORISED) {
        // Closing the rejected reply releases its connection before the retry.
        response.close()
        // A null refresh ends the session; status 401 keeps isUnauthorised true for callers.
        val refreshed = session.refreshToken() ?: throw ApiException(401, "unauthenticated", "Signed out")
        val second = method()
        // Only one retry: a second 401 falls through to the failure check below.
        response = call(url, second, company, refreshed)
    }

    response.use { reply ->
        val bodyText = reply.body.string()
        if (!reply.isSuccessful) throw ApiException.from(reply, bodyText)

        // Unit callers skip decoding, so an empty success body is accepted.
        if (T::class.java == Unit::class.java) {
            @Suppress("UNCHECKED_CAST")
            Unit as T
        } else {
            try {
                aoaJson.decodeFromString<T>(bodyText)
            } catch (problem: Throwable) {
                throw ApiException(reply.code, "unreadable_response", "The server answered with something this app could not read", problem.message)
            }
        }
    }
}

@PublishedApi
internal const val HTTP_UNAUTHORISED = 401
