package com.vallevik.billscanner.aoa.net

import com.vallevik.billscanner.AppLog
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Generic, user-facing message for an unexpected failure (a server error, or any exception that is
 * not a typed API error). Server details are logged, not shown; only a reference is appended
 * (see [userMessage]).
 */
const val SOMETHING_WENT_WRONG =
    "Something went wrong, the lead has been told."

/**
 * Shared [Json] configured for the AOA wire format. `ignoreUnknownKeys` tolerates fields the client
 * does not know about.
 */
val aoaJson: Json =
    Json {
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, and absent nullable fields decode as null.
        explicitNulls = false
        // Coerce a JSON `null` for a non-nullable field to its Kotlin default instead of failing.
        coerceInputValues = true
        // Strict JSON: malformed input fails instead of being guessed at.
        isLenient = false
    }

/**
 * Awaits this [Call] without blocking a thread: suspends until the response (or failure), cancels
 * the underlying OkHttp call when the coroutine is cancelled, and maps IO failures to
 * [NetworkUnreachable].
 */
suspend fun Call.await(): Response =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation {
            // A cancellation handler must not throw, so any failure from cancel() is swallowed
            // here.
            runCatching { cancel() }
        }
        enqueue(
            object : Callback {
                override fun onFailure(
                    call: Call,
                    e: IOException,
                ) {
                    // OkHttp reports a cancelled call as an IOException, so this check keeps a
                    // coroutine cancellation from being turned into NetworkUnreachable.
                    if (!cont.isCancelled) {
                        cont.resumeWithException(
                            NetworkUnreachable(e.message ?: "Cannot reach the server", e),
                        )
                    }
                }

                override fun onResponse(
                    call: Call,
                    response: Response,
                ) {
                    cont.resume(response) { response.close() }
                }
            },
        )
    }

/**
 * Maps any failure to the lead-facing message. A 4xx [ApiException] surfaces its `message` plus any
 * non-blank `detail`. Any other [ApiException] is logged and collapses to [SOMETHING_WENT_WRONG]
 * plus a "Details: reference" line built from the request id or trace id. A [NetworkUnreachable]
 * gets a connectivity hint; anything else is logged and shown as [SOMETHING_WENT_WRONG].
 */
fun userMessage(error: Throwable): String =
    when {
        // This branch must stay before the general ApiException branch, or client errors would
        // collapse into the generic message.
        error is ApiException && error.statusCode in 400..499 ->
            listOfNotNull(
                error.message,
                error.detail?.takeIf { it.isNotBlank() },
            ).joinToString(". ")

        error is ApiException -> {
            // Server failure → user-facing generic + the reference (if any).
            val ref = error.requestId ?: error.traceId ?: "none"
            AppLog.w(
                "Error",
                "Server failed (${error.statusCode}, ref $ref): ${error.message} ${error.detail ?: ""}",
            )
            // Unlike the log line, which falls back to "none", a missing or blank reference adds
            // no Details line here.
            SOMETHING_WENT_WRONG + referenceLine(error.requestId ?: error.traceId)
        }

        error is NetworkUnreachable -> "Could not reach the server. Check the connection and try again."

        else -> {
            AppLog.e("Error", "Unexpected failure", error)
            SOMETHING_WENT_WRONG
        }
    }

/** "\nDetails: reference X": appended to a server failure, or "" when there is no reference. */
fun referenceLine(reference: String?): String = if (reference.isNullOrBlank()) "" else "\nDetails: reference $reference"
