/*
 * Serves the repository contract from memory: the card list is parsed once from cardsJson, then
 * read by feed and rewritten by act, upload and the background jobs started in backgroundScope.
 * Each change a request or job makes to the list is followed by an event on the shared updates
 * flow. events relays that flow to its collectors and, while collected, runs the ripen loop that
 * finishes processing bills. health, capabilities, me, companies, feed, act and upload sleep a
 * random latency when slow is set, and of these only feed, act and upload may throw
 * NetworkUnreachable at failureRate. act routes each action either to a dedicated handler or to
 * the OUTCOMES table.
 */
package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.CardTypeInfo
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Limits
import com.vallevik.billscanner.aoa.model.Me
import com.vallevik.billscanner.aoa.model.Membership
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.NetworkUnreachable
import com.vallevik.billscanner.aoa.net.aoaJson
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.YearMonth
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put


/**
 * Reads a primitive's text but turns JSON null into Kotlin null instead of the text "null", so
 * every body lookup in this package can fall back with ?: when a key holds null.
 */
internal fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content

/**
 * In-memory [AoaRepository] that serves the card set supplied by [cardsJson],
 * so the feed can run without a server.
 */
class FakeAoaRepository(
    private val cardsJson: () -> String,
    private val random: Random = Random.Default,
    var failureRate: Double = 0.12,
    /** Whether simulated latency uses the slower delays. */
    private val slow: Boolean = true,
) : AoaRepository {

    /**
     * Parsed lazily from [cardsJson] by [cards]. Background jobs write to it while requests read
     * it, so it is copied on each write: a read never sees it change mid-way.
     */
    private var loaded: MutableList<Card>? = null
    /**
     * Guards only the lazy parse in cards(), so two racing first calls parse once; after that the
     * list is used without this lock.
     */
    private val mutex = Mutex()

    /** Scope for background work. */
    private val backgroundScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Running ask jobs, keyed by run id, so a card id of "answer:<runId>" leads back to its job.
     */
    private val runningAskJobs = ConcurrentHashMap<String, Job>()

    /** Card types whose body also records the stage an action moves them to. */
    private val STAGE_ROUTED_TYPES = setOf("bill_summary", "review_needed")

    /**
     * The next cards() call parses cardsJson again, discarding every change made through actions,
     * uploads and jobs; background jobs still running then write into the new list.
     */
    fun resetForTests() {
        loaded = null
    }

    /**
     * Every call after the first returns the same list instance, and the CopyOnWriteArrayList lets
     * feed iterate while jobs add or replace cards. If the JSON fails to decode, the exception
     * escapes, loaded stays null and the next call tries again.
     */
    private suspend fun cards(): MutableList<Card> = mutex.withLock {
        loaded ?: CopyOnWriteArrayList(aoaJson.decodeFromString<FeedPage>(cardsJson()).cards).also { loaded = it }
    }

    override suspend fun health(): Health {
        // health, capabilities, me and companies never call maybeFail, so after the latency pause
        // they always succeed.
        pause(60, 200)
        return Health("ok", "fake")
    }

    override suspend fun capabilities(): Capabilities {
        pause(120, 400)
        // Fixed values on every call; maxUploadBytes works out to 26,214,400 bytes, and each
        // native card type is listed with the same arguments.
        return Capabilities(
            serverVersion = "fake",
            contractVersion = "0.1.0",
            cardTypes = NATIVE_CARD_TYPES.map { CardTypeInfo(it, 1, emptyList()) },
            fallbackCardTypes = listOf("generic_table", "generic_form"),
            features = mapOf(
                "documents_upload" to true, "duplicate_detection" to true,
                "stream" to true,
                "dev_auth" to false,
            ),
            limits = Limits(
                maxUploadBytes = 25L * 1024 * 1024,
                feedLimitMax = 100,
                acceptedMediaTypes = listOf("image/jpeg", "image/png", "image/webp", "application/pdf"),
                intakeMediaTypes = listOf("image/jpeg", "image/png", "application/pdf", "text/csv"),
            ),
            languages = listOf("en", "si", "ta"),
            defaultCurrency = "LKR",
        )
    }

    override suspend fun me(): Me {
        pause(120, 400)
        // Memberships are built from COMPANIES, so me() and companies() always report the same
        // ids, names and roles.
        return Me(
            userId = "11111111-2222-3333-4444-555555555555",
            subject = "fake-user",
            name = "Fake mode",
            email = "nobody@example.invalid",
            locale = "en",
            memberships = COMPANIES.map { Membership(it.id, it.name, it.role) },
            scopes = listOf("propose", "approve"),
        )
    }

    override suspend fun companies(): List<Company> {
        pause(120, 400)
        // Returns the shared COMPANIES list itself, not a copy.
        return COMPANIES
    }

    private companion object {
        const val APPROVE_REJECT_ACTIONS = """
            [{"id":"approve","label":"Approve","style":"primary",
              "confirm":{"title":"Post this bill to the books?","body":"LKR 3,650.00 · Fake vendor",
                         "confirm_label":"Post"}},
             {"id":"edit","label":"Edit","style":"secondary",
              "input_schema":{"type":"object","properties":{
                 "vendor_name":{"type":"string"},
                 "total":{"type":"string","pattern":"^-?[0-9]{1,16}(\\.[0-9]{1,2})?$"}}}},
             {"id":"reject","label":"Reject","style":"destructive",
              "input_schema":{"type":"object","required":["reason"],
                 "properties":{"reason":{"type":"string","maxLength":300}}}}]
        """

        const val CANCEL_ACTION = """
            [{"id":"cancel","label":"Stop","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}}}]
        """

        const val DISMISS_ACTION = "[{\"id\":\"dismiss\",\"label\":\"Dismiss\",\"style\":\"link\"}]"

        const val READ_FAILED_ACTIONS = """
            [{"id":"rescan","label":"Read again","style":"primary",
              "input_schema":{"type":"object","additionalProperties":false,
                "properties":{"escalate":{"type":"boolean","title":"Use the stronger model","default":false}}}},
             {"id":"delete","label":"Delete","style":"secondary",
              "confirm":{"title":"Delete this bill?"}}]
        """

        const val REJECTED_ACTIONS = """
            [{"id":"restore","label":"Restore","style":"secondary"},
             {"id":"delete","label":"Delete","style":"destructive",
              "confirm":{"title":"Delete this bill?"}}]
        """

        /**
         * Interval of the ripen loop: a bill that becomes processing just after a pass stays
         * processing until the next one, about four seconds later.
         */
        const val RIPEN_AFTER_MS = 4000L

        const val STOPPED_ASKING_ACTIONS = """
            [{"id":"keep_for_later","label":"Keep for later","style":"primary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}}},
             {"id":"delete","label":"Discard","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}},
              "confirm":{"title":"Delete this bill?",
                         "body":"The photograph and its history are kept; the bill leaves every tab.",
                         "confirm_label":"Delete"}},
             {"id":"rescan","label":"Read again","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,
                "properties":{"escalate":{"type":"boolean","title":"Use the stronger model","default":false}}}}]
        """

        const val STOP_ACTION = "[{\"id\":\"stop\",\"label\":\"Stop\",\"style\":\"secondary\"}]"

        /**
         * Values have the form group:option. sectionsUnderstood drops any filter not in this set,
         * so an unknown filter string never narrows the feed; the part before ':' decides which
         * filters are ORed together.
         */
        val KNOWN_SECTIONS = setOf(
            "payment:unpaid", "payment:paid", "reimbursement:to_reimburse",
            "reimbursement:reimbursed", "odoo:not_sent", "odoo:sent", "odoo:failed",
        )

        val NATIVE_CARD_TYPES = listOf(
            "bill_summary", "review_needed", "approval_request",
            "report_table", "file_link", "notice", "generic_table", "generic_form", "bill_batch", "session_summary",
            "ask", "answer", "import",
        )

        /**
         * Looked up by withRejection with the reject payload's reason, which becomes "other" when
         * the payload has none.
         */
        val REJECT_REASON_LABELS = mapOf(
            "not_ours" to "Not this company's bill",
            "personal" to "A personal expense",
            "duplicate" to "Already in the books",
            "suspicious" to "Looks suspicious",
            "other" to "Something else",
        )

        /**
         * The first entry's id is the companyId of every card this class creates: uploads,
         * imports, answers, notices, conversation and session summary cards.
         */
        val COMPANIES = listOf(
            Company(
                "3f6d9f4a-1d0e-4f1a-9a2b-7c4f0a1b2c3d",
                "Examplesoft (Pvt) Ltd",
                "Examplesoft Software (Private) Limited",
                role = "owner",
            ),
            Company("7c1b2a3d-4e5f-4061-8a9b-0c1d2e3f4a5b", "Lanka Traders", role = "accountant"),
        )

        /**
         * act falls back to this table when no dedicated handler takes the action, and an id
         * missing here counts as Untouched. Changed sets the status and, for stage-routed types,
         * the stage; Removed deletes the card; Untouched leaves everything as is. No entry sets
         * keep to true, so every Changed outcome clears the card's actions except where act
         * supplies new ones for reject.
         */
        val OUTCOMES: Map<String, Outcome> = mapOf(
            "approve" to Outcome.Changed("posted", "Approved and posted"),
            "confirm_by_phone" to Outcome.Changed("approved", "Recorded as confirmed"),
            "record_promise" to Outcome.Changed("done", "Promise recorded"),
            "correct" to Outcome.Changed("awaiting_approval", "Correction saved"),
            "looks_right" to Outcome.Changed("awaiting_approval", "Checked"),
            "edit" to Outcome.Changed("awaiting_approval", "Edit saved"),
            "save" to Outcome.Changed("info", "Saved"),
            "reject" to Outcome.Changed("rejected", "Rejected"),
            "restore" to Outcome.Changed("needs_review", "Restored"),
            "discard" to Outcome.Changed("rejected", "Discarded"),
            "reverse" to Outcome.Changed("rejected", "Reversing entry proposed"),
            "delete" to Outcome.Removed("Deleted"),
            "keep_anyway" to Outcome.Changed("info", "Kept for review", false),
            "dismiss_alert" to Outcome.Changed("info", "Alert dismissed"),
            "dismiss" to Outcome.Removed("Dismissed"),
            "cancel" to Outcome.Untouched,
        )

        // A fresh formatter each time: SimpleDateFormat is not thread-safe.
        val ISO: SimpleDateFormat
            get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

        /**
         * Second precision in UTC with a literal Z, so these strings sort lexically in time order,
         * which the updatedAt sorts rely on; two writes within one second share a value and the
         * feed's id tie-break decides their order.
         */
        fun nowIso(): String = ISO.format(Date())
        /**
         * Uses the device's default time zone, unlike nowIso, so near midnight the two can name
         * different days.
         */
        fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }


    // ── feed & single card ──────────────────────────────────────────────────

    override suspend fun feed(query: FeedQuery): FeedPage {
        pause(250, 900)
        // Runs before any lookup, so a simulated failure leaves nothing changed, and even a
        // single-card lookup can fail.
        maybeFail("The fake server dropped this request")

        // single-card lookup
        query.card?.let { id ->
            val card = cards().firstOrNull { it.id == id }
                ?: throw ApiException(404, "card_not_found", "No such card in this company")
            // A card lookup skips every other filter and paging: the page holds just that card,
            // there is no next cursor and hasMore is false, while counts still cover all stored
            // cards.
            return FeedPage(listOf(card), null, false, stageCounts())
        }

        // Conversation feeds are synthesized instead of read from the stored cards.
        if (query.types == listOf("conversation")) {
            val all = synthesizeConversations()
            // The cursor is a plain offset; a missing or non-numeric one starts at 0. With 25
            // conversations, limit 10 and cursor "20", the page has 5 cards, next is null and
            // hasMore is false.
            val from = query.cursor?.toIntOrNull() ?: 0
            val page = all.drop(from).take(query.limit)
            val next = (from + page.size).takeIf { from + page.size < all.size }?.toString()
            return FeedPage(page, next, from + page.size < all.size, stageCounts())
        }

        // resolve the date range before filtering
        val period = resolvePeriod(query)
        val qActive = query.q != null
        val dateActive = period != null

        // Empty types, stage and cardIds lists put no constraint on that field. A card without a
        // bill_date passes the period and from/to checks, because the let yields null and null !=
        // false holds. from and to are compared as strings, which matches date order for
        // yyyy-MM-dd. The result is sorted newest updatedAt first with id descending as tie-break,
        // so offsets stay stable between pages while nothing changes.
        var list = cards().filter { card ->
            (query.types.isEmpty() || card.type in query.types) &&
                // company cards only ride along when asked for explicitly
                (card.type != "company" || "company" in query.types) &&
                (query.stage.isEmpty() || card.stage in query.stage) &&
                (query.cardIds.isEmpty() || card.id in query.cardIds) &&
                (query.session == null || card.sessionId == query.session) &&
                // `conversation` scopes answers to their thread (FeedQuery.conversation)
                (query.conversation == null ||
                    card.type != "answer" || conversationIdOf(card) == query.conversation) &&
                // bill batches are not matched against q or the period; they are recomputed below
                (!qActive || card.type == "bill_batch" || matchesQuery(card, query.q!!)) &&
                // dated cards must fall within the period
                (!dateActive || card.type == "bill_batch" || billDate(card)?.let { contains(period!!, it) } != false) &&
                matchesSections(card, query.filters) &&
                (query.from == null || billDate(card)?.let { it >= query.from!! } != false) &&
                (query.to == null || billDate(card)?.let { it <= query.to!! } != false)
        }.sortedWith(compareByDescending<Card> { it.updatedAt }.thenByDescending { it.id })

        // while searching or date-filtered, bill batches are recomputed from the matching bill summaries of their stage
        if (qActive || dateActive) {
            // Each batch is rebuilt from the summaries that survived every filter above, not just
            // q and period. If types leaves bill_summary out, the list holds no summaries and the
            // batch is rebuilt with a count of 0 and a 0.00 total.
            list = list.map { card ->
                if (card.type != "bill_batch") card
                else recomputeBillBatch(card, list.filter { it.type == "bill_summary" && it.stage == card.stage }, query)
            }
        }

        // bill batches take their sections from all bill summaries of their stage
        val shaped = list.map { card ->
            if (card.type != "bill_batch") card
            else withSections(card, cards().filter { it.type == "bill_summary" && it.stage == card.stage }, query.filters)
        }

        // Same offset paging as the conversation path: with 12 shaped cards, limit 5 and cursor
        // "10", the page holds 2 cards and hasMore is false.
        val from = query.cursor?.toIntOrNull() ?: 0
        val page = shaped.drop(from).take(query.limit)
        val next = (from + page.size).takeIf { from + page.size < shaped.size }?.toString()

        // counts always covers every card, whatever the filters.
        return FeedPage(
            cards = page,
            nextCursor = next,
            hasMore = from + page.size < shaped.size,
            counts = stageCounts(),
            // while searching or date-filtered, the filtered set is counted as well
            filteredCounts = if (qActive || dateActive) filteredStageCounts(qActive, query.q, period) else null,
        )
    }

    /**
     * Answer cards without a conversation_id, or with JSON null there, are grouped under the run
     * id taken from their "answer:<runId>" card id, the same id askFake uses when it starts a new
     * conversation.
     */
    private fun conversationIdOf(card: Card): String =
        (card.body["conversation_id"] as? JsonPrimitive)?.contentOrNullSafe()
            ?: card.id.removePrefix("answer:")


    /** For each conversation_id in answer cards, synthesize one conversation card
     *  aggregating count + first question as title + recent activity. */
    private suspend fun synthesizeConversations(): List<Card> {
        // Built fresh on every conversation query from the stored answer cards, so a conversation
        // appears as soon as its first answer card is stored, and nothing is written to the list.
        val answers = cards().filter { it.type == "answer" }
        val grouped = answers.groupBy { conversationIdOf(it) }
        return grouped.map { (cid, group) ->
            val sorted = group.sortedBy { (it.body["asked_at"] as? JsonPrimitive)?.contentOrNullSafe() ?: it.updatedAt }
            val first = sorted.first()
            val last = sorted.last()
            // A question longer than 200 characters is cut to its first 200; a missing question
            // falls back to the answer card's title.
            val firstQuestion = (first.body["question"] as? JsonPrimitive)?.contentOrNullSafe()
                ?.take(200) ?: first.title
            // The id "conversation:<cid>" is the same on every query, so clients can match a
            // refreshed conversation with the one they showed.
            Card(
                id = "conversation:$cid",
                type = "conversation",
                companyId = COMPANIES.first().id,
                title = firstQuestion,
                subtitle = "${sorted.size} question(s)",
                status = "info",
                body = buildJsonObject {
                    put("conversation_id", JsonPrimitive(cid))
                    put("title", JsonPrimitive(firstQuestion))
                    put("turns", JsonPrimitive(sorted.size))
                    // Copies the answer's asked_at element as is when present, otherwise the
                    // card's createdAt or updatedAt.
                    put("started_at", first.body["asked_at"] ?: JsonPrimitive(first.createdAt ?: first.updatedAt))
                    put("last_asked_at", last.body["asked_at"] ?: JsonPrimitive(last.updatedAt))
                },
                createdAt = first.createdAt ?: first.updatedAt,
                updatedAt = last.updatedAt,
            )
        }.sortedByDescending { it.updatedAt }
    }

    /**
     * The first matching case wins: a recognised period keyword, then month, then year, then
     * billFrom and billTo together. An unrecognised period falls through to the later cases. A
     * month or year that does not parse, or a year LocalDate rejects, gives null and stops there,
     * so the feed is not date-filtered rather than failing; billFrom without billTo is ignored
     * here.
     */
    private fun resolvePeriod(query: FeedQuery): Pair<String, String>? {
        val today = LocalDate.now()
        return when {
            query.period == "this_month" -> {
                val ym = YearMonth.from(today); monthRange(ym)
            }
            query.period == "last_month" -> {
                val ym = YearMonth.from(today).minusMonths(1); monthRange(ym)
            }
            query.period == "this_year" -> yearRange(today.year)
            query.month != null -> {
                val ym = runCatching { YearMonth.parse(query.month) }.getOrNull()
                ym?.let { monthRange(it) }
            }
            query.year != null -> {
                runCatching { yearRange(query.year!!.toInt()) }.getOrNull()
            }
            query.billFrom != null && query.billTo != null -> query.billFrom to query.billTo
            else -> null
        }
    }

    /**
     * Inclusive first and last day in yyyy-MM-dd; atEndOfMonth gives the 29th for a leap February
     * and the 28th otherwise.
     */
    private fun monthRange(ym: YearMonth): Pair<String, String> =
        ym.atDay(1).toString() to ym.atEndOfMonth().toString()

    private fun yearRange(y: Int): Pair<String, String> =
        LocalDate.of(y, 1, 1).toString() to LocalDate.of(y, 12, 31).toString()

    /**
     * Inclusive at both ends and purely lexical, so it agrees with date order only for zero-padded
     * yyyy-MM-dd strings like the ones monthRange and yearRange produce.
     */
    private fun contains(range: Pair<String, String>, dateStr: String): Boolean =
        dateStr >= range.first && dateStr <= range.second

    /** Per-stage counts (excluding bill_batch) after applying free-text + period
     *  filters, plus a ready_to_export count equal to the approved count. */
    private suspend fun filteredStageCounts(
        qActive: Boolean, q: String?, period: Pair<String, String>?,
    ): Map<String, Int> {
        // Applies only q and the period, not types, stage, card ids or section filters. With q
        // set, every card that is not a bill summary drops out because matchesQuery rejects it; a
        // card without a bill_date is kept for any period.
        val applicable = cards().filter { it.type != "bill_batch" }.filter { c ->
            (!qActive || matchesQuery(c, q!!)) &&
                (period == null || billDate(c)?.let { contains(period, it) } ?: true)
        }
        // Stages not listed below are counted but never returned, and ready_to_export always
        // equals the APPROVED count.
        val byStage = applicable.groupingBy { it.stage }.eachCount()
        return mapOf(
            "READING"       to (byStage["READING"]       ?: 0),
            "READ_FAILED"   to (byStage["READ_FAILED"]   ?: 0),
            "TO_CHECK"      to (byStage["TO_CHECK"]      ?: 0),
            "TO_APPROVE"    to (byStage["TO_APPROVE"]    ?: 0),
            "APPROVED"      to (byStage["APPROVED"]      ?: 0),
            "REJECTED"      to (byStage["REJECTED"]      ?: 0),
            "ready_to_export" to (byStage["APPROVED"] ?: 0),
        )
    }

    /**
     * Keeps the caller's order and any duplicates; an empty result turns section filtering off.
     */
    private fun sectionsUnderstood(filters: List<String>): List<String> =
        filters.filter { it in KNOWN_SECTIONS }

    /** Only bill_summary cards are filtered by sections; other cards pass through.
     *  If no understood sections remain, no filtering is applied. */
    private fun matchesSections(card: Card, filters: List<String>): Boolean {
        if (card.type != "bill_summary") return true
        val understood = sectionsUnderstood(filters)
        if (understood.isEmpty()) return true
        // Group by prefix, OR within group, AND across groups.
        val byGroup = understood.groupBy { it.substringBefore(':') }
        // Example: filters payment:paid, payment:unpaid and reimbursement:reimbursed keep a
        // summary whose payment state is PAID or UNPAID and whose claim status is REIMBURSED.
        return byGroup.all { (_, values) -> values.any { filter -> inSection(card, filter) } }
    }

    /**
     * A missing payment, claim or status object reads as null, so a bill with none of them matches
     * only the not_sent option. to_reimburse needs a staff payer and some claim status other than
     * REIMBURSED, so a staff-paid bill with no claim matches neither reimbursement option.
     */
    private fun inSection(card: Card, filter: String): Boolean {
        val payment = card.body["payment"] as? JsonObject
        val claim = card.body["claim"] as? JsonObject
        val odoo = card.body["odoo"] as? JsonObject
        val odooStatus = (odoo?.get("status") as? JsonPrimitive)?.contentOrNullSafe()
        val paymentState = (payment?.get("state") as? JsonPrimitive)?.contentOrNullSafe()
        val paymentBy = (payment?.get("by") as? JsonPrimitive)?.contentOrNullSafe()
        val claimStatus = (claim?.get("status") as? JsonPrimitive)?.contentOrNullSafe()
        return when (filter) {
            "payment:paid"             -> paymentState == "PAID"
            "payment:unpaid"           -> paymentState == "UNPAID"
            "reimbursement:reimbursed" -> claimStatus == "REIMBURSED"
            "reimbursement:to_reimburse" ->
                paymentBy == "staff" && claimStatus != null && claimStatus != "REIMBURSED"
            "odoo:sent"                -> odooStatus == "sent" || odooStatus == "linked"
            "odoo:not_sent"            -> odooStatus == null
            "odoo:failed"              -> odooStatus == "failed"
            else                       -> true
        }
    }

    /**
     * Fills in each feed section option's matching count over [bills] and whether it is active,
     * along with the active filters and how many bills match the current [filters].
     */
    private fun withSections(card: Card, bills: List<Card>, filters: List<String>): Card {
        // Each option is counted with the active filters of the other groups plus this option
        // alone. Example: with payment:paid and reimbursement:reimbursed active, the
        // payment:unpaid option counts bills that are UNPAID and REIMBURSED. A section without an
        // options array gets an empty one, and matched and selectable both hold the count under
        // the current filters.
        val sections = card.body["sections"] as? JsonArray ?: return card
        val understood = sectionsUnderstood(filters)
        val selectable = bills.count { matchesSections(it, filters) }
        val newSections = JsonArray(sections.map { element ->
                        val section = element as? JsonObject ?: return@map element
                        // A section without a key gets an empty one, so none of the active filters
                        // counts as its own group and all of them apply to its options.
                        val key = (section["key"] as? JsonPrimitive)?.contentOrNullSafe().orEmpty()
                        val others = understood.filter { it.substringBefore(':') != key }
                        val options = (section["options"] as? JsonArray).orEmpty()
                        val newOptions = JsonArray(options.map { opt ->
                                        val o = opt as? JsonObject ?: return@map opt
                                        val value = (o["value"] as? JsonPrimitive)?.contentOrNullSafe().orEmpty()
                                        val n = bills.count { matchesSections(it, others + value) }
                                        JsonObject(o.toMutableMap().apply {
                                                    put("count", JsonPrimitive(n)); put("active", JsonPrimitive(value in understood))
                                                })
                                    })
                        JsonObject(section.toMutableMap().apply { put("options", newOptions) })
                    })
        return card.copy(body = JsonObject(card.body.toMutableMap().apply {
                    put("sections", newSections)
                    put("active", JsonArray(understood.map { JsonPrimitive(it) }))
                    put("matched", JsonPrimitive(selectable))
                    put("selectable", JsonPrimitive(selectable))
                }))
    }

    /**
     * Rebuilds a bill_batch from the given bills: the total/count and the first few preview
     * bills follow that set, the title names the action over how many, and the query's filter
     * is copied into the body.
     */
    private fun recomputeBillBatch(card: Card, bills: List<Card>, query: FeedQuery): Card {
        // Worked example: two bills of 1000.00 and 250.5 sum to 1250.50, giving the subtitle "LKR
        // 1,250.50 in total" when the first bill is in LKR. The currency comes from the first bill
        // only, or LKR when there are none. Bills whose amount is missing or not a number add
        // nothing to the total but still count in count and ready.
        val currency = bills.firstOrNull()?.let { billCurrency(it) } ?: "LKR"
        val total = bills.mapNotNull { billTotalAmount(it) }.fold(BigDecimal.ZERO) { acc, a -> acc + a }
        // The stage comes from the batch body, not the card's stage field; a missing stage gives
        // an empty string and the Approve wording.
        val stage = (card.body["stage"] as? JsonPrimitive)?.contentOrNullSafe().orEmpty()
        // The title names the next action and how many bills it covers.
        val verb = if (stage == "APPROVED") "Export" else "Approve"
        // One bill reads "this 1 bill", any other count "these N", so an approved batch of 3 is
        // titled "Export these 3".
        val scope = if (bills.size == 1) "this 1 bill" else "these ${bills.size}"
        return card.copy(
            title = "$verb $scope",
            subtitle = "$currency ${formatAmountFake(total)} in total",
            body = buildJsonObject {
                put("stage", JsonPrimitive(stage))
                put("count", JsonPrimitive(bills.size))
                put("total", buildJsonObject {
                    put("amount", JsonPrimitive(total.toPlainString()))
                    put("currency", JsonPrimitive(currency))
                })
                // ready and ready_total simply repeat count and total here.
                put("ready", JsonPrimitive(bills.size))
                put("ready_total", buildJsonObject {
                    put("amount", JsonPrimitive(total.toPlainString()))
                    put("currency", JsonPrimitive(currency))
                })
                // Only the first three bills in the given order are previewed, which in feed is
                // newest first; a bill without an amount shows "0.00" and one without a currency
                // shows the batch currency.
                put("bills", JsonArray(bills.take(3).map { b ->
                    buildJsonObject {
                        put("card_id", JsonPrimitive(b.id))
                        put("vendor", JsonPrimitive(billVendor(b)))
                        put("total", buildJsonObject {
                            put("amount", JsonPrimitive(billTotalAmount(b)?.toPlainString() ?: "0.00"))
                            put("currency", JsonPrimitive(billCurrency(b) ?: currency))
                        })
                    }
                }))
                // Only q, billFrom and billTo are echoed, each as JSON null when absent.
                put("filter", buildJsonObject {
                    put("q", query.q?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("bill_from", query.billFrom?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("bill_to", query.billTo?.let { JsonPrimitive(it) } ?: JsonNull)
                })
            },
        )
    }

    /**
     * Falls back to the card title when the body has no vendor name.
     */
    private fun billVendor(card: Card): String =
        ((card.body["vendor"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNullSafe() ?: card.title

    /**
     * Null when the amount is missing, JSON null or not a valid decimal, so callers can skip it or
     * default it.
     */
    private fun billTotalAmount(card: Card): BigDecimal? =
        ((card.body["total"] as? JsonObject)?.get("amount") as? JsonPrimitive)?.contentOrNullSafe()?.toBigDecimalOrNull()

    private fun billCurrency(card: Card): String? =
        ((card.body["total"] as? JsonObject)?.get("currency") as? JsonPrimitive)?.contentOrNullSafe()

    /**
     * Example: -1234567.891 rounds half up to -1234567.89; the integer digits without the sign,
     * reversed, chunk into 765, 432 and 1, which joined and reversed back give 1,234,567, so the
     * result is "-1,234,567.89".
     */
    private fun formatAmountFake(amount: BigDecimal): String {
        val plain = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
        val (int, frac) = plain.substringBefore('.') to plain.substringAfter('.')
        val grouped = int.removePrefix("-").reversed().chunked(3).joinToString(",").reversed()
        return (if (int.startsWith("-")) "-" else "") + grouped + "." + frac
    }

    /**
     * Whether a bill summary's vendor name, bill number or a line description contains the
     * trimmed query, ignoring case. An empty query matches every bill summary.
     */
    private fun matchesQuery(card: Card, q: String): Boolean {
        // Every other card type fails, so while q is set the feed keeps only matching bill
        // summaries and bill batches. A q of spaces is still active: it trims to empty and lets
        // every summary through, but other types are still dropped.
        if (card.type != "bill_summary") return false
        val vendor = ((card.body["vendor"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNullSafe()
        val number = (card.body["bill_number"] as? JsonPrimitive)?.contentOrNullSafe()
        val items = (card.body["lines"] as? JsonArray).orEmpty()
            .mapNotNull { ((it as? JsonObject)?.get("description") as? JsonPrimitive) }
            .mapNotNull { it.contentOrNullSafe() }
        // lowercase() is locale-independent, so the match does not vary with the device language.
        val needle = q.trim().lowercase()
        return needle.isEmpty() ||
            (vendor?.lowercase()?.contains(needle) == true) ||
            (number?.lowercase()?.contains(needle) == true) ||
            items.any { it.lowercase().contains(needle) }
    }

    /** The card's `bill_date`, or null. */
    private fun billDate(card: Card): String? = (card.body["bill_date"] as? JsonPrimitive)?.contentOrNullSafe()

    /** The `read_by.tier` of a card, or null when absent. */
    private fun readByTier(card: Card): String? =
        ((card.body["read_by"] as? JsonObject)?.get("tier") as? JsonPrimitive)?.contentOrNullSafe()


    // ---- Action dispatch ---------------------------------------------------

    /** The live stream. */
    private val updates = MutableSharedFlow<FeedEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Order of checks: latency, random failure, card lookup (404), then whether the card currently
     * offers the action and whether it is enabled (422 each). Only after that do the dedicated
     * handlers and finally OUTCOMES run, so a simulated failure or a refusal never changes a card.
     */
    override suspend fun act(request: ActionRequest, idempotencyKey: String): ActionResult {
        pause(fastMs = 400, slowMs = 1200)
        maybeFail("The fake server refused this action")
        // The live list: the removal and notice insert below go straight into it rather than
        // through replaceCard.
        val items = cards()
        // The card is found, and later removed or replaced, by id: a background job's insert may
        // shift any index meanwhile.
        val card = items.firstOrNull { it.id == request.cardId }
            ?: throw ApiException(404, "card_not_found", "No such card in this company")
        // The action must be in the card's current list, so repeating one after its outcome
        // cleared the actions gets action_not_offered.
        val action = card.actions.firstOrNull { it.id == request.actionId }
            ?: throw ApiException(422, "action_not_offered", "This card does not offer that action")
        if (action.disabled) {
            throw ApiException(422, "action_not_offered", action.disabledReason ?: "That action is not offered")
        }

        // Actions with their own fake handlers, checked in this order.
        when {
            // "ask" is handled on any card type that offers it; "stop" is special only on answer
            // cards, so on other cards it falls through to OUTCOMES, where it has no entry and
            // does nothing.
            request.actionId == "ask" -> return askFake(request.payload)
            card.type == "answer" && request.actionId == "stop" -> return stopAskFake(card)
            card.type == "import" && request.actionId == "read_pages" ->
                return readPagesFake(card, request.payload)
            card.type == "import" && request.actionId == "discard" -> return discardImportFake(card)
            request.actionId == "undo_approval" -> return undoApprovalFake(card, request.payload)
        }

        // A bill still being read can be cancelled.
        if (card.type == "bill_summary" && card.stage == "READING" && request.actionId == "cancel") {
            return cancelReadFake(card)
        }
        // A bill whose read failed can be rescanned or kept for later.
        if (card.type == "bill_summary" && card.stage == "READ_FAILED") {
            // Other actions on a failed read, such as delete, fall through to OUTCOMES, which
            // removes the card.
            if (request.actionId == "rescan") return rescanFake(card)
            if (request.actionId == "keep_for_later") return keepForLaterFake(card)
        }

        // An action id without an entry does nothing but still reports "applied".
        val outcome = OUTCOMES[request.actionId] ?: Outcome.Untouched

        when (outcome) {
            is Outcome.Removed -> {
                // Removed by id, so a background insert shifting indexes cannot remove the wrong
                // card; the result carries no cards, and only the event tells listeners.
                items.removeIf { it.id == card.id }
                updates.tryEmit(FeedEvent.Removed(card.id))
                return ActionResult(status = "applied", message = outcome.message)
            }

            is Outcome.Untouched -> return ActionResult(
                status = "applied",
                message = "\"${action.label}\" does nothing in Fake mode.",
            )

            is Outcome.Changed -> {
                // Payload values land in matching body fields before the stage and rejection are
                // added.
                val body = applyPayload(card.body, request.payload)
                // For bill_summary and review_needed cards the body also gets the new stage and
                // rejection record. Example: reject sets status rejected, stage REJECTED and a
                // rejection entry; restore sets needs_review, stage TO_CHECK and drops the
                // rejection; save maps status info to no stage, so the stage stays. Other card
                // types keep their body's stage as is.
                val updated = card.copy(
                    status = outcome.status,
                    body = if (card.type in STAGE_ROUTED_TYPES) {
                        withRejection(
                            withStage(body, stageForAction(request.actionId, outcome.status)),
                            request.actionId,
                            request.payload,
                        )
                    } else {
                        body
                    },
                    actions = if (request.actionId == "reject") {
                        // A rejected card offers only Restore and Delete, which lead back through
                        // OUTCOMES to restore and delete.
                        aoaJson.decodeFromString<List<CardAction>>(
                            """
                            [{"id":"restore","label":"Restore","style":"secondary"},
                             {"id":"delete","label":"Delete","style":"destructive",
                              "confirm":{"title":"Delete this bill?"}}]
                        """,
                        )
                    } else {
                        // With the current table this is always an empty list, so after these
                        // actions the card offers nothing further.
                        outcome.keepActions(card)
                    },
                    updatedAt = nowIso(),
                )
                // The list is updated before the event goes out, so a client that refetches on the
                // event already sees the change.
                replaceCard(updated)
                updates.tryEmit(FeedEvent.Upsert(updated))

                // When the outcome carries a notice, a notice card joins the top of the feed.
                val notice = outcome.notice?.let { title ->
                    noticeCard(
                        title = title,
                        message = "Fake mode: nothing was written to any books.",
                        severity = if (outcome.status == "rejected") "warning" else "success",
                    ).also { minted ->
                        items.add(0, minted)
                        updates.tryEmit(FeedEvent.Upsert(minted))
                    }
                }

                // The message repeats the notice title, and the cards list holds the changed card
                // followed by the notice.
                return ActionResult(
                    status = "applied",
                    message = outcome.notice,
                    cards = listOfNotNull(updated, notice),
                )
            }
        }
    }

    /** Card counts per stage, plus the tab totals, from the stored cards. */
    private suspend fun stageCounts(): Map<String, Int> {
        // bill_batch cards are left out so they do not double the bills they summarise. Example:
        // two TO_CHECK summaries read at tier local and one at tier commercial give scanned_local
        // 2 and scanned_paid 1. needs_attention counts over all stored cards and needs stage
        // TO_CHECK plus one of the three statuses; ready_to_export repeats the APPROVED count.
        val standalone = cards().filter { it.type != "bill_batch" }
        val counts = standalone.groupingBy { it.stage }.eachCount()
        val stages = listOf("READING", "READ_FAILED", "TO_CHECK", "TO_APPROVE", "APPROVED", "REJECTED")
        val byStage = stages.associateWith { counts[it] ?: 0 }
        val tabFacts = mapOf(
            "needs_attention" to cards().count {
                it.stage == "TO_CHECK" && it.status in setOf("needs_review", "blocked", "failed")
            },
            "ready_to_export" to (counts["APPROVED"] ?: 0),
            "scanned_reading" to (counts["READING"] ?: 0),
            // Split by read tier among the cards waiting to be checked.
            "scanned_local" to standalone.count { it.stage == "TO_CHECK" && readByTier(it) == "local" },
            "scanned_paid" to standalone.count { it.stage == "TO_CHECK" && readByTier(it) == "commercial" },
        )
        // None of the tab keys equals a stage name, so the union keeps every value.
        return byStage + tabFacts
    }

    override suspend fun upload(
        upload: DocumentUpload,
        idempotencyKey: String,
    ): DocumentAccepted {
        pause(600, 1800)
        maybeFail("The fake server could not take the upload")
        // PDFs become an import card that later offers read_pages; every other media type becomes
        // a processing bill summary that ripen completes.
        if (upload.mediaType == "application/pdf") return importFake(upload)
        val documentId = UUID.randomUUID().toString()
        val card = processingCard(documentId, upload.sessionId)
        cards().add(0, card)
        updates.tryEmit(FeedEvent.Upsert(card))
        // A UUID without hyphens has 32 characters, so repeating it gives exactly 64 and take(64)
        // keeps both copies.
        return DocumentAccepted(
            documentId = documentId,
            status = "stored",
            // A 64-character stand-in digest built from the document id.
            sha256 = documentId.replace("-", "").repeat(2).take(64),
            mediaType = upload.mediaType,
            sizeBytes = upload.file.length(),
            imageUrl = "/documents/$documentId/image?page=1",
            cards = listOf(card),
        )
    }

    /**
     * updates has no replay, so a collector only sees events emitted after it subscribes; tryEmit
     * never suspends, so with no collectors events are lost and past 64 buffered the oldest are
     * dropped. Each collector runs its own ripen loop, which is cancelled with it. Removed and
     * other non-upsert events pass the session filter, as do upserts of cards with no session.
     */
    override fun events(session: String?): Flow<FeedEvent> =
        flow {
            emit(FeedEvent.Connected)
            // Finish processing cards in the background while relaying every update.
            coroutineScope {
                launch { ripen() }
                // A shared flow never completes, so this keeps the scope alive until the collector
                // is cancelled. Only upserts whose card belongs to another session are dropped.
                updates
                    .filter { event ->
                        session == null || event !is FeedEvent.Upsert ||
                            event.card.sessionId.let { it == null || it == session }
                    }
                    .collect { emit(it) }
            }
        }

    /**
     * Runs only while at least one events collector is active, so without one an uploaded bill
     * stays processing; with two collectors two loops may each rewrite the same card.
     */
    private suspend fun ripen() {
        // Every four seconds, finish reading any card that is still processing.
        while (true) {
            delay(RIPEN_AFTER_MS)
            // The loop reads a copy and writes each read card back by its id into the live list.
            cards().toList().forEach { card ->
                // Only bills are read here; imports and answers finish on their own.
                if (card.type != "bill_summary" || card.status != "processing") return@forEach
                // The body is replaced wholesale by the canned read, so reading and any other
                // field of the old body are gone; the new body's stage TO_APPROVE matches the
                // awaiting_approval status.
                val updated = card.copy(
                    title = "Fake vendor — LKR 3,650.00",
                    subtitle = "Read in Fake mode · ${today()}",
                    status = "awaiting_approval",
                    body = readBillBody(card),
                    actions = aoaJson.decodeFromString<List<CardAction>>(
                        """
            [{"id":"approve","label":"Approve","style":"primary",
              "confirm":{"title":"Post this bill to the books?","body":"LKR 3,650.00 · Fake vendor",
                         "confirm_label":"Post"}},
             {"id":"edit","label":"Edit","style":"secondary",
              "input_schema":{"type":"object","properties":{
                 "vendor_name":{"type":"string"},
                 "total":{"type":"string","pattern":"^-?[0-9]{1,16}(\\.[0-9]{1,2})?$"}}}},
             {"id":"reject","label":"Reject","style":"destructive",
              "input_schema":{"type":"object","required":["reason"],
                 "properties":{"reason":{"type":"string","maxLength":300}}}}]
        """,
                    ),
                    confidence = 0.91,
                    updatedAt = nowIso(),
                )
                replaceCard(updated)
                updates.tryEmit(FeedEvent.Upsert(updated))
            }
        }
    }

    private suspend fun pause(
        fastMs: Int,
        slowMs: Int,
    ) {
        // nextInt's upper bound is exclusive, so pause(60, 200) sleeps 60 to 199 ms, and fastMs
        // must stay below slowMs or nextInt throws. With slow false there is no delay at all.
        if (slow) delay(random.nextInt(fastMs, slowMs).toLong())
    }

    private fun maybeFail(message: String) {
        // nextDouble lies in [0, 1), so 0.12 fails about one call in eight, 0 or less never fails
        // and 1 or more always fails. failureRate is a var and can change between calls.
        if (failureRate > 0 && random.nextDouble() < failureRate) throw NetworkUnreachable("$message. Pull to try again.")
    }

    /**
     * Sets the `value` of each entry in the body's `fields` whose `name` has a value in [payload];
     * no schema validation.
     */
    private fun applyPayload(
        body: JsonObject,
        payload: JsonObject?,
    ): JsonObject {
        if (payload.isNullOrEmpty()) return body
        val fields = body["fields"] as? JsonArray ?: return body
        val updated =
            JsonArray(
                fields.map { element ->
                    val field = element.jsonObject
                    // Each field must be a JSON object whose name, if present, is a primitive, or
                    // jsonObject and jsonPrimitive throw. Example: fields [{name: "total", value:
                    // "0"}] with payload {"total": "3650.00"} keeps the field and sets its value
                    // to "3650.00"; payload keys naming no field are ignored.
                    val name = field["name"]?.jsonPrimitive?.contentOrNullSafe()
                    val value = name?.let { payload[it] }
                    if (value != null) JsonObject(field + ("value" to value)) else element
                },
            )
        return JsonObject(body + ("fields" to updated))
    }

    /**
     * Each notice gets a random id, so it is always inserted as a new card; its single dismiss
     * action removes it through OUTCOMES. Warning severity maps to status info, any other severity
     * to done.
     */
    private fun noticeCard(
        title: String,
        message: String,
        severity: String,
    ): Card =
        Card(
            id = "notice:fake.${UUID.randomUUID()}",
            type = "notice",
            companyId = COMPANIES.first().id,
            title = title,
            status = if (severity == "warning") "info" else "done",
            body =
                buildJsonObject {
                    put("severity", JsonPrimitive(severity))
                    put("message", JsonPrimitive(message))
                    put("dismissible", JsonPrimitive(true))
                },
            actions =
                aoaJson.decodeFromString<List<CardAction>>(
                    """[{"id":"dismiss","label":"Dismiss","style":"link"}]""",
                ),
            createdAt = nowIso(),
            updatedAt = nowIso(),
        )

    private suspend fun askFake(payload: JsonObject?): ActionResult {
        // The question is trimmed, and an empty one is refused with 422 before any card is stored.
        val question = (payload?.get("question") as? JsonPrimitive)?.contentOrNullSafe()?.trim().orEmpty()
        if (question.isEmpty()) {
            throw ApiException(422, "invalid_payload", "A question is needed")
        }
        // The run id names both the answer card and its job, which is how stopAskFake finds the
        // job to cancel.
        val runId = UUID.randomUUID().toString()
        // Reuses the caller's conversation id when one is given, otherwise
        // the run id starts a new conversation.
        val conversationId = (payload?.get("conversation_id") as? JsonPrimitive)
            ?.contentOrNullSafe()?.ifBlank { null } ?: runId
        // A crude script check: Sinhala first, then Tamil, else English.
        val language = when {
            question.any { it in '\u0D80'..'\u0DFF' } -> "si"
            question.any { it in '\u0B80'..'\u0BFF' } -> "ta"
            else -> "en"
        }
        val askedAt = nowIso()
        val card = Card(
            id = "answer:$runId",
            type = "answer",
            companyId = COMPANIES.first().id,
            title = question,
            locale = language,
            status = "processing",
            body = buildJsonObject {
                put("question", question)
                put("language", language)
                put("status", "pending")
                put("asked_at", askedAt)
                put("conversation_id", conversationId)
            },
            actions = aoaJson.decodeFromString("""[{"id":"stop","label":"Stop","style":"secondary"}]"""),
            createdAt = askedAt,
            updatedAt = askedAt,
        )
        cards().add(0, card)
        updates.tryEmit(FeedEvent.Upsert(card))

        // Worked timing: the fixed text before the question is 53 characters, so "Total?" makes a
        // 59-character answer sent as deltas of 24, 24 and 11, and the card is answered after 700
        // + 900 + 700 + 3 × 150 = 2750 ms. backgroundScope uses a SupervisorJob, so one failing
        // job does not cancel the others.
        val job = backgroundScope.launch {
            // No real connection here, just the messenger look: the dots,
            // a step or two, then the answer filling in piece by piece.
            updates.tryEmit(FeedEvent.AskTyping(runId = runId, messageId = runId))
            delay(700)
            updates.tryEmit(FeedEvent.AskStep(runId = runId, stepName = "Looking at the bills"))
            delay(900)
            updates.tryEmit(FeedEvent.AskStep(runId = runId, stepName = "Adding it up"))
            delay(700)
            val text = "This is Fake mode, so nothing was actually added up: $question"
            for (piece in text.chunked(24)) {
                updates.tryEmit(FeedEvent.AskTextDelta(messageId = runId, delta = piece))
                delay(150)
            }
            // Built from the card as it was when asked, so it overwrites whatever the stored
            // answer card became meanwhile; with no actions left, Stop is no longer offered.
            val answered = card.copy(
                status = "done",
                body = buildJsonObject {
                    put("question", question)
                    put("language", language)
                    put("status", "answered")
                    put("text", text)
                    put("asked_at", card.body["asked_at"] ?: JsonPrimitive(nowIso()))
                    put("answered_at", nowIso())
                    put("conversation_id", conversationId)
                },
                actions = emptyList(),
                updatedAt = nowIso(),
            )
            replaceCard(answered)
            updates.tryEmit(FeedEvent.Upsert(answered))
            runningAskJobs.remove(runId)
        }
        runningAskJobs[runId] = job
        // Returns at once with status queued; the answer arrives only through events.
        return ActionResult(status = "queued", cards = listOf(card))
    }

    private suspend fun stopAskFake(card: Card): ActionResult {
        // Cancels the running answer, if any, and marks the card as stopped.
        val runId = card.id.removePrefix("answer:")
        // If the job already finished, remove returns null and nothing is cancelled, but the
        // answered card no longer offers stop, so act refuses such a request before this point.
        runningAskJobs.remove(runId)?.cancel()
        val stopped = card.copy(
            status = "done",
            body = JsonObject(card.body + mapOf(
                "status" to JsonPrimitive("stopped"),
                "text" to JsonPrimitive("Stopped before it finished."),
            )),
            actions = emptyList(),
            updatedAt = nowIso(),
        )
        replaceCard(stopped)
        updates.tryEmit(FeedEvent.Upsert(stopped))
        return ActionResult(status = "applied", cards = listOf(stopped))
    }


    private suspend fun readPagesFake(card: Card, payload: JsonObject?): ActionResult {
        // groups must be a JSON array or the request fails with 422. Inner entries that are not
        // arrays become empty groups, and page numbers that are not integers are dropped;
        // {"groups": [[1, 2], [3]]} gives two groups and later "bills": 2.
        val groups = (payload?.get("groups") as? JsonArray)
            ?.map { group -> (group as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() } ?: emptyList() }
            ?: throw ApiException(422, "invalid_payload", "How the pages group is needed")
        // Present only when the import came from an upload with a session, and only then is a
        // session summary produced.
        val sessionId = (card.body["session_id"] as? JsonPrimitive)?.contentOrNullSafe()

        // Stored and returned as reading at once; the background job flips it to done 1200 ms
        // later.
        val processing = card.copy(
            status = "processing",
            body = withGroups(withStatus(card.body, "reading"), groups),
            updatedAt = nowIso(),
        )
        replaceCard(processing)
        updates.tryEmit(FeedEvent.Upsert(processing))
        backgroundScope.launch {
            delay(1200)
            val done = processing.copy(
                status = "done",
                body = JsonObject(withStatus(processing.body, "done") + ("bills" to JsonPrimitive(groups.size)) + ("duplicates" to JsonPrimitive(0))),
                updatedAt = nowIso(),
            )
            replaceCard(done)
            updates.tryEmit(FeedEvent.Upsert(done))

            // Once reading is done, the import's summary card is put at the top of the feed.
            val sid = sessionId ?: return@launch
            // The id is fixed per session, so reading another import in the same session replaces
            // this summary instead of adding a second one; every count here is the number of
            // groups.
            val summary = Card(
                id = "session_summary:$sid",
                type = "session_summary",
                companyId = COMPANIES.first().id,
                title = "Import finished",
                status = "done",
                body = buildJsonObject {
                    put("session_id", JsonPrimitive(sid))
                    put("scanned", JsonPrimitive(groups.size))
                    put("bills", JsonPrimitive(groups.size))
                    put("still_reading", JsonPrimitive(0))
                    put("to_check", JsonPrimitive(groups.size))
                    put("needs_attention", JsonPrimitive(0))
                    put("duplicates", JsonPrimitive(0))
                },
                createdAt = nowIso(),
                updatedAt = nowIso(),
                sessionId = sid,
            )
            replaceCard(summary)
            updates.tryEmit(FeedEvent.Upsert(summary))
        }
        return ActionResult("applied", "Reading these bills", listOf(processing))
    }

    // Puts an approved card back to awaiting approval; a non-blank reason is required.
    private suspend fun undoApprovalFake(card: Card, payload: JsonObject?): ActionResult {
        // A missing, JSON null or blank reason is refused with 422. The status becomes
        // awaiting_approval and stage-routed cards move to TO_APPROVE; the card's actions are left
        // as they were.
        val reason = (payload?.get("reason") as? JsonPrimitive)?.contentOrNullSafe()?.trim()
        if (reason.isNullOrEmpty()) throw ApiException(422, "invalid_payload", "A reason is needed")
        val returned = card.copy(
            status = "awaiting_approval",
            body = if (card.type in STAGE_ROUTED_TYPES) withStage(card.body, stageFor("awaiting_approval"))
                   else card.body,
            updatedAt = nowIso(),
        )
        replaceCard(returned)
        updates.tryEmit(FeedEvent.Upsert(returned))
        return ActionResult("applied", "Approval undone: $reason", listOf(returned))
    }

    // Marks the import card as discarded.
    private suspend fun discardImportFake(card: Card): ActionResult {
        // Only the status and the body status change; the card keeps its actions and stays in the
        // list.
        val discarded = card.copy(
            status = "info",
            body = withStatus(card.body, "discarded"),
            updatedAt = nowIso(),
        )
        replaceCard(discarded)
        updates.tryEmit(FeedEvent.Upsert(discarded))
        return ActionResult("applied", "Discarded. Nothing from it was read.", listOf(discarded))
    }


    // ---------- Actions ----------

    /** Stop the read: the card fails with a "cancelled" reason and offers
     * Keep for later / Discard / Read again. */
    private suspend fun cancelReadFake(card: Card): ActionResult {
        val now = nowIso()
        // The stage moves to READ_FAILED and the reading progress is dropped, so act now routes
        // keep_for_later and rescan on this card to their handlers and delete to OUTCOMES, which
        // removes it.
        val body = withStage(card.body, "READ_FAILED").let {
            val withoutReading = it - "reading"
            JsonObject(withoutReading + ("read_failed" to buildJsonObject {
                put("reason", "cancelled")
                put("stopped", "asking")
                put("message", "Stopped. Discard this bill, or keep it for later.")
            }))
        }
        val updated = card.copy(
            status = "failed",
            body = body,
            actions = aoaJson.decodeFromString(ListSerializer(CardAction.serializer()), """
            [{"id":"keep_for_later","label":"Keep for later","style":"primary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}}},
             {"id":"delete","label":"Discard","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,"properties":{}},
              "confirm":{"title":"Delete this bill?",
                         "body":"The photograph and its history are kept; the bill leaves every tab.",
                         "confirm_label":"Delete"}},
             {"id":"rescan","label":"Read again","style":"secondary",
              "input_schema":{"type":"object","additionalProperties":false,
                "properties":{"escalate":{"type":"boolean","title":"Use the stronger model","default":false}}}}]
        """),
            updatedAt = now,
        )
        replaceCard(updated)
        updates.tryEmit(FeedEvent.Upsert(updated))
        return ActionResult("applied", "Stopped.", listOf(updated))
    }

    /** Keep the stopped bill: mark it kept and offer Read again and Delete. */
    private suspend fun keepForLaterFake(card: Card): ActionResult {
        // Merges into the existing read_failed object, or an empty one, so reason and message
        // survive while stopped turns from asking to kept. Status and stage are unchanged, so the
        // card still routes through the READ_FAILED handlers.
        val readFailed = (card.body["read_failed"] as? JsonObject) ?: JsonObject(emptyMap())
        val body = JsonObject(card.body + ("read_failed" to JsonObject(
            readFailed + ("stopped" to JsonPrimitive("kept")) + ("kept_at" to JsonPrimitive(nowIso())))))
        val updated = card.copy(
            body = body,
            actions = aoaJson.decodeFromString(ListSerializer(CardAction.serializer()), """
            [{"id":"rescan","label":"Read again","style":"primary",
              "input_schema":{"type":"object","additionalProperties":false,
                "properties":{"escalate":{"type":"boolean","title":"Use the stronger model","default":false}}}},
             {"id":"delete","label":"Delete","style":"secondary",
              "confirm":{"title":"Delete this bill?"}}]
        """),
            updatedAt = nowIso(),
        )
        replaceCard(updated)
        updates.tryEmit(FeedEvent.Upsert(updated))
        return ActionResult("applied", "Kept for later.", listOf(updated))
    }

    /** Read again: the card goes back to reading with a fresh first attempt
     * and no actions. */
    private suspend fun rescanFake(card: Card): ActionResult {
        // Reading restarts as attempt 1 of 3 and createdAt is reset to now. With status processing
        // the next ripen pass completes it; until then it has no actions, so act refuses every
        // action on it, cancel included.
        val now = nowIso()
        val queued = buildJsonObject {
            put("queued_at", now)
            put("started_at", now)
            put("elapsed_s", 0)
            put("attempt", 1)
            put("max_attempts", 3)
        }
        val updated = card.copy(
            status = "processing",
            body = JsonObject(withStage(card.body, "READING") - "read_failed" + ("reading" to queued)),
            actions = emptyList(),
            updatedAt = now,
            createdAt = now,
        )
        replaceCard(updated)
        updates.tryEmit(FeedEvent.Upsert(updated))
        return ActionResult("applied", "Reading this bill again.", listOf(updated))
    }

    /**
     * Map plus replaces an existing status key rather than adding a second one.
     */
    private fun withStatus(body: JsonObject, status: String): JsonObject = JsonObject(
        body + ("status" to JsonPrimitive(status)),
    )

    /**
     * Stores the groups as nested arrays, such as [[1, 2], [3]], replacing any existing groups
     * key.
     */
    private fun withGroups(body: JsonObject, groups: List<List<Int>>): JsonObject = JsonObject(
        body + ("groups" to JsonArray(groups.map { group ->
            JsonArray(group.map { JsonPrimitive(it) })
        })),
    )

    /** Replaces the card with the same id in place, or puts it first if it is new. */
    suspend fun replaceCard(card: Card) {
        // If several stored cards share the id, each of them is replaced.
        cards().apply {
            // replaceAll swaps it in one step, so an insert by another job cannot shift it onto
            // another card. New cards go to index 0, so the list stays newest first.
            if (any { it.id == card.id }) replaceAll { if (it.id == card.id) card else it } else add(0, card)
        }
    }

    // ---------- Import ----------

    /** The document appears as an import card immediately, then reports
     * progress as its pages render. */
    private suspend fun importFake(upload: DocumentUpload): DocumentAccepted {
        val id = UUID.randomUUID().toString()
        // nextInt's upper bound is exclusive, so a PDF gets 3, 4 or 5 pages.
        val pages = random.nextInt(3, 6)
        var card = Card(
            id = "import:$id",
            type = "import",
            companyId = COMPANIES.first().id,
            title = upload.file.name,
            subtitle = "$pages page(s)",
            status = "processing",
            body = buildJsonObject {
                put("status", "checking")
                put("pages", pages)
                put("progress", buildJsonObject { put("rendered", 0); put("of", pages) })
                upload.sessionId?.let { put("session_id", it) }
            },
            updatedAt = nowIso(),
            createdAt = nowIso(),
            sessionId = upload.sessionId,
        )
        cards().add(0, card)
        updates.tryEmit(FeedEvent.Upsert(card))
        // Each page's progress follows 350 ms after the last and the ready card 300 ms after the
        // final page, so five pages are ready after 2050 ms.
        backgroundScope.launch {
            // If pages is zero or less, no progress is emitted and the ready card has empty
            // page_images and groups.
            for (page in 1..pages) {
                delay(350)
                // card is reassigned on each step, so every progress update builds on the previous
                // body and keeps status checking and session_id.
                card = card.copy(
                    body = JsonObject(
                        card.body + ("progress" to buildJsonObject {
                            put("rendered", JsonPrimitive(page))
                            put("of", JsonPrimitive(pages))
                        }),
                    ),
                    updatedAt = nowIso(),
                )
                replaceCard(card)
                updates.tryEmit(FeedEvent.Upsert(card))
            }

            delay(300)
            // Each page forms its own group, so pages 3 gives [[1],[2],[3]].
            val groups = (1..pages).map { listOf(it) }
            // The ready body is rebuilt from scratch, so session_id has to be put again; its
            // actions offer read_pages, with one group per page as the default, and discard.
            card = card.copy(
                status = "needs_review",
                body = buildJsonObject {
                    put("status", JsonPrimitive("ready"))
                    put("pages", JsonPrimitive(pages))
                    put(
                        "progress",
                        buildJsonObject {
                            put("rendered", JsonPrimitive(pages))
                            put("of", JsonPrimitive(pages))
                        },
                    )
                    put(
                        "page_images",
                        JsonArray((1..pages).map { page ->
                            buildJsonObject {
                                put("page", JsonPrimitive(page))
                                put("image_url", JsonPrimitive("/documents/$id/image?page=$page"))
                            }
                        }),
                    )
                    put("groups", JsonArray(groups.map { group -> JsonArray(group.map { JsonPrimitive(it) }) }))
                    upload.sessionId?.let { put("session_id", JsonPrimitive(it)) }
                },
                actions = aoaJson.decodeFromString(ListSerializer(CardAction.serializer()), readyImportActions(groups)),
                updatedAt = nowIso(),
            )
            replaceCard(card)
            updates.tryEmit(FeedEvent.Upsert(card))
        }
        return DocumentAccepted(
            documentId = id,
            status = "stored",
            page = 1,
            pages = pages,
            sha256 = id.replace("-", "").repeat(2).take(64),
            mediaType = upload.mediaType,
            sizeBytes = upload.file.length(),
            cards = listOf(card),
        )
    }


    /**
     * The default groups are written straight into the schema JSON, so [[1],[2],[3]] becomes
     * "default": [[1],[2],[3]]. Each group allows at most five pages, numbered from 1.
     */
    private fun readyImportActions(defaultGroups: List<List<Int>>): String = """
        [
          {
            "id": "read_pages",
            "label": "Read these bills",
            "style": "primary",
            "input_schema": {
              "type": "object",
              "required": ["groups"],
              "additionalProperties": false,
              "properties": {
                "groups": {
                  "type": "array",
                  "title": "How the pages group into bills",
                  "items": {
                    "type": "array",
                    "items": {"type": "integer", "minimum": 1},
                    "maxItems": 5
                  },
                  "default": ${defaultGroups.joinToString(",", "[", "]") { g -> g.joinToString(",", "[", "]") }}
                }
              }
            }
          },
          {
            "id": "discard",
            "label": "Discard",
            "style": "link",
            "input_schema": {"type": "object", "additionalProperties": false, "properties": {}},
            "confirm": {
              "title": "Discard this PDF?",
              "body": "Nothing from it is read. The file is kept for the record.",
              "confirm_label": "Discard"
            }
          }
        ]
    """.trimIndent()

    // ---- Canned fixtures ----

    private fun processingCard(documentId: String, sessionId: String?): Card {
        // The id is derived from the document id, so it is unique per upload. It starts in stage
        // READING with status processing, a placeholder vendor, a 0.00 total and no actions, so
        // act refuses any action on it until ripen has read it.
        val id = "bill_summary:$documentId"
        val createdAt = nowIso()
        val updatedAt = nowIso()
        return Card(
            id = id,
            type = "bill_summary",
            companyId = COMPANIES.first().id,
            title = "Reading the bill…",
            subtitle = "Uploaded just now",
            status = "processing",
            body = buildJsonObject {
                put("document_id", documentId)
                put("vendor", buildJsonObject { put("name", "…") })
                put("total", buildJsonObject {
                    put("amount", "0.00")
                    put("currency", "LKR")
                })
                put("lines", JsonArray(emptyList()))
                put("extraction", buildJsonObject {
                    put("language", "unknown")
                    put("handwritten", false)
                    put("confidence", 0.0)
                    put("pages", 1)
                })
                put("stage", "READING")
                put("reading", buildJsonObject {
                    put("queued_at", nowIso())
                    put("started_at", nowIso())
                    put("elapsed_s", 0)
                    put("attempt", 1)
                    put("max_attempts", 3)
                })
            },
            sourceLinks = listOf(
                aoaJson.decodeFromString(
                    SourceLink.serializer().let { ListSerializer(it) },
                    """[{"kind":"document_page","ref":"$documentId","label":"Bill image","page":1,
                 "url":"/documents/$documentId/image?page=1"}]""",
                ),
            ).flatten(),
            actions = emptyList(),
            updatedAt = updatedAt,
            createdAt = createdAt,
            sessionId = sessionId,
            agent = "billscan_agent",
        )
    }

    /** The canned body of a completed read: the full bill shape plus the stage. */
    private fun readBillBody(card: Card): JsonObject {
        // encodeToString writes the element as JSON, so the id arrives quoted and escaped inside
        // the template. The canned figures add up: 3350.00 plus 300.00 tax is the 3650.00 total
        // that ripen puts in the card title.
        val docId = card.body["document_id"] ?: JsonPrimitive("")
        return aoaJson.decodeFromString(
            JsonObject.serializer(),
            """
            {"document_id": ${aoaJson.encodeToString(JsonElement.serializer(), docId)},
             "vendor": {"name": "Fake vendor", "known": false},
             "bill_date": "${today()}",
             "subtotal": {"amount": "3350.00", "currency": "LKR"},
             "tax": {"amount": "300.00", "currency": "LKR"},
             "total": {"amount": "3650.00", "currency": "LKR"},
             "lines": [
               {"description": "Line read in Fake mode", "quantity": "1",
                "unit_price": {"amount": "3350.00", "currency": "LKR"},
                "amount": {"amount": "3350.00", "currency": "LKR"}, "confidence": 0.91}],
             "arithmetic_ok": true,
             "extraction": {"language": "en", "handwritten": false, "confidence": 0.91,
                            "model_tier": "fake", "pages": 1},
             "stage": "TO_APPROVE"}
            """.trimIndent(),
        )
    }

    // ---- Actions ----

    /** The stage a card status maps to, or null when the status implies none. */
    private fun stageFor(status: String): String? = when (status) {
        "needs_review", "blocked", "failed", "rejected" -> "TO_CHECK"
        "awaiting_approval" -> "TO_APPROVE"
        "approved", "posted", "done" -> "APPROVED"
        else -> null
    }

    /** The stage an action sends the card to; reject and restore override the status mapping. */
    private fun stageForAction(actionId: String, status: String): String? = when (actionId) {
        "reject" -> "REJECTED"
        "restore" -> "TO_CHECK"
        else -> stageFor(status)
    }

    private fun withStage(body: JsonObject, stage: String?): JsonObject {
        // A null stage, as for save or keep_anyway whose status info maps to none, leaves the body
        // unchanged.
        if (stage == null) return body
        return JsonObject(body + ("stage" to JsonPrimitive(stage)))
    }

    /** Records a rejection on the body, or drops it again on restore. */
    private fun withRejection(body: JsonObject, actionId: String, payload: JsonObject?): JsonObject {
        if (actionId == "reject") {
            // Example: reason "duplicate" gets the label "Already in the books", and a reject
            // without a reason is recorded as "other" with the label "Something else". A blank
            // note is left out.
            val reason = (payload?.get("reason") as? JsonPrimitive)?.contentOrNullSafe() ?: "other"
            val note = (payload?.get("note") as? JsonPrimitive)?.contentOrNullSafe()
            val rejection = buildJsonObject {
                put("reason", reason)
                // A reason with no entry in REJECT_REASON_LABELS is its own label.
                put("label", REJECT_REASON_LABELS[reason] ?: reason)
                if (!note.isNullOrBlank()) {
                    put("note", note)
                }
                put("at", nowIso())
            }
            return JsonObject(body + ("rejection" to rejection))
        }
        // Only reject and restore touch the body; every other action returns it unchanged.
        if (actionId == "restore") {
            return JsonObject(body - "rejection")
        }
        return body
    }

    /** Fake mode has no image bytes to fetch. */
    override suspend fun fetchBytes(urlOrPath: String): ByteArray? = null

    /** Fake mode has no image to hand over. */
    override suspend fun imageModel(urlOrPath: String): Any? = null

    /**
     * act's when over an Outcome has no else branch, so a new subtype has to be handled there
     * before act compiles.
     */
    private sealed interface Outcome {
        /**
         * notice becomes the title of a notice card and the action's message; keep decides whether
         * the card keeps its actions.
         */
        data class Changed(
            val status: String,
            val notice: String?,
            val keep: Boolean = false,
        ) : Outcome {
            /** The card's actions if they are kept, otherwise none. */
            fun keepActions(card: Card): List<CardAction> = if (keep) card.actions else emptyList()
        }

        /**
         * message is returned to the caller; the card is deleted and a Removed event is sent.
         */
        data class Removed(val message: String) : Outcome

        /**
         * Reported as applied with a message naming the action's label.
         */
        data object Untouched : Outcome
    }
}
