/*
 * Runs FakeAoaRepository directly, without Android, over the feed.json in the app's assets. The
 * shared instance has failureRate 0.0 and slow set to false; the capture-session test builds its
 * own instance with delays left on. Tests that watch events start the collector with async on
 * Dispatchers.IO before the upload or action they wait for, then await it under a timeout.
 */
package com.vallevik.billscanner.aoa

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.repo.FakeAoaRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

/** FAKE mode's rules for searches and the live feed, over the app's own feed asset. */
class FakeAoaRepositoryTest {
    /**
     * The relative path resolves against the working directory that the test run uses.
     */
    private val fake = FakeAoaRepository({ File("src/main/assets/fake/feed.json").readText() }, failureRate = 0.0, slow = false)

    @Test
    fun `a search counts the bills it matches by stage`() = runBlocking<Unit> {
        val page = fake.feed(FeedQuery(q = "toner"))
        // The "toner" search matches one bill waiting for approval and none to check;
        // filteredCounts can be null, hence the safe call.
        assertEquals(1, page.filteredCounts?.get("TO_APPROVE"))
        assertEquals(0, page.filteredCounts?.get("TO_CHECK"))
    }

    @Test
    fun `the live feed of a capture session leaves out the cards of another`() = runBlocking<Unit> {
        // With its delays on, the fake is listening before the uploads land.
        val fake = FakeAoaRepository({ File("src/main/assets/fake/feed.json").readText() }, failureRate = 0.0)
        val photo = File.createTempFile("bill", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val listening = async(Dispatchers.IO) {
            fake.events("mine").filterIsInstance<FeedEvent.Upsert>().first().card.sessionId
        }
        // The other session's page is uploaded first, so without filtering the first upsert would
        // carry "theirs" and the assertion would fail.
        fake.upload(DocumentUpload(photo, sessionId = "theirs"), "a")
        fake.upload(DocumentUpload(photo, sessionId = "mine"), "b")
        assertEquals("mine", withTimeout(10_000) { listening.await() })
    }

    @Test
    fun `a bill read again after a failed read is read`() = runBlocking<Unit> {
        val read = async(Dispatchers.IO) {
            fake.events(null).filterIsInstance<FeedEvent.Upsert>()
                .first { it.card.id == "bill_summary:failed-1" && it.card.status == "awaiting_approval" }
        }
        // A rescan of the failed bill must bring the same card back as awaiting_approval within 15
        // seconds.
        fake.act(ActionRequest("bill_summary:failed-1", "rescan"), "again")
        withTimeout(15_000) { read.await() }
    }

    @Test
    fun `cards that background jobs write while the feed is read are all kept`() = runBlocking<Unit> {
        // One stored bill serves as the template for the copies.
        val bill = fake.feed(FeedQuery(types = listOf("bill_summary"), limit = 1)).cards.single()
        val ids = (1..1000).map { "bill_summary:copy-$it" }
        withContext(Dispatchers.Default) {
            // A thousand coroutines on Default each replace a card and read the feed, so writes
            // race with reads.
            ids.forEach { id -> launch { fake.replaceCard(bill.copy(id = id)); fake.feed(FeedQuery(limit = 1)) } }
        }
        // All 1000 copies must be found by id afterwards.
        assertEquals(ids.size, fake.feed(FeedQuery(cardIds = ids, limit = ids.size)).cards.size)
    }
}
