/*
 * Wires the REAL stack by hand: one OkHttpClient shared by AoaApi and SseClient, a SessionProvider
 * that returns the test's mutable token and company fields, and RecoveringRepository around
 * RealAoaRepository with a callback that records refusal messages. Because the provider reads the
 * fields on every call, a test can switch company or sign out partway through, and the next
 * request carries the new value. The repository is built lazily, on first use.
 */
package com.vallevik.billscanner.aoa

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.AoaApi
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.SessionProvider
import com.vallevik.billscanner.aoa.net.SseClient
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.aoa.repo.RealAoaRepository
import com.vallevik.billscanner.aoa.repo.RecoveringRepository
import com.vallevik.billscanner.testing.AoaServerRule
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The REAL mode's client, stream and repository against the AOA stand-in over https. */
class RealAoaRepositoryTest {
    @get:Rule
    val aoa = AoaServerRule()

    private var token: String? = "ada"
    private var company: String? = "3f6d9f4a-1d0e-4f1a-9a2b-7c4f0a1b2c3d"
    /**
     * Each message that RecoveringRepository reports is appended here.
     */
    private val refusals = mutableListOf<String?>()

    private val session = object : SessionProvider {
        override suspend fun companyId() = company
        override suspend fun token() = token
        // Returning null means no refreshed token is ever offered.
        override suspend fun refreshToken(): String? = null
        override suspend fun baseUrl() = aoa.baseUrl
    }
    private val client = OkHttpClient()
    private val repo by lazy {
        RecoveringRepository(RealAoaRepository(AoaApi(client, session), SseClient(client))) { refusals += it }
    }

    @Test
    fun `the feed pages by stage and an approval is applied once per idempotency key`() = runBlocking<Unit> {
        val first = repo.feed(FeedQuery(types = listOf("bill_summary"), stage = listOf("TO_CHECK", "TO_APPROVE"), limit = 1))
        assertEquals(listOf("bill_summary:check-1"), first.cards.map { it.id })
        // The TO_APPROVE count is 1 although the page holds only the card to check, so counts
        // cover the whole query, not just the page.
        assertEquals(1, first.counts["TO_APPROVE"])
        val second = repo.feed(FeedQuery(types = listOf("bill_summary"), stage = listOf("TO_CHECK", "TO_APPROVE"), cursor = first.nextCursor, limit = 1))
        val bill = second.cards.single()
        // The cursor from the first page leads to the bill to approve, and hasMore false shows
        // that the query has only these two bills.
        assertEquals("bill_summary:approve-1" to false, bill.id to second.hasMore)

        val approved = repo.act(ActionRequest(bill.id, "approve"), "key-1")
        assertEquals("posted" to "APPROVED", approved.cards.first().let { it.status to it.stage })
        // The same idempotency key is replayed and returns identical cards instead of approving
        // again.
        val replay = repo.act(ActionRequest(bill.id, "approve"), "key-1")
        assertTrue(replay.replayed)
        assertEquals(approved.cards, replay.cards)
        assertEquals(3, repo.feed(FeedQuery(stage = listOf("APPROVED"))).counts["APPROVED"])
    }

    @Test
    fun `an uploaded photo comes back on the stream and its image can be fetched`() = runBlocking<Unit> {
        // An unlimited channel never suspends the collector's send, so the test can take Connected
        // first and then search for the upsert.
        val events = Channel<FeedEvent>(Channel.UNLIMITED)
        val listening = launch(Dispatchers.IO) { repo.events().collect { events.send(it) } }
        // Waiting for Connected first means the stream is open before the upload, so its upsert is
        // not missed.
        withTimeout(10_000) { assertEquals(FeedEvent.Connected, events.receive()) }

        val bytes = byteArrayOf(-1, -40, -1, 0, 13, 10, 45, 45, 1, 2, 3)
        val photo = File.createTempFile("bill", ".jpg").apply { writeBytes(bytes) }
        val accepted = repo.upload(DocumentUpload(photo, sessionId = "scan-1"), "upload-1")

        val upsert = withTimeout(10_000) { events.consumeAsFlow().filterIsInstance<FeedEvent.Upsert>().first() }
        // The card id is made from the accepted document's id.
        assertEquals("bill_summary:${accepted.documentId}", upsert.card.id)
        assertEquals("READING" to "scan-1", upsert.card.stage to upsert.card.sessionId)
        // The image bytes come back unchanged through the server.
        assertArrayEquals(bytes, repo.fetchBytes(accepted.imageUrl))
        // Sending under the same key again gives the status "replayed", even without a session id.
        assertEquals("replayed", repo.upload(DocumentUpload(photo), "upload-1").status)
        // The collector is cancelled so runBlocking can return.
        listening.cancel()
    }

    @Test
    fun `refusals come back as problems the app acts on`() = runBlocking<Unit> {
        val missing = runCatching { repo.feed(FeedQuery(card = "bill_summary:none")) }.exceptionOrNull() as ApiException
        // A missing card comes back as a 404 with a code, and userMessage turns it into text for
        // the user.
        assertEquals(404 to "card_not_found", missing.statusCode to missing.code)
        assertEquals("No such card in this company", missing.userMessage())

        // Switching to a company the user does not belong to fires the refusal callback exactly
        // once.
        company = "7c1b2a3d-0000-0000-0000-000000000000"
        val stranger = runCatching { repo.feed(FeedQuery()) }.exceptionOrNull() as ApiException
        assertEquals("not_a_member", stranger.code)
        assertEquals(listOf<String?>("You are not a member of that company."), refusals)

        token = null
        val signedOut = runCatching { repo.me() }.exceptionOrNull() as ApiException
        // With no token, me() fails as unauthorised with the message "Signed out".
        assertTrue(signedOut.isUnauthorised)
        assertEquals("Signed out", signedOut.message)
    }
}
