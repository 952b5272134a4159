/*
 * Forwards every repository call to a delegate while watching for loss of membership. Most request
 * methods run through guard, which reports a 403 not_a_member ApiException to onNotAMember and
 * then rethrows it. The event stream passes through unchanged, but a matching disconnect also
 * triggers the callback, so it can fire once per failing call or event.
 */
package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Capabilities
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
import kotlinx.coroutines.flow.onEach

/**
 * Decorator that watches [AoaRepository] traffic for the 403 `not_a_member` error
 * (and feed disconnects whose reason says "not a member") and invokes [onNotAMember].
 */
class RecoveringRepository(
    private val delegate: AoaRepository,
    private val onNotAMember: (String?) -> Unit,
) : AoaRepository {

    /**
     * health and imageModel skip guard, so a not_a_member error from them does not reach the
     * callback.
     */
    override suspend fun health(): Health = delegate.health()

    override suspend fun capabilities(): Capabilities = guard { delegate.capabilities() }

    override suspend fun me(): Me = guard { delegate.me() }

    override suspend fun companies(): List<Company> = guard { delegate.companies() }

    override suspend fun feed(query: FeedQuery): FeedPage = guard { delegate.feed(query) }

    override suspend fun act(request: ActionRequest, idempotencyKey: String): ActionResult =
        guard { delegate.act(request, idempotencyKey) }

    override suspend fun upload(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted =
        guard { delegate.upload(upload, idempotencyKey) }

    override suspend fun imageModel(urlOrPath: String) = delegate.imageModel(urlOrPath)

    override suspend fun fetchBytes(urlOrPath: String): ByteArray? =
        guard { delegate.fetchBytes(urlOrPath) }

    /**
     * onEach emits each event unchanged; the check runs in the collector's coroutine as events
     * arrive.
     */
    override fun events(session: String?): Flow<FeedEvent> =
        delegate.events(session).onEach { ev ->
            if (ev is FeedEvent.Disconnected) {
                val reason = ev.reason
                // A null reason never matches; the match is a case-insensitive substring, so "User
                // is Not A Member" fires the callback.
                if (reason != null && looksLikeNotAMember(reason)) {
                    onNotAMember(reason)
                }
            }
        }

    /**
     * Being inline lets the lambda call suspend functions, since its body is inlined into the
     * calling suspend override.
     */
    private inline fun <T> guard(call: () -> T): T {
        try {
            return call()
        } catch (e: ApiException) {
            if (e.isNotAMember()) {
                // Prefers the server detail and falls back to the exception message, which may
                // itself be null.
                onNotAMember(e.detail ?: e.message)
            }
            // Rethrown so callers still see the failure; the callback only observes it.
            throw e
        }
    }

    private fun looksLikeNotAMember(text: String): Boolean =
        text.contains("not a member", ignoreCase = true)
}
