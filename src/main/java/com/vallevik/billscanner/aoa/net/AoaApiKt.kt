package com.vallevik.billscanner.aoa.net

import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Encodes a JSON document as a request body. */
fun jsonBody(value: JsonObject): RequestBody =
    aoaJson.encodeToString(JsonObject.serializer(), value)
        .toRequestBody("application/json; charset=utf-8".toMediaType())

/** The user-facing message for this failure; see [userMessage]. */
fun Throwable.userMessage(): String = userMessage(this)
