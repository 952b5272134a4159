package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Me
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import kotlinx.coroutines.flow.Flow

/**
 * Access to the Hub.
 *
 * [events] takes an optional session filter; null means all sessions.
 */
interface AoaRepository {
    suspend fun health(): Health
    suspend fun me(): Me
    suspend fun capabilities(): Capabilities
    suspend fun companies(): List<Company>
    suspend fun feed(query: FeedQuery): FeedPage
    /**
     * Not a suspend function, so callers can obtain the Flow outside a coroutine and collect it
     * later.
     */
    fun events(session: String? = null): Flow<FeedEvent>

    /** Caller supplies the idempotency key. */
    suspend fun upload(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted

    @Throws(ApiException::class)
    suspend fun act(
        request: ActionRequest,
        idempotencyKey: String,
    ): ActionResult

    /** Fetches raw bytes from a Hub-relative path or an absolute URL. */
    suspend fun fetchBytes(urlOrPath: String): ByteArray?

    /** Resolves a model object for loading the image at [urlOrPath]. */
    suspend fun imageModel(urlOrPath: String): Any?
}

/** Reads [card] again from the server; the card as it was when the server no longer lists it. */
suspend fun AoaRepository.recheck(card: Card): Card =
    feed(FeedQuery(card = card.id, limit = 1)).cards.firstOrNull() ?: card
