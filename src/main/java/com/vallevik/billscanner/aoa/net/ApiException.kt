/*
 * Turns a rejected HTTP response into an IOException that carries the status code, fields from an
 * optional Problem JSON body and the X-Request-Id header; from builds it.
 */
package com.vallevik.billscanner.aoa.net

import com.vallevik.billscanner.aoa.model.Problem
import java.io.IOException
import okhttp3.Response

/**
 * Raised when the API rejects a request or its reply can't be read.
 */
class ApiException(
    val statusCode: Int,
    val code: String?,
    message: String,
    val detail: String? = null,
    val traceId: String? = null,
    val requestId: String? = null,
) : IOException(message) {
    val isUnauthorised get() = statusCode == 401
    val isConflict get() = statusCode == 409

    companion object {
        fun from(response: Response, bodyText: String?): ApiException {
            // A blank or unparseable body gives a null problem instead of throwing.
            val problem = bodyText?.takeIf { it.isNotBlank() }?.let {
                runCatching { aoaJson.decodeFromString<Problem>(it) }.getOrNull()
            }
            // The message is the problem title if it is non-blank, then the response reason, then
            // "Request failed"; a 502 with an empty body and an empty reason gets "Request
            // failed".
            return ApiException(
                statusCode = response.code,
                code = problem?.code,
                message = problem?.title?.ifBlank { null } ?: response.message.ifBlank { "Request failed" },
                detail = problem?.detail,
                traceId = problem?.traceId,
                requestId = response.header("X-Request-Id")?.ifBlank { null },
            )
        }
    }
}
