/*
 * Open marks a successful response; each Frame holds one dispatched event.
 */
package com.vallevik.billscanner.aoa.net

sealed interface SseMessage {
    data object Open : SseMessage

    data class Frame(
        val event: String?,
        val id: String?,
        val data: String,
    ) : SseMessage
}
