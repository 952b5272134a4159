/*
 * Opens a streaming HTTP request and turns its Server-Sent Events body into a flow of messages.
 * Each collection builds its own call, and a child coroutine on the IO dispatcher reads the lines.
 * That reader sends Open on a successful response, then one Frame per dispatched event, while the
 * outer block waits on it. Once the reader is launched, the finally block cancels the call however
 * the flow ends.
 */
package com.vallevik.billscanner.aoa.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

/**
 * Minimal Server-Sent Events client over OkHttp.
 *
 * Collecting [messages] opens one long-lived streaming call and emits decoded SSE frames.
 * Cancelling the collecting coroutine cancels the underlying OkHttp call.
 */
class SseClient(client: OkHttpClient) {

    /**
     * Zero disables the read and call timeouts, so a stream that sits idle between events is not
     * cut off.
     */
    private val streamingClient: OkHttpClient =
        client
            .newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()

    fun messages(
        url: String,
        headers: Map<String, String>,
        lastEventId: String?,
    ): Flow<SseMessage> =
        channelFlow {
            val requestBuilder =
                Request.Builder()
                    .url(url)
                    .header("Accept", "text/event-stream")
                    .header("Cache-Control", "no-cache")
            // These are set after the defaults, so a caller header with the same name replaces
            // Accept or Cache-Control.
            headers.forEach { (name, value) -> requestBuilder.header(name, value) }
            if (lastEventId != null) {
                requestBuilder.header("Last-Event-ID", lastEventId)
            }
            val call = streamingClient.newCall(requestBuilder.build())

            val readerJob =
                launch(Dispatchers.IO) {
                    try {
                        read(this@channelFlow, call)
                    } catch (e: IOException) {
                        // If we cancelled it ourselves, IO failures are expected teardown noise.
                        if (!call.isCanceled()) {
                            throw e
                        }
                    }
                }
            try {
                // Cancelling the collector makes join throw, and cancelling the call in finally
                // then aborts the blocked read. The reader ignores the resulting IOException
                // because the call is already cancelled.
                readerJob.join()
            } finally {
                call.cancel()
            }
        }

    private suspend fun read(
        scope: ProducerScope<SseMessage>,
        call: Call,
    ) {
        call.await().use { response ->
            if (response.isSuccessful) {
                scope.send(SseMessage.Open)
            } else {
                // If reading the error body fails, ApiException is still thrown, with a null raw
                // body.
                val raw = runCatching { response.body.string() }.getOrNull()
                throw ApiException.from(response, raw)
            }

            val source = response.body.source()
            val data = StringBuilder()
            var event: String? = null
            // Unlike event, id is not cleared after dispatch, so it carries over to later frames
            // until a new id line arrives.
            var id: String? = null
            var dispatch = false

            while (true) {
                // This is checked only between lines; a read blocked on the socket ends through
                // call.cancel.
                scope.coroutineContext.ensureActive()
                // At end of stream, data buffered without a final blank line is dropped.
                val line = source.readLineOrNull() ?: break
                when {
                    line.isEmpty() -> dispatch = true
                    line.startsWith(":") -> Unit
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("id:") -> id = line.removePrefix("id:").trim()
                    line.startsWith("data:") -> {
                        if (data.isNotEmpty()) data.append('\n')
                        // Only one leading space is removed, so the lines "data: a" and "data:b"
                        // give "a" and "b" joined by a newline.
                        data.append(line.removePrefix("data:").removePrefix(" "))
                    }
                }

                if (dispatch) {
                    if (data.isNotEmpty()) {
                        scope.send(SseMessage.Frame(event = event, id = id, data = data.toString()))
                    }
                    data.clear()
                    event = null
                    dispatch = false
                }
            }
        }
    }
}

/** Reads one UTF-8 line, or returns null at the end of the stream. */
private fun BufferedSource.readLineOrNull(): String? = readUtf8Line()
