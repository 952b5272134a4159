// Stand-in for the company's AOA server (which can't be had here). It serves, over https on
// localhost at a port chosen at run time, what the app's AoaApi and SseClient call: healthz,
// capabilities (with dev_auth), me, companies, feed with its filters and paging, actions, documents
// (multipart upload), documents/{id}/image, exports/{file} and stream (server-sent events). Every call but healthz
// and capabilities needs a bearer token (401 otherwise); the company-scoped ones need an X-Company-Id the caller is a member
// of (403 not_a_member otherwise); a caller with no company gets, without one, the feed's cards that need
// none and can ask to join through a company_join card (the request waits as a join_waiting card). /me
// names the user as the sign-in service knows them. Errors are application/problem+json. The cards live in memory and
// the card rules are the app's own FakeAoaRepository, built from the same feed JSON as FAKE mode.
package com.vallevik.billscanner.stubs

import com.sun.net.httpserver.HttpExchange
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.BillBatchBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CompaniesResponse
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.Membership
import com.vallevik.billscanner.aoa.model.Problem
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.aoaJson
import com.vallevik.billscanner.aoa.repo.FakeAoaRepository
import com.vallevik.billscanner.export.XlsxWriter
import com.vallevik.billscanner.ui.cards.bodyOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AoaStandIn(
    feedJson: String = File("src/main/assets/fake/feed.json").readText(),
    /** The subject a bearer token belongs to, or null to refuse it with 401. */
    private val subjectOf: (token: String) -> String? = { it },
    /** The name and email of a subject, as the sign-in service knows them; null names none. */
    private val profileOf: (subject: String) -> Pair<String, String>? = { null },
) : AutoCloseable {

    /** The card rules: the app's own fake backend, without delays or injected failures. */
    val cards = FakeAoaRepository({ feedJson }, failureRate = 0.0, slow = false)

    /** The companies the signed-in user is a member of; a test may change them. */
    @Volatile
    var companies: List<Company> = runBlocking { cards.companies() }

    private val server = standInHttpsServer()
    private val streams = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val replies = ConcurrentHashMap<String, JsonObject>()
    private val images = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val workers = Executors.newCachedThreadPool()
    /** The workbooks the batch exports made, by file name. */
    private val workbooks = ConcurrentHashMap<String, ByteArray>()

    /** The action requests received, oldest first: what the app sent. */
    val received = CopyOnWriteArrayList<ActionRequest>()

    val baseUrl: String = "https://localhost:${server.address.port}"

    init {
        server.executor = workers
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: ApiException) {
                problem(exchange, e.statusCode, e.code, e.message.orEmpty(), e.detail)
            } catch (e: Exception) {
                runCatching { problem(exchange, 500, "internal", "The stand-in failed", e.toString()) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() {
        streams.cancel()
        server.stop(0)
        workers.shutdown()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod
        // Health and capabilities are open: Settings reads them before anyone signs in.
        when {
            method == "GET" && path == "/healthz" -> return reply(exchange, runBlocking { cards.health() })
            method == "GET" && path == "/capabilities" -> return reply(exchange, runBlocking {
                cards.capabilities().let { it.copy(features = it.features + ("dev_auth" to true)) }
            })
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val subject = token?.takeIf { it.isNotEmpty() }?.let(subjectOf)
            ?: throw ApiException(401, "unauthenticated", "Sign in again", "No valid bearer token")
        val companyless = companies.isEmpty() && exchange.requestHeaders.getFirst("X-Company-Id") == null
        when {
            method == "GET" && path == "/me" -> reply(exchange, runBlocking {
                val profile = profileOf(subject)
                cards.me().copy(
                    subject = subject, name = profile?.first, email = profile?.second,
                    memberships = companies.map { Membership(it.id, it.name, it.role, it.roleName, it.permissions) },
                )
            })
            method == "GET" && path == "/companies" -> reply(exchange, CompaniesResponse(companies))
            companyless && method == "GET" && path == "/feed" ->
                reply(exchange, runBlocking { FeedPage(cards.feed(feedQuery(exchange)).cards.filter { it.companyId.isEmpty() }) })
            companyless && method == "POST" && path == "/actions" ->
                once(exchange, ActionResult.serializer(), "replayed", JsonPrimitive(true)) {
                    runBlocking { join(aoaJson.decodeFromString(ActionRequest.serializer(), exchange.requestBody.readBytes().decodeToString())) }
                }
            else -> {
                member(exchange)
                when {
                    method == "GET" && path == "/feed" -> reply(exchange, runBlocking { cards.feed(feedQuery(exchange)) })
                    method == "POST" && path == "/actions" -> once(exchange, ActionResult.serializer(), "replayed", JsonPrimitive(true)) {
                        val request = aoaJson.decodeFromString(ActionRequest.serializer(), exchange.requestBody.readBytes().decodeToString())
                        received += request
                        runBlocking { batch(request, it) ?: cards.act(request, it) }
                    }
                    method == "POST" && path == "/documents" -> once(exchange, DocumentAccepted.serializer(), "status", JsonPrimitive("replayed")) {
                        runBlocking { upload(exchange, it) }
                    }
                    method == "GET" && path.startsWith("/documents/") && path.endsWith("/image") -> image(exchange, path)
                    method == "GET" && path == "/stream" -> stream(exchange)
                    method == "GET" && path.startsWith("/exports/") -> export(exchange)
                    else -> throw ApiException(404, "not_found", "No such endpoint", "$method $path")
                }
            }
        }
    }

    /** Refuses a company-scoped call without a company, or for a company the caller is not in. */
    private fun member(exchange: HttpExchange) {
        val company = exchange.requestHeaders.getFirst("X-Company-Id")
            ?: throw ApiException(400, "company_required", "Choose a company first", "X-Company-Id is missing")
        if (companies.none { it.id == company }) {
            throw ApiException(403, "not_a_member", "Not a member of this company", "You are not a member of that company.")
        }
    }

    /** Asking to join the company a company_join card offers: the request waits as a join_waiting card. */
    private suspend fun join(request: ActionRequest): ActionResult {
        val card = cards.feed(FeedQuery(card = request.cardId)).cards.single()
        val company = (card.body["companies"] as? JsonArray)?.firstOrNull()?.jsonObject?.get("name")?.jsonPrimitive?.content
        if (card.type != "company_join" || request.actionId != "ask_to_join" || company == null) {
            throw ApiException(400, "company_required", "Choose a company first", "X-Company-Id is missing")
        }
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val waiting = Card(
            id = "join_waiting:${card.id.substringAfter(':')}", type = "join_waiting", title = company,
            status = "awaiting_approval", updatedAt = now,
            body = buildJsonObject { put("label", "Waiting for $company to let you in"); put("requested_at", now) },
        )
        cards.replaceCard(waiting)
        return ActionResult(message = "Asked to join $company", cards = listOf(waiting))
    }

    private fun feedQuery(exchange: HttpExchange): FeedQuery {
        val params = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        fun all(name: String) = params.filter { it.first == name }.map { it.second }
        fun one(name: String) = all(name).firstOrNull()
        return FeedQuery(
            types = all("type"), stage = all("stage"), tab = one("tab"), session = one("session"),
            cursor = one("cursor"), limit = one("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 25, q = one("q"),
            from = one("from"), to = one("to"), card = one("card"), period = one("period"), month = one("month"),
            year = one("year"), billFrom = one("bill_from"), billTo = one("bill_to"),
            conversation = one("conversation"), filters = all("filter"), cardIds = all("card_ids"),
            dateBasis = one("date_basis"),
        )
    }

    /**
     * Runs [work] once per Idempotency-Key: a repeated key gets the first answer again, with
     * [mark] set to [value].
     */
    private fun <T> once(
        exchange: HttpExchange,
        serializer: KSerializer<T>,
        mark: String,
        value: JsonPrimitive,
        work: (key: String) -> T,
    ) {
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")
            ?: throw ApiException(400, "idempotency_key_required", "Idempotency-Key is missing")
        replies[key]?.let { first -> return send(exchange, 200, JsonObject(first + (mark to value)).toString()) }
        val answer = aoaJson.encodeToJsonElement(serializer, work(key)).jsonObject
        replies[key] = answer
        send(exchange, 200, answer.toString())
    }

    private suspend fun upload(exchange: HttpExchange, key: String): DocumentAccepted {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (!contentType.startsWith("multipart/form-data") || boundary.isEmpty()) {
            throw ApiException(415, "unsupported_media_type", "Send the document as multipart/form-data")
        }
        val parts = multipart(exchange.requestBody.readBytes(), boundary)
        val file = parts["file"] ?: throw ApiException(422, "invalid_payload", "A file is needed")
        fun text(name: String) = parts[name]?.bytes?.decodeToString()
        val mediaType = file.contentType ?: "application/octet-stream"
        // Kept under the name it was sent with, which the fake shows on an import.
        val stored = File(Files.createTempDirectory("aoa-upload").toFile(), File(file.fileName ?: "upload").name).apply {
            parentFile.deleteOnExit()
            deleteOnExit()
            writeBytes(file.bytes)
        }
        val accepted = cards.upload(
            DocumentUpload(
                file = stored, mediaType = mediaType, kind = text("kind") ?: "bill", note = text("note"),
                sessionId = text("session_id"), capturedAt = text("captured_at"), pageOf = text("page_of"),
                paymentStatus = text("payment_status"), paidBy = text("paid_by"),
                paymentMethod = text("payment_method"), claimant = text("claimant"),
                departmentId = text("department_id"), projectId = text("project_id"),
                conversation = text("conversation"), fileName = file.fileName,
            ),
            key,
        )
        images[accepted.documentId] = mediaType to file.bytes
        return accepted
    }

    private class Part(val fileName: String?, val contentType: String?, val bytes: ByteArray)

    /** The named parts of a multipart/form-data body. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Part> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filterNot { it.startsWith("--") }.mapNotNull { raw ->
            val head = raw.removePrefix("\r\n").substringBefore("\r\n\r\n")
            val content = raw.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val headers = head.split("\r\n").associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
            val disposition = headers["content-disposition"] ?: return@mapNotNull null
            fun attribute(name: String) = Regex("$name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val name = attribute("name") ?: return@mapNotNull null
            name to Part(attribute("filename"), headers["content-type"], content.toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    private fun image(exchange: HttpExchange, path: String) {
        val id = path.removePrefix("/documents/").removeSuffix("/image")
        val (mediaType, bytes) = images[id] ?: throw ApiException(404, "document_not_found", "No such document", id)
        exchange.responseHeaders.set("Content-Type", mediaType)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * The feed's batch actions on a bill_batch card, which the fake leaves undone (null for any
     * other action): approve_all approves each listed card as a single approve does; export_excel
     * makes the workbook of the listed bills and answers with a file link to it. The listed cards
     * are the payload's card_ids, else the batch's bills.
     */
    private suspend fun batch(request: ActionRequest, key: String): ActionResult? {
        if (request.actionId != "approve_all" && request.actionId != "export_excel") return null
        val batch = cards.feed(FeedQuery(card = request.cardId)).cards.single()
        val listed = (request.payload?.get("card_ids") as? JsonArray)?.map { it.jsonPrimitive.content }
            ?: batch.bodyOrNull(BillBatchBody.serializer())!!.bills.map { it.cardId }
        if (request.actionId == "approve_all") {
            val approved = listed.flatMap { cards.act(ActionRequest(it, "approve"), "$key:$it").cards }
            return ActionResult(message = "${listed.size} bills approved", cards = approved)
        }
        val file = "bills-${workbooks.size + 1}.xlsx"
        workbooks[file] = workbook(listed.map { cards.feed(FeedQuery(card = it)).cards.single() })
        return ActionResult(message = "Exported ${listed.size} bills", cards = listOf(Card(
            id = "file_link:$file", type = "file_link", companyId = batch.companyId, title = file, status = "done",
            body = buildJsonObject {
                put("url", "/exports/$file")
                put("filename", file)
                put("media_type", XLSX)
                put("kind", "export")
            },
            updatedAt = Instant.now().toString(),
        )))
    }

    /** An export file (a file_link card's url): a workbook a batch export made, else one of the approved bills. */
    private fun export(exchange: HttpExchange) {
        val bytes = workbooks[exchange.requestURI.path.substringAfterLast('/')] ?: workbook(
            runBlocking { cards.feed(FeedQuery(types = listOf("bill_summary"), stage = listOf("APPROVED"), limit = 100)) }.cards,
        )
        exchange.responseHeaders.set("Content-Type", XLSX)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A workbook listing [bills] by title, by the app's XlsxWriter. */
    private fun workbook(bills: List<Card>): ByteArray = ByteArrayOutputStream().also { out ->
        XlsxWriter.write(out, listOf(XlsxWriter.Sheet("Approved", listOf(XlsxWriter.Column("Bill", 40)), bills.map { listOf(XlsxWriter.Cell.Text(it.title)) })))
    }.toByteArray()

    /** The live feed as server-sent events, with a comment every 15 s to keep the line open. */
    private fun stream(exchange: HttpExchange) {
        val session = exchange.requestURI.rawQuery?.split('&')
            ?.firstOrNull { it.startsWith("session=") }?.let { URLDecoder.decode(it.removePrefix("session="), "UTF-8") }
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        val out = exchange.responseBody
        fun write(text: String) = synchronized(out) {
            out.write(text.toByteArray())
            out.flush()
        }
        var seq = 0
        val job = streams.launch {
            try {
                coroutineScope {
                    cards.events(session).collect { event ->
                        // The fake sends Connected as it starts to listen, so the client's Open
                        // comes with the subscription in place.
                        if (event == FeedEvent.Connected) {
                            exchange.sendResponseHeaders(200, 0)
                            out.flush()
                            launch {
                                while (true) {
                                    delay(15_000)
                                    write(": keep-alive\n\n")
                                }
                            }
                        }
                        frameOf(event)?.let { (name, data) -> write("event: $name\nid: ${++seq}\ndata: $data\n\n") }
                    }
                }
            } catch (gone: IOException) {
                // The client hung up.
            }
        }
        runBlocking { job.join() }
    }

    /** The SSE event name and data for one feed event, or null for the connection markers. */
    private fun frameOf(event: FeedEvent): Pair<String, JsonObject>? {
        fun custom(name: String, value: JsonObject) = "CUSTOM" to buildJsonObject {
            put("type", "CUSTOM")
            put("name", name)
            put("value", value)
        }
        return when (event) {
            is FeedEvent.Upsert -> custom("card_updated", aoaJson.encodeToJsonElement(event.card).jsonObject)
            is FeedEvent.Removed -> custom("card_removed", buildJsonObject { put("id", event.cardId) })
            is FeedEvent.ImportUpdated -> custom("import_updated", buildJsonObject { put("id", event.cardId) })
            is FeedEvent.AskTyping -> custom("typing", buildJsonObject {
                event.runId?.let { put("run_id", it) }
                event.messageId?.let { put("message_id", it) }
            })
            is FeedEvent.AskStep -> "STEP_STARTED" to buildJsonObject {
                event.runId?.let { put("run_id", it) }
                put("step_name", event.stepName)
            }
            is FeedEvent.AskTextDelta -> "TEXT_MESSAGE_CONTENT" to buildJsonObject {
                put("message_id", event.messageId)
                put("delta", event.delta)
            }
            FeedEvent.Connected, is FeedEvent.Disconnected -> null
        }
    }

    private inline fun <reified T> reply(exchange: HttpExchange, value: T) =
        send(exchange, 200, aoaJson.encodeToString(serializer<T>(), value))

    private fun problem(exchange: HttpExchange, status: Int, code: String?, title: String, detail: String?) {
        if (status == 401) exchange.responseHeaders.set("WWW-Authenticate", "Bearer")
        val body = aoaJson.encodeToString(Problem.serializer(), Problem(title = title, status = status, detail = detail, code = code))
        send(exchange, status, body, "application/problem+json")
    }

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
